/*
 * Loads, shows and tears down a native interstitial ad through KsAdSDK, drawing the ad inside a
 * dimmed full-screen overlay. loadAd posts the request to the UI thread, and the SDK answers
 * through onNativeAdLoad or onError. showInterstitialAd builds the overlay with getAdContainer and
 * hands the ad to KSNativeAdHelper; the close button tears the overlay down through
 * closeInterstitialAd. All paths share the adStatus state machine and a count of failures in a
 * row, which onFail raises and onUpdate uses to expire a loaded ad or lift the error lockout.
 * Lifecycle events go to ADManager under the same provider and slot id.
 */
package com.obravan.plugins.ad.provider;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ks.R;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.net.OkHttpUtils;
import com.obravan.sdk.common.utils.BaseUtils;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsImage;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsNativeAd;
import com.kwad.sdk.api.KsScene;

import java.util.ArrayList;
import java.util.List;

//快手插屏广告
public class KSInterstitialAdProvider implements IKSInterstitialAdProvider, KsLoadManager.NativeAdListener, KsNativeAd.AdInteractionListener {

    private static final String TAG = "ENJOY_AD";

    private final GameActivity _activity;
    private final long _adId;
    /**
     * Ad size in design units, measured against a screen height of 750 units; the constructor
     * scales it to pixels.
     */
    private final int _adWidthDesign,_adHeightDesign;
    /**
     * Screen size in pixels, used to center the ad and place its close button.
     */
    private final int _screenWidth, _screenHeight;
    /**
     * Ad size in pixels after scaling; getAdContainer gives the wrapper exactly this size.
     */
    private final int _adWidth,_adHeight;

    /**
     * Set when the load request is issued, not when it completes, so the expiry in onUpdate counts
     * from the request.
     */
    private long adLoadTimestamp = 0L;
    /**
     * Time of the last failure; onUpdate measures the lockout interval from it.
     */
    private long failTimestamp = 0L;
    /**
     * Failures in a row; set back to zero by a successful load or when onUpdate lifts the lockout.
     */
    private int failCount = 0;
    // 0 = disabled, 1 = ready, 2 = loading, 3 = loaded, 4 = showing, 5 = closed
    private int adStatus = 1;

    /**
     * Ad from the last successful load; cleared when a new load starts, and showInterstitialAd
     * reads it only while the status is 3.
     */
    private KsNativeAd mKsNativeAd;

    /**
     * Only the scaled pixel sizes are worked out here; no ad is requested until loadAd.
     */
    KSInterstitialAdProvider(GameActivity app, long adId, int width, int height) {
        this._activity = app;
        this._adId = adId;
        this._adWidthDesign = width;
        this._adHeightDesign = height;

        final Point screenSize = BaseUtils.getScreenSize(app);
        // Design units map to pixels by screen height alone, so the ad keeps its proportion to the
        // screen height whatever the width.
        final float adSizeScale = (screenSize.y / 750.f);
        this._screenWidth = screenSize.x;
        this._screenHeight = screenSize.y;
        // Example: a screen 1125 px tall gives a scale of 1.5, so a 400 x 300 design becomes 600 x
        // 450 px; ceil rounds any fraction up.
        this._adWidth = (int)Math.ceil(this._adWidthDesign * adSizeScale);
        this._adHeight = (int)Math.ceil(this._adHeightDesign * adSizeScale);
    }

    ///////////////////////////////////////

    @Override
    public int loadAd() {
        // An in-flight request and the error state are rejected. Calling this while loaded or
        // showing starts a new request and drops the current ad.
        if (this.adStatus == 2) {
            Log.w(TAG, "KS InterstitialAd is in Loading");
            return 2;
        }
        // Status 0 blocks loading until onUpdate resets it.
        if (this.adStatus == 0) {
            return 0;
        }
        // The status moves to 2 on the calling thread before the request is posted, so a second
        // call made before the UI thread runs is rejected as loading.
        this.adStatus = 2;
        // Drops any earlier ad so a stale one cannot be shown once this load reports back.
        mKsNativeAd = null;

        // The SDK request runs on the UI thread; its result comes back through onNativeAdLoad or
        // onError.
        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "KS InterstitialAd Loading Ad => " + _adId);
                if (App.IS_DEBUG_MODE) Log.i(TAG, "KS InterstitialAd Size => design : ( " + _adWidthDesign + ", " + _adHeightDesign + " ) display : ( " + _adWidth + ", " + _adHeight + " )");
                try {
                    KsScene scene = new KsScene.Builder(_adId).adNum(1).build();
                    KsAdSDK.getLoadManager().loadNativeAd(scene,KSInterstitialAdProvider.this);
                    adLoadTimestamp = System.currentTimeMillis();
                } catch (Exception e) {
                    Log.e(TAG, "KS InterstitialAd loadNativeExpressAd Error => " + e, e);
                    // A request that throws counts as a failure like an SDK error, so the status
                    // returns to 1, or to 0 once past the error limit.
                    onFail();
                }
            }
        });
        return 1;
    }

    /**
     * Failure without an SDK code or message, used for local errors such as an empty ad list or a
     * view that cannot be attached.
     */
    private void onFail() {
        this.onFail(null, null);
    }

    /**
     * Every failure path ends here: it counts the failure, stamps its time, picks the next status
     * and reports the failure with the SDK code and message when there is one.
     */
    private void onFail(Integer code, String msg) {
        Log.d(TAG, "KS InterstitialAd onFail => " + this.failCount + " : " + code +" : "+ msg);
        this.failCount++;
        this.failTimestamp = System.currentTimeMillis();
        // More than AD_ERROR_MAX failures in a row disable loading. With a limit of 3, for
        // example, the fourth failure in a row sets 0, while earlier ones set 1 so the caller may
        // retry.
        this.adStatus = this.failCount > KSAdProvider.AD_ERROR_MAX ? 0 : 1;
        ADManager.getInstance().onAdEvent(3, 1, KSAdProvider.providerId, String.valueOf(_adId), Reporter.getAdEventParams(code, msg));
    }

    /**
     * Returns 0 unless an ad is loaded (status 3). Otherwise it marks the ad as showing at once
     * and returns 1 before the view is built, so a failure while building is reported only through
     * onFail.
     */
    @Override
    public int showInterstitialAd() {
        if (this.adStatus != 3) {
            Log.w(TAG, "KS InterstitialAd is not ready.");
            return 0;
        }
        this.adStatus = 4;
        // Captured before posting so the runnable uses the ad loaded now, even if a new load
        // clears the field in the meantime.
        final KsNativeAd ad = mKsNativeAd;

        this._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final int materialType = ad.getMaterialType();
                    Log.i(TAG, "KS InterstitialAd showInterstitialAd => " + materialType);

                    // Despite its name, this is the sized wrapper inside the overlay, not the
                    // overlay itself; the ad view is added into it.
                    final RelativeLayout adContainer = getAdContainer(_activity, _adWidth, _adHeight);

                    View mKSAdView = null;
                    // material type: 1 = video, 2 = single image, 3 = image group
                    switch (materialType) {
                        case 1:
                            mKSAdView = KSNativeAdHelper.getVideoItemView(_activity, adContainer, ad, new KsNativeAd.VideoPlayListener() {
                                @Override
                                public void onVideoPlayStart() {
                                    Log.d(TAG, "KS InterstitialAd onVideoPlayStart.");
                                }

                                @Override
                                public void onVideoPlayComplete() {
                                    Log.d(TAG, "KS InterstitialAd onVideoPlayComplete.");
                                }

                                @Override
                                public void onVideoPlayError(int code, int extra) {
                                    Log.d(TAG, "KS InterstitialAd onVideoPlayError => " + code + " : " + extra);
                                }
                            }, KSInterstitialAdProvider.this);
                            break;
                        case 2:
                            mKSAdView = KSNativeAdHelper.getSingleImageItemView(_activity, adContainer, ad, KSInterstitialAdProvider.this);
                            break;
                        case 3:
                            mKSAdView = KSNativeAdHelper.getGroupImageItemView(_activity, adContainer, ad, KSInterstitialAdProvider.this);
                            break;
                    }

                    // A view that already has a parent cannot be added to another layout, so it is
                    // treated like a missing view.
                    if (mKSAdView != null && mKSAdView.getParent() == null) {
                        adContainer.addView(mKSAdView);
                    } else {
                        //广告错误.
                        Log.e(TAG, "KS InterstitialAd showInterstitialAd AdView is Null or Already has a parent.");
                        // This code already runs on the UI thread, so the overlay is cleared
                        // directly rather than posted.
                        clearAdLayout(false);
                        onFail();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "KS InterstitialAd showInterstitialAd Error => " + e, e);
                    clearAdLayout(false);
                    onFail();
                }
            }
        });
        return 1;
    }

    private void closeInterstitialAd() {
        Log.d(TAG, "KS InterstitialAd closeInterstitialAd.");
        // The close event is reported only if the overlay was visible. Only a shown ad becomes 5;
        // a load started while it showed keeps its own status.
        if (clearAdLayout(true)) {
            ADManager.getInstance().onAdEvent(3, 5, KSAdProvider.providerId, String.valueOf(_adId), null);
        }
        if (this.adStatus == 4) {
            this.adStatus = 5;
        }
    }

    /**
     * Full-screen overlay, created once and reused for every show; it stays attached to the
     * activity and is hidden when not in use.
     */
    private RelativeLayout _adLayout = null;

    /**
     * Rebuilds the overlay for one show. It clears what is there, adds a wrapper of adWidth x
     * adHeight centered on screen and a close button in the wrapper's top right corner, then makes
     * the overlay visible and returns the wrapper. It must run on the UI thread.
     */
    private RelativeLayout getAdContainer(GameActivity app, int adWidth, int adHeight) {
        clearAdLayout(false);
        final RelativeLayout adContainer = this.getAdLayout(app);
        adContainer.removeAllViews();

        RelativeLayout adWrapper = (RelativeLayout)app.getLayoutInflater().inflate(R.layout.enjoy_ks_interstitial_ad_layout, adContainer, false);

        Log.d(TAG,"KS InterstitialAd adContainer size => "+adWidth+" , "+adHeight);
        RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
        adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Both views are laid out from the bottom left, so centering uses a left margin and a
        // bottom margin. Example: a 2436 x 1125 screen and a 600 x 450 ad give a left margin of
        // 1218 - 300 = 918 and a bottom margin of 562 - 225 = 337.
        final int margin_left = _screenWidth / 2 - adWidth / 2;
        final int margin_bottom = _screenHeight / 2 - adHeight / 2;
        adLayoutParams.setMargins(margin_left, 0, 0, margin_bottom);
        adWrapper.setLayoutParams(adLayoutParams);
        adContainer.addView(adWrapper);

        final int closeButtonSize = BaseUtils.dpToPx(app, 24);
        final int closeButtonMargins = BaseUtils.dpToPx(app, 24);
        ImageView imageButton = new ImageView(app);
        imageButton.setImageResource(R.drawable.enjoy_ks_button_close);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(closeButtonSize, closeButtonSize);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Places the button's square inside the wrapper's top right corner. Continuing the example
        // with 24 dp as 72 px: left is 918 + 600 - 72 = 1446 and bottom is 337 + 450 - 72 = 715,
        // so the button reaches the wrapper's right edge at 1518 and its top edge at 787.
        buttonLayoutParams.setMargins(margin_left + adWidth - closeButtonMargins, 0, 0, margin_bottom + adHeight - closeButtonMargins);
        imageButton.setLayoutParams(buttonLayoutParams);
        imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {v.playSoundEffect(android.view.SoundEffectConstants.CLICK);} catch (Exception e) {}
                closeInterstitialAd();
            }
        });
        adContainer.addView(imageButton);

        // The overlay stays visible from here until clearAdLayout; closeInterstitialAd uses that
        // visibility to decide whether to report a close.
        adContainer.setVisibility(View.VISIBLE);
        return adWrapper;
    }

    private RelativeLayout getAdLayout(GameActivity app) {
        if (_adLayout == null) {
            _adLayout = new RelativeLayout(app);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            _adLayout.setLayoutParams(params);
            // Translucent black backdrop; because it is clickable, it takes touches so they do not
            // reach the game underneath.
            _adLayout.setBackgroundColor(Color.argb(180, 0, 0, 0));
            _adLayout.setClickable(true);
            _adLayout.setVisibility(View.GONE);
            // Attached once to the activity's frame layout and kept there, hidden, between shows.
            app.getFrameLayout().addView(_adLayout);
        }
        return _adLayout;
    }

    /**
     * Empties and hides the overlay and returns whether it was visible beforehand, or false if no
     * overlay exists yet. With needRunOnUIThread the clearing is posted to the UI thread, but the
     * result still reflects the visibility read on the calling thread.
     */
    private boolean clearAdLayout(final boolean needRunOnUIThread) {
        if (_adLayout == null) return false;
        boolean isShowing = _adLayout.getVisibility() == View.VISIBLE;

        final Runnable clearAdLayoutRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    _adLayout.removeAllViews();
                    _adLayout.setTag(null);
                    _adLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e(TAG, "KS InterstitialAd clearAdLayout Error => " + e, e);
                    e.printStackTrace();
                }
            }
        };
        if (needRunOnUIThread) _activity.runOnUiThread(clearAdLayoutRunnable);
        else clearAdLayoutRunnable.run();
        return isShowing;
    }

    @Override
    public void onError(int code, String msg) {
        Log.e(TAG, "KS InterstitialAd onError => " + code + " : " + msg);
        // Clearing is posted to the UI thread, so this works from whichever thread the SDK calls
        // back on; it also hides any overlay still up from an earlier show.
        clearAdLayout(true);
        onFail(code, msg);
        // Besides the failure event sent by onFail, the error is logged separately with its SDK
        // code and message.
        ADManager.getInstance().logAdError(3, KSAdProvider.providerId, String.valueOf(_adId), 1, code, msg);
    }

    /**
     * Keeps only the first ad in the list. Image ads (types 2 and 3) need at least one valid image
     * with a non-empty URL, and those URLs are prefetched through OkHttpUtils before the ad is
     * marked loaded; video ads skip this check.
     */
    @Override
    public void onNativeAdLoad(List<KsNativeAd> adList) {
        Log.d(TAG, "KS InterstitialAd onNativeAdLoad");
        if (adList == null || adList.isEmpty()) {
            Log.w(TAG, "KS InterstitialAd No Ad");
            this.onFail();
            return;
        }

        mKsNativeAd = null;
        mKsNativeAd = adList.get(0);
        if (mKsNativeAd == null) {
            Log.e(TAG, "KS InterstitialAd is empty.");
            this.onFail();
            return;
        }
        final int materialType = mKsNativeAd.getMaterialType();

        if (materialType == 2 || materialType == 3) {
            List<String> files = new ArrayList<String>();
            if (mKsNativeAd.getImageList() != null && !mKsNativeAd.getImageList().isEmpty()) {
                for (final KsImage img : mKsNativeAd.getImageList()) {
                    if (img != null && img.isValid() && !TextUtils.isEmpty(img.getImageUrl())) {
                        if (App.IS_DEBUG_MODE) Log.d(TAG,"KS InterstitialAd prefetch image => "+img.getImageUrl());
                        files.add(img.getImageUrl());
                    }
                }
            }
            if (files.isEmpty()) {
                Log.e(TAG, "KS InterstitialAd Images is empty => "+ materialType);
                this.onFail();
                return;
            }
            OkHttpUtils.preFetchFiles(files);
        }
        // Success clears the failure streak, so the error limit counts only failures in a row.
        this.failCount = 0;
        this.adStatus = 3;
        ADManager.getInstance().onAdEvent(3, 2, KSAdProvider.providerId, String.valueOf(_adId), null);
    }

    /**
     * The click and show callbacks only report events; they never change adStatus.
     */
    @Override
    public void onAdClicked(View view, final KsNativeAd ksNativeAd) {
        Log.d(TAG, "KS InterstitialAd onAdClicked.");
        ADManager.getInstance().onAdEvent(3, 4, KSAdProvider.providerId, String.valueOf(_adId), null);
    }

    @Override
    public void onAdShow(KsNativeAd ksNativeAd) {
        Log.d(TAG, "KS InterstitialAd onAdShow.");
        ADManager.getInstance().onAdEvent(3, 3, KSAdProvider.providerId, String.valueOf(_adId), null);
    }

    ///////////////////////////////////////

    @Override
    public void onUpdate() {
        // A loaded ad older than AD_EXPIRE_MS since its request returns to 1, so
        // showInterstitialAd rejects it. The disabled state is lifted once
        // AD_ERROR_RESET_INTERVAL_MS has passed since the last failure. Other statuses, including
        // 5 after a close, wait for the next loadAd.
        if (this.adStatus == 3 && (System.currentTimeMillis() - this.adLoadTimestamp) > KSAdProvider.AD_EXPIRE_MS) {
            Log.w(TAG, "KS InterstitialAd Expired => " + (System.currentTimeMillis() - this.adLoadTimestamp) + " > " + (KSAdProvider.AD_EXPIRE_MS / 1000));
            this.adStatus = 1;
        } else if (this.adStatus == 0 && (System.currentTimeMillis() - this.failTimestamp) > KSAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
            Log.w(TAG, "KS InterstitialAd Error Reset => " + ((System.currentTimeMillis() - this.failTimestamp) / 1000) + " > " + (KSAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000));
            this.failCount = 0;
            this.adStatus = 1;
        }
    }

    @Override
    public int getAdStatus() {
        return this.adStatus;
    }

    /**
     * Always returns false and never uses the listener.
     */
    @Override
    public boolean handleDownloadDialog(DialogInterface.OnClickListener listener) {
        return false;
    }
}
