/*
 * Loads and shows one SDK full-screen video ad as an interstitial, using an integer status: 1
 * idle, 2 loading, 3 loaded, 4 showing, 5 closed, and 0 blocked after repeated failures. loadAd
 * queues a request on the UI thread, and onFullScreenVideoAdLoad stores the ad and sets status 3.
 * showInterstitialAd displays the ad and drops the reference, and onAdClose marks it closed.
 * onUpdate must be polled to expire unshown ads and to lift the failure block. Every outcome is
 * sent to ADManager with 3 as its first argument.
 */
package com.obravan.plugins.ad.provider;

import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.report.Reporter;

public class TTExpressInterstitialAdProvider implements ITTInterstitialAdProvider, TTAdNative.FullScreenVideoAdListener, TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
    private static final String TAG = "ENJOY_AD";

    private final GameActivity _activity;
    private final String _adId;

    /**
     * Overwritten each time a load request is sent, so expiry in onUpdate counts from that
     * request.
     */
    private long adLoadTimestamp = System.currentTimeMillis();
    private long failTimestamp = 0;
    private int failCount = 0;
    /**
     * Starts at 1 so that loadAd is allowed right after construction.
     */
    private int adStatus = 1;

    private TTAdNative mAdNative;
    private TTFullScreenVideoAd mTTAd;

    TTExpressInterstitialAdProvider(GameActivity activity, String adId) {
        this._activity = activity;

        this._adId = adId;
    }

    @Override
    public int loadAd() {
        if (adStatus == 2) {
            Log.w(TAG, "TT InterstitialAd_V3 is in Loading");
            return 2;
        }
        // Status 0 blocks loading until onUpdate resets it.
        if (adStatus == 0) {
            return 0;
        }

        // Set before the runnable is posted, so a second call made before it runs returns 2.
        adStatus = 2;

        // 销毁旧的广告
        destroyAd();

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "TT InterstitialAd_V3 Loading Ad => " + _adId + " isLandscape : " + TTAdProvider.isLandscape());

                try {
                    // Uses a fixed 500 by 500 express size. The orientation is 2 when
                    // TTAdProvider.isLandscape() is true and 1 otherwise.
                    AdSlot adSlot = new AdSlot.Builder()
                            .setCodeId(_adId)
                            .setSupportDeepLink(true)
                            .setExpressViewAcceptedSize(500, 500)
                            .setOrientation(TTAdProvider.isLandscape() ? 2 : 1)
                            .setAdLoadType(TTAdLoadType.PRELOAD)
                            .build();

                    if (mAdNative == null) {
                        mAdNative = TTAdSdk.getAdManager().createAdNative(_activity);
                    }

                    mAdNative.loadFullScreenVideoAd(adSlot, TTExpressInterstitialAdProvider.this);

                    adLoadTimestamp = System.currentTimeMillis();
                } catch (Exception e) {
                    Log.e(TAG, "TT InterstitialAd_V3 loadFullScreenVideoAd Error => " + e, e);

                    // A synchronous exception moves status from 2 to 1 or 0, so loading is not
                    // left stuck.
                    onFail();
                }
            }
        });

        return 1;
    }

    @Override
    public void onUpdate() {
        if (adStatus == 3) {
            long t = System.currentTimeMillis() - adLoadTimestamp;
            // An unshown ad older than AD_EXPIRE_MS goes back to 1. It can then no longer be
            // shown, and loadAd may replace it.
            if (t > TTAdProvider.AD_EXPIRE_MS) {
                Log.w(TAG, "TT InterstitialAd_V3 Expired => " + t + " > " + (TTAdProvider.AD_EXPIRE_MS / 1000));

                adStatus = 1;
            }
        }
        if (adStatus == 0) {
            long t = System.currentTimeMillis() - failTimestamp;
            // The block lifts AD_ERROR_RESET_INTERVAL_MS after the last failure, and the failure
            // count is cleared.
            if (t > TTAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
                Log.w(TAG, "TT InterstitialAd_V3 Error Reset => " + (t / 1000) + " > " + (TTAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000));

                failCount = 0;
                adStatus = 1;
            }
        }
    }

    private void onFail() {
        this.onFail(null, null);
    }

    private void onFail(Integer error_code, String error_msg) {
        Log.e(TAG, "TT InterstitialAd_V3 onFail => " + failCount);

        failCount++;
        failTimestamp = System.currentTimeMillis();
        // More than AD_ERROR_MAX failures in a row block loading. A successful load in
        // onFullScreenVideoAdLoad resets the count.
        adStatus = (failCount > TTAdProvider.AD_ERROR_MAX ? 0 : 1);

        ADManager.getInstance().onAdEvent(3, 1, TTAdProvider.providerId, _adId,
                Reporter.getAdEventParams(null, error_code, error_msg));
    }

    private void destroyAd() {
        // Only the reference is dropped; no SDK call is made here.
        mTTAd = null;
    }

    @Override
    public int showInterstitialAd() {
        if (adStatus != 3) {
            Log.w(TAG, "TT InterstitialAd_V3 is not ready.");

            return 0;
        }

        adStatus = 4;
        // Captured before posting, so the runnable shows the ad that was ready when this method
        // was called.
        final TTFullScreenVideoAd ad = mTTAd;

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "TT InterstitialAd_V3 showInterstitialAd.");

                try {
                    // Shown with the GAME_GIFT_BONUS scene and no custom scene name.
                    ad.showFullScreenVideoAd(_activity, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
                } catch (Exception e) {
                    Log.e(TAG, "TT InterstitialAd_V3 showInterstitialAd Error => " + e, e);

                    onFail();
                } finally {
                    // Cleared whether or not the show threw, so each loaded ad is shown at most
                    // once.
                    mTTAd = null;
                }
            }
        });

        return 1;
    }

    @Override
    public void onError(int code, String message) {
        Log.e(TAG, "TT InterstitialAd_V3 onError => " + code + " : " + message);

        // A load error moves status from 2 to 1 or 0 and is reported with the SDK's code and
        // message.
        onFail(code, message);
    }

    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
        Log.d(TAG, "TT InterstitialAd_V3 onFullScreenVideoAdLoad");

        // A null ad counts as a failure, just like an error.
        if (ttFullScreenVideoAd == null) {
            Log.w(TAG, "TT InterstitialAd_V3 No Ad");

            onFail();
        } else {
            failCount = 0;

            destroyAd();

            mTTAd = ttFullScreenVideoAd;
            mTTAd.setFullScreenVideoAdInteractionListener(this);

            adStatus = 3;

            ADManager.getInstance().onAdEvent(3, 2, TTAdProvider.providerId, _adId, null);
        }
    }

    @Override
    public void onFullScreenVideoCached() {
        Log.d(TAG, "TT InterstitialAd_V3 onFullScreenVideoCached.");
    }

    @Override
    public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
        Log.d(TAG, "TT InterstitialAd_V3 onFullScreenVideoCached(new).");
    }

    @Override
    public void onAdShow() {
        Log.d(TAG, "TT InterstitialAd_V3 onAdShow.");

        ADManager.getInstance().onAdEvent(3, 3, TTAdProvider.providerId, _adId, null);
    }

    @Override
    public void onAdVideoBarClick() {
        Log.d(TAG, "TT InterstitialAd_V3 onAdVideoBarClick.");

        ADManager.getInstance().onAdEvent(3, 4, TTAdProvider.providerId, _adId, null);
    }

    @Override
    public void onVideoComplete() {
        Log.d(TAG, "TT InterstitialAd_V3 onVideoComplete");

        // Completion is reported with 7, separately from the close event.
        ADManager.getInstance().onAdEvent(3, 7, TTAdProvider.providerId, _adId, null);
    }

    @Override
    public void onSkippedVideo() {
        // Skipping is only logged; no event is sent to ADManager here.
        Log.d(TAG, "TT InterstitialAd_V3 onSkippedVideo");
    }

    @Override
    public void onAdClose() {
        Log.d(TAG, "TT InterstitialAd_V3 onAdClose");

        // After closing, the ad must be loaded again, because show requires status 3. A load
        // started while it showed keeps its own status.
        if (adStatus == 4) {
            adStatus = 5;
        }

        ADManager.getInstance().onAdEvent(3, 5, TTAdProvider.providerId, _adId, null);
    }

    @Override
    public int getAdStatus() {
        return adStatus;
    }
}
