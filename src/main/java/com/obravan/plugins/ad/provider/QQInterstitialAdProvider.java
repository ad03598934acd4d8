/*
 * Wraps one UnifiedInterstitialAD with an integer status cycle. loadAd sets loading and posts the
 * load call to the UI thread. The listener callbacks set ready, idle or error, showInterstitialAd
 * sets showing and posts the show, and onADClosed sets closed. _adMode 1 selects the full-screen
 * load and show calls, any other value the plain ones, and a received ad whose eCPM level is below
 * the minimum counts as a failure. onUpdate must be polled to drop invalidated ads and lift the
 * error status; outcomes go to ADManager as category 3 events.
 */
package com.obravan.plugins.ad.provider;

import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.report.Reporter;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

public class QQInterstitialAdProvider implements IQQInterstitialAdProvider, UnifiedInterstitialADListener {

    private static final String TAG = "ENJOY_AD";

    private final GameActivity _activity;
    private final String _adId;
    /**
     * A negative value turns off the eCPM check in onADReceive.
     */
    private final int _minECPM;
    private final int _adMode;

    /**
     * 内部的插播广告对象
     */
    private final UnifiedInterstitialAD mInterstitialAD;

    /**
     * 最近广告失败的时间戳
     */
    private long failTimestamp = 0;


    /**
     * Consecutive failures, cleared by an accepted ad or an error reset; once above AD_ERROR_MAX
     * the status becomes 0.
     */
    private int failCount = 0;

    // 0 错误, 1 空闲, 2 加载中, 3 就绪, 4 显示中, 5 已关闭
    private int adStatus = 1;

    /**
     * 构造函数
     *
     * @param activity 当前的Activity对象
     * @param adId     广告位ID
     * @param minECPM  广告最小ECPM
     * @param adMode   广告播放模式
     */
    QQInterstitialAdProvider(GameActivity activity, String adId, int minECPM, int minVideoDuration, int maxVideoDuration, int adMode) {
        _activity = activity;
        _adId = adId;
        _adMode = adMode;
        _minECPM = minECPM;
        mInterstitialAD = new UnifiedInterstitialAD(activity, adId, this);

        // Limits are set only when both are non-negative and ordered: 5 and 30 are applied, while
        // -1 and 30, or 30 and 5, leave them unset.
        if (minVideoDuration >= 0 && maxVideoDuration >= 0 && maxVideoDuration >= minVideoDuration) {
            if (App.IS_DEBUG_MODE) {
                Log.i(TAG, "QQ InterstitialAd Video Duration => " + minVideoDuration + ", " + maxVideoDuration);
            }
            mInterstitialAD.setMinVideoDuration(minVideoDuration);
            mInterstitialAD.setMaxVideoDuration(maxVideoDuration);
        }
    }

    /**
     * 加载广告
     *
     * @return 广告加载结果
     */
    @Override
    public int loadAd() {
        // Returns 2 while a load runs, 0 in the error status, otherwise 1 once the load is posted;
        // the result arrives later through onADReceive or onNoAD.
        if (adStatus == 2) {
            Log.w(TAG, "QQ InterstitialAd is loading.");
            return 2;
        }
        // Status 0 blocks loading until onUpdate resets it.
        if (adStatus == 0) {
            return 0;
        }

        // Set before posting so that a second call made before the UI thread runs is refused.
        adStatus = 2;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "QQ InterstitialAd Loading Ad => " + _adId + " : " + _adMode);
                try {
                    // 模式1为全屏广告
                    if (_adMode == 1) {
                        mInterstitialAD.loadFullScreenAD();
                    } else {
                        mInterstitialAD.loadAD();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "QQ InterstitialAd load Exception => " + e, e);

                    onFail(false);
                }
            }
        });
        return 1;
    }

    @Override
    public void onActivityDestroy() {
        if (mInterstitialAD != null) {
            mInterstitialAD.destroy();
        }
    }

    /**
     * Here a ready ad lapses when isValid reports false, not after a fixed age.
     */
    @Override
    public void onUpdate() {
        if (adStatus == 3 && !mInterstitialAD.isValid()) {
            Log.w(TAG, "QQ InterstitialAd invalidated.");
            adStatus = 1;
        }

        if (adStatus == 0 && (System.currentTimeMillis() - failTimestamp) > QQAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
            Log.w(TAG, "QQ InterstitialAd Error Reset => " + ((System.currentTimeMillis() - failTimestamp) / 1000) + " > " + QQAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000);
            failCount = 0;
            adStatus = 1;
        }
    }

    /**
     * 广告加载出错时的处理
     */
    private void onFail(boolean isForbidden) {
        onFail(isForbidden, null, null);
    }

    /**
     * 广告加载出错时的处理
     * @param isForbidden 是否禁止广告
     * @param errorCode 错误码
     * @param errorMsg 错误消息
     */
    private void onFail(boolean isForbidden, Integer errorCode, String errorMsg) {
        Log.d(TAG, "QQ InterstitialAd onFail => " + failCount + " : " + isForbidden + " : " + errorCode + " : " + errorMsg);
        failCount++;
        failTimestamp = System.currentTimeMillis();
        // A forbidden error sets 0 at once; otherwise the status returns to 1 so loading may
        // retry, until failCount passes AD_ERROR_MAX.
        adStatus = isForbidden || failCount > QQAdProvider.AD_ERROR_MAX ? 0 : 1;

        ADManager.getInstance().onAdEvent(3, 1, QQAdProvider.providerId, _adId, Reporter.getAdEventParams(errorCode, errorMsg));
    }

    /**
     * 显示加载好的插播广告
     *
     * @return 显示结果
     */
    @Override
    public int showInterstitialAd() {
        if (adStatus != 3) {
            Log.w(TAG, "QQ InterstitialAd not Ready");
            return 0;
        }


        // The ad may have lapsed since the last onUpdate, so validity is checked again; a lapsed
        // ad counts as a failure and 0 is returned.
        if (!mInterstitialAD.isValid()) {
            Log.e(TAG, "QQ InterstitialAd is invalid.");

            onFail(false);
            return 0;
        }
        // Marked showing before the show is posted, so a repeated call returns 0.
        adStatus = 4;

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "QQ InterstitialAd show.");
                    if (_adMode == 1) {
                        mInterstitialAD.showFullScreenAD(_activity);
                    } else {
                        mInterstitialAD.show(_activity);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "QQ InterstitialAd show Exception => " + e, e);

                    // A show that throws moves the status from 4 to 1 or 0, so onADClosed later
                    // leaves that status alone.
                    onFail(false);
                }
            }
        });
        return 1;
    }

    @Override
    public void onADReceive() {
        Log.d(TAG, "QQ InterstitialAd onADReceive");
        // Example with _minECPM 50: a level of "30" is refused as a failure and the ad is not
        // marked ready, "80" or a negative level passes, and a level that does not parse is logged
        // and accepted.
        if (_minECPM >= 0) {
            try {
                int eCPM = Integer.parseInt(mInterstitialAD.getECPMLevel());
                if (eCPM >= 0 && eCPM < _minECPM) {
                    Log.w(TAG, "QQ InterstitialAd ECPM is too low => " + eCPM + " < " + _minECPM);
                    onFail(false);
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "QQ InterstitialAd Invalid ECPM => " + mInterstitialAD.getECPMLevel(), e);
            }
        }

        failCount = 0;
        adStatus = 3;

        ADManager.getInstance().onAdEvent(3, 2, QQAdProvider.providerId, _adId, null);
    }

    /**
     * A null error gives null code and message, and QQAdProvider.isForbiddenError decides whether
     * the status goes straight to 0.
     */
    @Override
    public void onNoAD(AdError e) {
        Integer errorCode = null;
        String errorMsg = null;
        if (e != null) {
            errorCode = e.getErrorCode();
            errorMsg = e.getErrorMsg();
        }

        Log.e(TAG, "QQ InterstitialAd onNoAD => " + errorCode + " : " + errorMsg);
        onFail(QQAdProvider.isForbiddenError(e), errorCode, errorMsg);
    }

    @Override
    public void onVideoCached() {
        Log.d(TAG, "QQ InterstitialAd onVideoCached");
    }

    @Override
    public void onADExposure() {
        Log.d(TAG, "QQ InterstitialAd onADExposure");
        ADManager.getInstance().onAdEvent(3, 3, QQAdProvider.providerId, _adId, null);
    }

    @Override
    public void onADClicked() {
        Log.d(TAG, "QQ InterstitialAd onADClicked");
        ADManager.getInstance().onAdEvent(3, 4, QQAdProvider.providerId, _adId, null);
    }

    @Override
    public void onADClosed() {
        Log.d(TAG, "QQ InterstitialAd onADClosed");
        // After closing, the status stays 5 until loadAd is called for the next ad. A load started
        // while it showed keeps its own status.
        if (adStatus == 4) {
            adStatus = 5;
        }

        ADManager.getInstance().onAdEvent(3, 5, QQAdProvider.providerId, _adId, null);
    }

    @Override
    public void onRenderSuccess() {
        Log.d(TAG, "QQ InterstitialAd onRenderSuccess");
    }

    @Override
    public void onRenderFail() {
        // A render failure is counted like a load failure, so the status goes to 1 or 0.
        Log.d(TAG, "QQ InterstitialAd onRenderFail");

        onFail(false);
    }

    @Override
    public void onADLeftApplication() {
        Log.d(TAG, "QQ InterstitialAd onADLeftApplication");
    }

    @Override
    public void onADOpened() {
        Log.d(TAG, "QQ InterstitialAd onADOpened");
    }

    @Override
    public int getAdStatus() {
        return adStatus;
    }


}
