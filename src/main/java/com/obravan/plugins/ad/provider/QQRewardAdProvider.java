/*
 * Wraps one QQ rewarded-video placement as a small state machine kept in adStatus. The game calls
 * loadAd, polls onUpdate and calls showRewardAd, while the RewardVideoAD listener callbacks move
 * the status through loading, loaded, showing and closed, or back to idle or into error through
 * onFail. Each failure, load, show, click, close, reward and video completion is reported to
 * ADManager.onAdEvent with the placement id and the position tag that showRewardAd parsed.
 * Failures are counted, so a forbidden error or too many failures since the last success parks the
 * provider in the error state until onUpdate's reset interval passes.
 */
package com.obravan.plugins.ad.provider;

import android.os.SystemClock;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.StrUtils;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.VideoAdValidity;

import java.util.Map;

import org.json.JSONObject;

public class QQRewardAdProvider implements IQQRewardAdProvider, RewardVideoADListener {
    private static final String TAG = "ENJOY_AD";

    /**
     * Wall-clock time of the latest failure; onUpdate compares it against
     * AD_ERROR_RESET_INTERVAL_MS to leave the error state.
     */
    private long failTimestamp = 0L;
    /**
     * Failures since the last successful load or error reset; once it passes AD_ERROR_MAX, a
     * failure sets the error state instead of idle.
     */
    private int failCount = 0;

    // 0: error, 1: idle, 2: loading, 3: loaded, 4: showing, 5: closed
    private int adStatus = 1;
    /**
     * Position tag parsed by showRewardAd and attached to the reported events; null until a show
     * sets it, and cleared again by loadAd, onFail and onADClose.
     */
    private Integer adPosTag = null;

    private final GameActivity _activity;
    private final String _adId;
    private final int _minECPM;
    private final RewardVideoAD mRewardAd;

    /**
     * One RewardVideoAD is built per provider with this object as its listener, and it is reused
     * for every load and show.
     */
    QQRewardAdProvider(GameActivity activity, String adID, int minECPM) {
        _activity = activity;
        _adId = adID;
        _minECPM = minECPM;
        mRewardAd = new RewardVideoAD(_activity, adID, this);
    }

    @Override
    public int loadAd() {
        // Returns 2 without a new request while one is loading, 0 in the error state, otherwise 1.
        // Any other state starts a new load.
        adPosTag = null;
        if (adStatus == 2) {
            Log.w(TAG, "QQ RewardAd is still in loading.");
            return 2;
        }
        // Status 0 blocks loading until onUpdate resets it.
        if (adStatus == 0) {
            return 0;
        }

        // The status flips to loading before the request is posted, so a second call that arrives
        // before the UI thread runs it returns 2 instead of starting a duplicate load.
        adStatus = 2;

        // The SDK load runs on the UI thread and its result arrives later through onADLoad or
        // onError; an exception thrown by the call itself becomes an ordinary failure.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "QQ RewardAd Loading Ad => " + _adId);
                try {
                    mRewardAd.loadAD();
                } catch (Exception e) {
                    Log.d(TAG, "QQ RewardAd Loading Ad Error => " + e, e);
                    onFail(false);
                }
            }
        });

        // 1 means the request was queued, not that an ad is loaded.
        return 1;
    }

    /**
     * Polled by the caller. It drops a loaded ad back to idle once the SDK reports it expired or
     * already shown, and it lifts the error state after the reset interval, clearing failCount so
     * counting starts again from zero.
     */
    @Override
    public void onUpdate() {
        if (adStatus == 3) {
            final VideoAdValidity validity = mRewardAd.checkValidity();
            if (validity == VideoAdValidity.OVERDUE || validity == VideoAdValidity.SHOWED) {
                Log.w(TAG, "QQ RewardAd Invalidated => " + validity);
                adStatus = 1;
            }
        }

        if (adStatus == 0 && System.currentTimeMillis() - failTimestamp > QQAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
            Log.w(TAG, "QQ RewardAd Error Reset => " + (System.currentTimeMillis() - failTimestamp) / 1000 + " > " + QQAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000);
            failCount = 0;
            adStatus = 1;
        }
    }

    private void onFail(boolean forbidden) {
        onFail(forbidden, null, null);
    }
    /**
     * Records a failure and reports it. A forbidden error, or failCount going past AD_ERROR_MAX,
     * sets status 0; otherwise status 1 lets the next loadAd retry. For example, with AD_ERROR_MAX
     * of 2, failures one and two set 1 and the third sets 0.
     */
    private void onFail(boolean forbidden, Integer errorCode, String errorMsg) {
        Log.d(TAG, "QQ RewardAd onFail => " + failCount + " : " + forbidden + " : " + errorCode + " : " + errorMsg);
        failCount++;
        failTimestamp = System.currentTimeMillis();

        adStatus = forbidden || (failCount > QQAdProvider.AD_ERROR_MAX) ? 0 : 1;

        ADManager.getInstance().onAdEvent(
                7, 1,
                QQAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag, errorCode, errorMsg));

        // The tag belongs to the failed attempt, so it is cleared only after being reported.
        adPosTag = null;
    }

    @Override
    public int showRewardAd(String param) {
        // Only a loaded ad can be shown; every other status, including showing, returns 0.
        if (adStatus != 3) {
            Log.e(TAG, "QQ RewardAd not ready.");
            return 0;
        }

        // Validity is checked again because onUpdate may not have run since the ad went stale; a
        // stale ad counts as a failure.
        final VideoAdValidity validity = mRewardAd.checkValidity();
        if (validity == VideoAdValidity.SHOWED || validity == VideoAdValidity.OVERDUE) {
            Log.e(TAG, "QQ RewardAd is invalid => " + validity);
            onFail(false);
            return 0;
        }

        // The status moves to showing before the UI-thread post, so a repeated call is rejected by
        // the check above.
        adStatus = 4;
        adPosTag = null;
        // A missing key or malformed JSON is only logged, and the ad still shows with a null tag.
        if (StrUtils.isNotEmpty(param)) {
            try {
                JSONObject params = new JSONObject(param);
                adPosTag = params.getInt("adPosTag");
            } catch (Exception e) {
                Log.e(TAG, "QQ RewardAd showRewardVideoAd Param Error => " + param, e);
            }
        }

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "QQ RewardAd showAD.");
                try {
                    mRewardAd.showAD();
                } catch (Exception e) {
                    Log.e(TAG, "QQ RewardAd showAD Exception => " + e, e);
                    onFail(false);
                }
            }
        });

        // 1 means the show was queued; an exception on the UI thread later runs onFail.
        return 1;
    }

    @Override
    public void onADLoad() {
        Log.d(TAG, "QQ RewardAd onADLoad");

        // A negative _minECPM turns the floor off. A level that is negative or not a number
        // passes. With _minECPM 100, a level of 50 fails, while 120 or -1 is accepted.
        if (_minECPM >= 0) {
            try {
                int ecpmLevel = Integer.parseInt(mRewardAd.getECPMLevel());
                if (ecpmLevel >= 0 && ecpmLevel < _minECPM) {
                    Log.w(TAG, "QQ RewardAd ECPM is too low => " + ecpmLevel + " < " + _minECPM);
                    onFail(false);
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "QQ RewardAd Invalid ECPM => " + mRewardAd.getECPMLevel(), e);
            }
        }

        // A successful load clears the failure count.
        failCount = 0;
        adStatus = 3;
        Log.d(TAG, "QQ RewardAd onADLoad, and will expire after => " + (mRewardAd.getExpireTimestamp() - SystemClock.elapsedRealtime()) / 1000 + " seconds.");

        ADManager.getInstance().onAdEvent(7, 2,
                QQAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onError(AdError e) {
        // A null AdError still counts as a failure, and the report then carries a null code and
        // message.
        Integer errorCode = null;
        String errorMsg = null;
        if (e != null) {
            errorCode = e.getErrorCode();
            errorMsg = e.getErrorMsg();
        }
        Log.e(TAG, "QQ RewardAd onError => " + errorCode + " : " + errorMsg);

        onFail(QQAdProvider.isForbiddenError(e), errorCode, errorMsg);
    }

    @Override
    public void onADShow() {
        Log.d(TAG, "QQ RewardAd onADShow.");
        ADManager.getInstance().onAdEvent(7, 3,
                QQAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onADExpose() {
        Log.d(TAG, "QQ RewardAd onADExpose.");
    }

    @Override
    public void onADClick() {
        Log.d(TAG, "QQ RewardAd onADClick.");
        ADManager.getInstance().onAdEvent(7, 4,
                QQAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onADClose() {
        Log.d(TAG, "QQ RewardAd onADClose.");
        // Closed is not idle. onUpdate leaves it alone, and only loadAd moves on from it. A load
        // started while it showed keeps its own status.
        if (adStatus == 4) {
            adStatus = 5;
        }

        ADManager.getInstance().onAdEvent(7, 5,
                QQAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));

        adPosTag = null;
    }

    @Override
    public void onReward(Map<String, Object> map) {
        Log.d(TAG, "QQ RewardAd onReward.");
        // Reward parameters are only logged, and only in debug mode; the reported event does not
        // include them.
        if (App.IS_DEBUG_MODE && map != null) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                Log.d(TAG, "QQ RewardAd onReward Params : " + entry.getKey() + " = " + entry.getValue());
            }
        }

        ADManager.getInstance().onAdEvent(7, 6,
                QQAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onVideoCached() {
        Log.d(TAG, "QQ RewardAd onVideoCached.");
    }

    @Override
    public void onVideoComplete() {
        Log.d(TAG, "QQ RewardAd onVideoComplete.");
        ADManager.getInstance().onAdEvent(7, 7,
                QQAdProvider.providerId, _adId, Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public int getAdStatus() {
        return adStatus;
    }
}
