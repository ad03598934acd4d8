/*
 * Loads, shows and tracks one interstitial express ad from the TT ad SDK for a game activity,
 * keeping a numeric status that the caller polls. loadAd marks the provider as loading, drops any
 * ad it holds and asks the SDK on the UI thread; the SDK answers through onNativeExpressAdLoad or
 * onError, which set the ad ready or count a failure. showInterstitialAd renders only a ready ad,
 * onRenderSuccess then displays it, and the interaction callbacks report show, click and dismiss
 * to ADManager. onUpdate has to be called repeatedly, since it alone expires a stale ready ad and
 * lifts the block set after too many failures.
 */
package com.obravan.plugins.ad.provider;

import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.BaseUtils;

import java.util.List;

/**
 * TT InterstitialAdProvider for Android
 * <p>
 * <p>
 * Package: com.obravan.plugins.ad.provider<br/>
 **/
public class TTInterstitialAdProvider implements ITTInterstitialAdProvider, TTAdNative.NativeExpressAdListener, TTNativeExpressAd.AdInteractionListener {
    private static final String TAG = "ENJOY_AD";
    private final GameActivity _activity;
    private final String _adId;
    private final int _adWidthDesign;
    private final int _adHeightDesign;

    /**
     * Display size in pixels, scaled from the design size by the screen's y extent over 750.
     */
    private final int _adWidth;
    private final int _adHeight;

    /**
     * The pixel size converted to dp; only the width is sent to the SDK.
     */
    private final int _adWidthDP;
    private final int _adHeightDP;
    private TTAdNative mAdNative;
    private TTNativeExpressAd mTTAd;
    /**
     * Starts at construction time and is reset each time a load request is issued; onUpdate
     * measures ad age from it.
     */
    private long adLoadTimestamp = System.currentTimeMillis();
    /**
     * Time and count of failures since the last successful load; onFail updates both and onUpdate
     * uses the time to lift the error block.
     */
    private long failTimestamp = 0;
    private int failCount = 0;
    // 0: error, 1: not ready, 2: loading, 3: ready, 4: showing, 5: dismissed
    private int adStatus = 1;

    TTInterstitialAdProvider(GameActivity activity, String adId, int adWidthDesign, int adHeightDesign) {
        this._activity = activity;
        this._adId = adId;
        this._adWidthDesign = adWidthDesign;
        this._adHeightDesign = adHeightDesign;

        // Example: a y extent of 1500 px gives scale 2.0, so a 600 x 400 design becomes 1200 x 800
        // px.
        float scale = BaseUtils.getScreenSize(activity).y / 750.0f;

        // Rounding up keeps a fractional result from being cut short: 601 at scale 1.5 is 901.5,
        // stored as 902.
        this._adWidth = (int) Math.ceil(_adWidthDesign * scale);
        this._adHeight = (int) Math.ceil(_adHeightDesign * scale);

        this._adWidthDP = BaseUtils.pxToDp(activity, this._adWidth);
        this._adHeightDP = BaseUtils.pxToDp(activity, this._adHeight);
    }

    @Override
    public int loadAd() {
        // Return codes are 2 when a load is already running, 0 while blocked by errors, and 1 when
        // a request was queued; a ready ad does not stop a reload, it is destroyed and replaced.
        if (adStatus == 2) {
            Log.w(TAG, "TT InterstitialAd is in Loading");
            return 2;
        }
        // Status 0 blocks loading until onUpdate resets it.
        if (adStatus == 0) {
            return 0;
        }
        // The status is set before the request is posted, so a second call made before the
        // runnable runs already returns 2.
        this.adStatus = 2;
        this.destroyAd();
        this._activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "TT InterstitialAd Loading Ad => " + TTInterstitialAdProvider.this._adId);

                if (App.IS_DEBUG_MODE) {
                    Log.i(TAG, "TT InterstitialAd Size => " +
                            "design : ( " + TTInterstitialAdProvider.this._adWidthDesign + ", " + TTInterstitialAdProvider.this._adHeightDesign + " ) " +
                            "display : ( " + TTInterstitialAdProvider.this._adWidth + ", " + TTInterstitialAdProvider.this._adHeight + " ) " +
                            "DP : ( " + TTInterstitialAdProvider.this._adWidthDP + ", " + TTInterstitialAdProvider.this._adHeightDP + " )");
                }

                try {
                    AdSlot adSlot = new AdSlot.Builder()
                            .setCodeId(TTInterstitialAdProvider.this._adId) //广告位id
                            .setAdCount(1)
                            .setExpressViewAcceptedSize(TTInterstitialAdProvider.this._adWidthDP, 0) //期望模板广告view的size,单位dp
                            .setImageAcceptedSize(TTInterstitialAdProvider.this._adWidthDesign, TTInterstitialAdProvider.this._adHeightDesign)
                            .setAdLoadType(TTAdLoadType.PRELOAD)
                            .build();
                    // The native loader is created on first use and reused for later loads.
                    if (TTInterstitialAdProvider.this.mAdNative == null) {
                        TTInterstitialAdProvider.this.mAdNative = TTAdSdk.getAdManager().createAdNative(TTInterstitialAdProvider.this._activity);
                    }
                    TTInterstitialAdProvider.this.mAdNative.loadInteractionExpressAd(adSlot, TTInterstitialAdProvider.this);
                    // The timestamp marks when the request was sent, not when the ad arrived, so
                    // expiry counts from the request.
                    TTInterstitialAdProvider.this.adLoadTimestamp = System.currentTimeMillis();
                } catch (Exception error) {
                    Log.e(TAG, "TT InterstitialAd loadInteractionExpressAd Error => " + error, error);
                    // Without this the status would stay at 2 and every later loadAd would return
                    // 2.
                    TTInterstitialAdProvider.this.onFail();
                }
            }

        });
        return 1;
    }

    @Override
    public void onUpdate() {
        // A ready ad older than AD_EXPIRE_MS drops back to not ready; the held ad is not destroyed
        // here but by the next loadAd.
        if (this.adStatus == 3 && (System.currentTimeMillis() - this.adLoadTimestamp) > TTAdProvider.AD_EXPIRE_MS) {
            Log.w(TAG, "TT InterstitialAd Expired => " + (System.currentTimeMillis() - this.adLoadTimestamp) + " > " + TTAdProvider.AD_EXPIRE_MS / 1000);
            this.adStatus = 1;
        }

        // Once the error block has lasted AD_ERROR_RESET_INTERVAL_MS, the failure count is cleared
        // so loading is allowed again.
        if (this.adStatus == 0 && (System.currentTimeMillis() - this.failTimestamp) > TTAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
            Log.w(TAG, "TT InterstitialAd Error Reset => " + (System.currentTimeMillis() - this.failTimestamp) / 1000 + " > " + TTAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000);
            this.failCount = 0;
            this.adStatus = 1;
        }
    }

    private void onFail() {
        this.onFail(null, null);
    }

    /**
     * The status becomes 0 only when failCount exceeds AD_ERROR_MAX; with a maximum of 3, failures
     * one to three leave it at 1 and the fourth blocks loading. Any status, including showing, is
     * overwritten.
     */
    private void onFail(Integer errorCode, String msg) {
        Log.e(TAG, "TT InterstitialAd onFail => " + this.failCount + " : " + errorCode + " : " + msg);
        this.failCount++;
        this.failTimestamp = System.currentTimeMillis();
        this.adStatus = (this.failCount > TTAdProvider.AD_ERROR_MAX) ? 0 : 1;

        ADManager.getInstance().onAdEvent(3, 1, TTAdProvider.providerId, this._adId, Reporter.getAdEventParams(null, errorCode, msg));
    }

    /**
     * The field is cleared at once so later code sees no ad, while the SDK object is destroyed on
     * the UI thread; errors from destroy are only logged.
     */
    private void destroyAd() {
        final TTNativeExpressAd oldAd = this.mTTAd;
        if (oldAd == null) {
            return;
        }
        this.mTTAd = null;
        this._activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    oldAd.destroy();
                } catch (Exception error) {
                    Log.e(TAG, "TT InterstitialAd destroy error => " + error, error);
                }
            }
        });
    }

    @Override
    public int showInterstitialAd() {
        // Only status 3 may be shown; not ready, loading, showing, dismissed and error all return
        // 0.
        if (this.adStatus != 3) {
            Log.w(TAG, "TT InterstitialAd is not ready.");
            return 0;
        }
        // Rendering is asynchronous; its outcome arrives in onRenderSuccess or onRenderFail, which
        // either displays the ad or records a failure.
        this.adStatus = 4;
        this._activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "TT InterstitialAd showInterstitialAd.");
                try {
                    TTInterstitialAdProvider.this.mTTAd.render();
                } catch (Exception error) {
                    Log.e(TAG, "TT InterstitialAd showInterstitialAd Error => " + error, error);
                    TTInterstitialAdProvider.this.onFail();
                }
            }
        });
        return 1;
    }

    @Override
    public void onError(int code, String msg) {
        Log.e(TAG, "TT InterstitialAd onError => " + code + " : " + msg);

        this.onFail(code, msg);
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
        Log.d(TAG, "TT InterstitialAd onNativeExpressAdLoad");
        // A null or empty list counts as a failure like an SDK error.
        if (list == null || list.size() < 1) {
            Log.w(TAG, "TT InterstitialAd No Ad");
            this.onFail();
            return;
        }
        // A successful load is the only place besides the error reset in onUpdate that clears the
        // failure count.
        this.failCount = 0;
        // Any ad still held is released before the new one replaces it, so at most one ad is kept.
        this.destroyAd();
        this.mTTAd = list.get(0);
        this.mTTAd.setExpressInteractionListener(this);
        this.mTTAd.setVideoAdListener(new TTNativeExpressAd.ExpressVideoAdListener() {

            @Override
            public void onVideoLoad() {
                Log.d(TAG, "TT InterstitialAd onVideoLoad");
            }

            @Override
            public void onVideoError(int errorCode, int extraCode) {
                Log.e(TAG, "TT InterstitialAd onVideoError => " + errorCode + " : " + extraCode);
                // Video errors are logged to ADManager but do not change the status or count as a
                // failure.
                ADManager.getInstance().logAdError(3, TTAdProvider.providerId, TTInterstitialAdProvider.this._adId, 3, errorCode, String.valueOf(extraCode));
            }

            @Override
            public void onVideoAdStartPlay() {
                Log.d(TAG, "TT InterstitialAd onVideoAdStartPlay");
            }

            @Override
            public void onVideoAdPaused() {
                Log.d(TAG, "TT InterstitialAd onVideoAdPaused");
            }

            @Override
            public void onVideoAdContinuePlay() {
                Log.d(TAG, "TT InterstitialAd onVideoAdContinuePlay");
            }

            @Override
            public void onProgressUpdate(long current, long total) {
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "TT InterstitialAd onProgressUpdate => " + current + " / " + total);
                }
            }

            @Override
            public void onVideoAdComplete() {
                Log.d(TAG, "TT InterstitialAd onVideoAdComplete");
                ADManager.getInstance().onAdEvent(3, 7, TTAdProvider.providerId, TTInterstitialAdProvider.this._adId, null);
            }

            @Override
            public void onClickRetry() {
                Log.d(TAG, "TT InterstitialAd onClickRetry");
            }
        });
        // The ad becomes ready only after both listeners are attached, so a show cannot start
        // before callbacks are in place.
        this.adStatus = 3;

        ADManager.getInstance().onAdEvent(3, 2, TTAdProvider.providerId, this._adId, null);
    }

    @Override
    public void onAdShow(View view, int type) {
        // Showing is reported only; the status was already set to 4 by showInterstitialAd.
        Log.d(TAG, "TT InterstitialAd onAdShow => " + type);

        ADManager.getInstance().onAdEvent(3, 3, TTAdProvider.providerId, this._adId, null);
    }

    @Override
    public void onAdClicked(View view, int type) {
        Log.d(TAG, "TT InterstitialAd onAdClicked => " + type);

        ADManager.getInstance().onAdEvent(3, 4, TTAdProvider.providerId, this._adId, null);
    }

    @Override
    public void onAdDismiss() {
        Log.d(TAG, "TT InterstitialAd onAdDismiss");

        // Dismissed is not reset by onUpdate; the caller has to call loadAd to get another ad. A
        // load started while it showed keeps its own status.
        if (this.adStatus == 4) {
            this.adStatus = 5;
        }

        ADManager.getInstance().onAdEvent(3, 5, TTAdProvider.providerId, this._adId, null);
    }

    @Override
    public void onRenderFail(View view, String msg, int code) {
        Log.e(TAG, "TT InterstitialAd onRenderFail => " + code + " : " + msg);
        // A render failure goes through onFail, so a showing ad returns to 1, or to 0 if the
        // failure limit is passed.
        this.onFail(code, msg);
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        Log.d(TAG, "TT InterstitialAd onRenderSuccess => " + width + " : " + height);
        // Display is posted to the UI thread after rendering; an exception here is counted as a
        // failure.
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "TT InterstitialAd show => " + TTInterstitialAdProvider.this._adId);
                    TTInterstitialAdProvider.this.mTTAd.showInteractionExpressAd(TTInterstitialAdProvider.this._activity);
                } catch (Exception error) {
                    Log.e(TAG, "TT InterstitialAd show exception => " + error, error);
                    TTInterstitialAdProvider.this.onFail();
                }
            }
        });
    }

    @Override
    public int getAdStatus() {
        return this.adStatus;
    }
}
