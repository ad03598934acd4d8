/*
 * Loads and shows an interstitial ad through the interstitial API of KsAdSDK, with the SDK drawing
 * the ad instead of a layout built here. loadAd posts the request to the UI thread, and the SDK
 * answers through onInterstitialAdLoad or onError. showInterstitialAd passes the ad back to the
 * SDK to display, and onAdClosed ends the cycle. The adStatus state machine, the failure counter
 * and the expiry and lockout rules in onUpdate follow the same scheme as the native interstitial
 * provider, and events go to ADManager under the same provider id.
 */
package com.obravan.plugins.ad.provider;

import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.report.Reporter;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsInterstitialAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsVideoPlayConfig;

import java.util.List;

public class KSInterstitialV2AdProvider implements IKSInterstitialAdProvider, KsLoadManager.InterstitialAdListener,KsInterstitialAd.AdInteractionListener {

    private static final String TAG = "ENJOY_AD";

    private final GameActivity _activity;
    private final long _adId;

    /**
     * Stamped when the request is issued, so the expiry in onUpdate counts from the request rather
     * than from the load callback.
     */
    private long adLoadTimestamp = 0L;
    private long failTimestamp = 0L;
    /**
     * Failures in a row; a successful load or the reset in onUpdate sets it back to zero.
     */
    private int failCount = 0;
    // 0 = disabled, 1 = ready, 2 = loading, 3 = loaded, 4 = showing, 5 = closed
    private int adStatus = 1;

    /**
     * First ad from the last successful load; cleared when a new load starts.
     */
    private KsInterstitialAd mKsInterstitialAd;

    KSInterstitialV2AdProvider(GameActivity app, long adId) {
        this._activity = app;
        this._adId = adId;
    }

    ///////////////////////////////////////

    @Override
    public int loadAd() {
        // An in-flight request and the error state are rejected. A loaded ad is dropped by a new
        // call.
        if (this.adStatus == 2) {
            Log.w(TAG, "KS InterstitialAd_V2 is in Loading");
            return 2;
        }
        // Status 0 blocks loading until onUpdate resets it.
        if (this.adStatus == 0) {
            return 0;
        }
        // Set on the calling thread before posting, so a repeated call made before the UI thread
        // runs is rejected with 2.
        this.adStatus = 2;
        mKsInterstitialAd = null;

        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "KS InterstitialAd_V2 Loading Ad => " + _adId);
                try {
                    KsScene scene = new KsScene.Builder(_adId).adNum(1).build();
                    // The result arrives through onInterstitialAdLoad or onError; onRequestResult
                    // only logs the count.
                    KsAdSDK.getLoadManager().loadInterstitialAd(scene,KSInterstitialV2AdProvider.this);
                    adLoadTimestamp = System.currentTimeMillis();
                } catch (Exception e) {
                    Log.e(TAG, "KS InterstitialAd_V2 loadNativeExpressAd Error => " + e, e);
                    onFail();
                }
            }
        });
        return 1;
    }

    private void onFail() {
        this.onFail(null, null);
    }

    /**
     * Shared by every failure path: it counts the failure and stamps the time. It moves the status
     * to 0 once failures in a row exceed AD_ERROR_MAX, otherwise to 1, then reports the failure
     * with any SDK code and message.
     */
    private void onFail(Integer code, String msg) {
        Log.d(TAG, "KS InterstitialAd_V2 onFail => " + this.failCount + " : " + code +" : "+ msg);
        this.failCount++;
        this.failTimestamp = System.currentTimeMillis();
        this.adStatus = this.failCount > KSAdProvider.AD_ERROR_MAX ? 0 : 1;
        ADManager.getInstance().onAdEvent(3, 1, KSAdProvider.providerId, String.valueOf(_adId), Reporter.getAdEventParams(code, msg));
    }

    /**
     * Returns 0 unless the status is 3. Otherwise it marks the ad as showing and returns 1 before
     * the SDK is asked to show it, so a show that throws is reported only through onFail.
     */
    @Override
    public int showInterstitialAd() {
        if (this.adStatus != 3) {
            Log.w(TAG, "KS InterstitialAd_V2 is not ready.");
            return 0;
        }
        this.adStatus = 4;
        // Captured before posting so the runnable shows the ad loaded now, even if a new load
        // clears the field first.
        final KsInterstitialAd ad = mKsInterstitialAd;

        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "KS InterstitialAd_V2 showInterstitialAd.");
                    KsVideoPlayConfig vconfig = new KsVideoPlayConfig.Builder()
                            .videoSoundEnable(true).build();
                    // The interaction listener is set just before showing; the click, show, close
                    // and video callbacks below come through it.
                    ad.setAdInteractionListener(KSInterstitialV2AdProvider.this);
                    ad.showInterstitialAd(_activity,vconfig);
                } catch (Exception e) {
                    Log.e(TAG, "KS InterstitialAd_V2 showInterstitialAd Error => " + e, e);
                    onFail();
                }
            }
        });
        return 1;
    }

    @Override
    public void onError(int code, String msg) {
        Log.e(TAG, "KS InterstitialAd_V2 onError => " + code + " : " + msg);
        // The error is reported twice: once as a failure event through onFail and once through
        // logAdError with the SDK code.
        onFail(code, msg);
        ADManager.getInstance().logAdError(3, KSAdProvider.providerId, String.valueOf(_adId), 1, code, msg);
    }

    @Override
    public void onRequestResult(int adNumber) {
        Log.d(TAG, "KS InterstitialAd_V2 onRequestResult => "+adNumber);
    }

    /**
     * Keeps only the first ad; the only check on the result is that the list is non-empty.
     */
    @Override
    public void onInterstitialAdLoad(List<KsInterstitialAd> adList) {
        if (adList == null || adList.isEmpty()) {
            Log.e(TAG, "KS InterstitialAd_V2 onInterstitialAdLoad with empty data.");
            onFail();
            return;
        }
        Log.d(TAG, "KS InterstitialAd_V2 onInterstitialAdLoad.");
        mKsInterstitialAd = adList.get(0);
        this.failCount = 0;
        // A successful load clears the failure streak and marks the ad ready for
        // showInterstitialAd.
        this.adStatus = 3;
        ADManager.getInstance().onAdEvent(3, 2, KSAdProvider.providerId, String.valueOf(_adId), null);
    }

    /**
     * The click and show callbacks only report events and leave adStatus unchanged.
     */
    @Override
    public void onAdClicked() {
        Log.d(TAG, "KS InterstitialAd_V2 onAdClicked.");
        ADManager.getInstance().onAdEvent(3, 4, KSAdProvider.providerId, String.valueOf(_adId), null);
    }

    @Override
    public void onAdShow() {
        Log.d(TAG, "KS InterstitialAd_V2 onAdShow.");
        ADManager.getInstance().onAdEvent(3, 3, KSAdProvider.providerId, String.valueOf(_adId), null);
    }

    @Override
    public void onAdClosed() {
        Log.d(TAG, "KS InterstitialAd_V2 onAdClosed.");
        // A closed ad is not reused. Another loadAd is required before showing again. A load
        // started while it showed keeps its own status.
        if (this.adStatus == 4) {
            this.adStatus = 5;
        }
        ADManager.getInstance().onAdEvent(3, 5, KSAdProvider.providerId, String.valueOf(_adId), null);
    }

    /**
     * The page dismiss, skip and video callbacks only log; closing is handled in onAdClosed.
     */
    @Override
    public void onPageDismiss() {
        Log.d(TAG, "KS InterstitialAd_V2 onPageDismiss.");
    }

    @Override
    public void onVideoPlayError(int code, int extra) {
        Log.e(TAG, "KS InterstitialAd_V2 onVideoPlayError => " + code + " : " + extra);
    }

    @Override
    public void onVideoPlayEnd() {
        Log.d(TAG, "KS InterstitialAd_V2 onVideoPlayEnd.");
    }

    @Override
    public void onVideoPlayStart() {
        Log.d(TAG, "KS InterstitialAd_V2 onVideoPlayStart.");
    }

    @Override
    public void onSkippedAd() {
        Log.d(TAG, "KS InterstitialAd_V2 onSkippedAd.");
    }

    ///////////////////////////////////////

    @Override
    public void onUpdate() {
        // A loaded ad older than AD_EXPIRE_MS since its request falls back to 1, so
        // showInterstitialAd rejects it. The disabled state returns to 1 once
        // AD_ERROR_RESET_INTERVAL_MS has passed since the last failure. Status 5 stays until the
        // next loadAd.
        if (this.adStatus == 3 && (System.currentTimeMillis() - this.adLoadTimestamp) > KSAdProvider.AD_EXPIRE_MS) {
            Log.w(TAG, "KS InterstitialAd_V2 Expired => " + (System.currentTimeMillis() - this.adLoadTimestamp) + " > " + (KSAdProvider.AD_EXPIRE_MS / 1000));
            this.adStatus = 1;
        } else if (this.adStatus == 0 && (System.currentTimeMillis() - this.failTimestamp) > KSAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
            Log.w(TAG, "KS InterstitialAd_V2 Error Reset => " + ((System.currentTimeMillis() - this.failTimestamp) / 1000) + " > " + (KSAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000));
            this.failCount = 0;
            this.adStatus = 1;
        }
    }

    @Override
    public int getAdStatus() {
        return this.adStatus;
    }
}
