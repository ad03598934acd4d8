/*
 * Loads, shows and removes one SDK express banner at a time, tracked by an integer status: 1 idle,
 * 2 loading, 3 loaded, 4 showing, 5 closed, and 0 blocked after too many failures. The caller runs
 * loadAd, then showBannerAd once getAdStatus returns 3. The SDK answers through the listener
 * methods, and onRenderSuccess places the rendered view in a full-screen overlay that is added
 * once to the activity's frame layout. The placement passed to showBannerAd is kept in fields
 * until that render callback runs. onUpdate must be polled to expire loaded ads and to lift the
 * failure block.
 */
package com.obravan.plugins.ad.provider;

import android.graphics.Color;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.tt.R;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.BaseUtils;

import java.util.List;

/**
 * Acts as both the load listener and the interaction listener, so this one object receives every
 * SDK callback for the banners it requests. The fields below are read and written from the
 * caller's thread and from UI-thread runnables without any locking.
 */
public class TTBannerAdProvider implements TTAdNative.NativeExpressAdListener, TTNativeExpressAd.ExpressAdInteractionListener {
    private static final String TAG = "ENJOY_AD";

    private final GameActivity _activity;
    private final String _adId;
    private final int _adWidthDesign;
    private final int _adHeightDesign;
    /**
     * Pixels per design unit: the y component of BaseUtils.getScreenSize divided by 750. For
     * example, a y of 1500 gives a scale of 2.0.
     */
    private final float _scale;
    /**
     * The design size is scaled and rounded up. A design width of 600 gives 1200 px at scale 2.0,
     * and ceil(864.0) = 864 px at scale 1.44.
     */
    private final int _adWidth;
    private final int _adHeight;
    /**
     * The scaled pixel size converted back to dp; this is what is passed as the express view size.
     */
    private final int _adWidthDP;
    private final int _adHeightDP;

    /**
     * Set when the load request is sent, not when it returns, so expiry in onUpdate counts from
     * the request.
     */
    private long adLoadTimestamp = 0;
    private long failTimestamp = 0;
    private int failCount = 0;
    /**
     * Starts at 1 so that loadAd is allowed right after construction.
     */
    private int adStatus = 1;

    private RelativeLayout _adLayout = null;
    private TTNativeExpressAd mTTAd;
    private TTAdNative mAdNative;

    /**
     * Placement arguments from the last showBannerAd call, kept for onRenderSuccess, which runs
     * later on the UI thread.
     */
    private int mMode;
    private int mAlign;
    private int mX, mY, mWidth, mHeight, mTag;

    /**
     * Only computes sizes; no SDK object or view exists until loadAd and the first render.
     */
    TTBannerAdProvider(GameActivity activity, String adId, int bannerWidth, int bannerHeight) {
        this._activity = activity;

        this._adId = adId;

        this._adWidthDesign = bannerWidth;
        this._adHeightDesign = bannerHeight;

        _scale = BaseUtils.getScreenSize(activity).y / 750F;

        this._adWidth = (int) Math.ceil(_adWidthDesign * _scale);
        this._adHeight = (int) Math.ceil(_adHeightDesign * _scale);

        this._adWidthDP = BaseUtils.pxToDp(activity, _adWidth);
        this._adHeightDP = BaseUtils.pxToDp(activity, _adHeight);
    }

    /**
     * Returns 2 if a load is already in flight, 0 in the error state and 1 if a load was queued.
     * Status 2 is set before posting to the UI thread, so a second call made before the runnable
     * runs is rejected.
     */
    int loadAd() {
        if (adStatus == 2) {
            Log.w(TAG, "TT BannerAd is in Loading");
            return 2;
        }
        // Status 0 blocks loading until onUpdate resets it.
        if (adStatus == 0) {
            return 0;
        }

        adStatus = 2;

        // 销毁旧的广告
        destroyAd();

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "TT BannerAd Loading Ad => " + _adId);

                if (App.IS_DEBUG_MODE) {
                    Log.i(TAG, "TT BannerAd Size => design : ( " + _adWidthDesign + ", " + _adHeightDesign
                            + " ) display : ( " + _adWidth + ", " + _adHeight + " ) DP : ( " + _adWidthDP + ", " + _adHeightDP + " )");
                }

                try {
                    // Requests one ad, with the express size in dp and the image size in design
                    // units.
                    AdSlot adSlot = new AdSlot.Builder()
                            .setCodeId(_adId)
                            .setAdCount(1)
                            .setExpressViewAcceptedSize(_adWidthDP, _adHeightDP)
                            .setImageAcceptedSize(_adWidthDesign, _adHeightDesign)
                            .setAdLoadType(TTAdLoadType.PRELOAD)
                            .build();

                    // The native loader is created on the first load and reused for later ones.
                    if (mAdNative == null) {
                        mAdNative = TTAdSdk.getAdManager().createAdNative(_activity);
                    }

                    mAdNative.loadBannerExpressAd(adSlot, TTBannerAdProvider.this);

                    // Recorded only after the request call returns without throwing.
                    adLoadTimestamp = System.currentTimeMillis();
                } catch (Exception e) {
                    Log.e(TAG, "TT BannerAd loadNativeExpressAd Error => " + e, e);

                    // A synchronous exception counts as a failure and moves status from 2 to 1 or
                    // 0, so later calls to loadAd are not stuck at "in loading".
                    onFail();
                }
            }
        });

        // A return of 1 only means the request was queued; the result arrives through
        // onNativeExpressAdLoad or onError.
        return 1;
    }

    void onUpdate() {
        if (adStatus == 3) {
            long t = System.currentTimeMillis() - adLoadTimestamp;
            // A loaded but unshown ad older than AD_EXPIRE_MS goes back to 1. showBannerAd then
            // refuses it and loadAd may replace it; the ad object stays stored until that load
            // destroys it.
            if (t > TTAdProvider.AD_EXPIRE_MS) {
                Log.w(TAG, "TT BannerAd Expired => " + t + " > " + (TTAdProvider.AD_EXPIRE_MS / 1000));

                adStatus = 1;
            }
        }
        if (adStatus == 0) {
            long t = System.currentTimeMillis() - failTimestamp;
            // The block lifts once AD_ERROR_RESET_INTERVAL_MS has passed since the last failure,
            // and the failure count restarts from zero.
            if (t > TTAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
                Log.w(TAG, "TT BannerAd Error Reset => " + (t / 1000) + " > " + (TTAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000));

                failCount = 0;
                adStatus = 1;
            }
        }
    }

    private void onFail() {
        this.onFail(null, null);
    }

    /**
     * Local failures (exceptions, an empty result) pass null code and message; SDK errors pass
     * their own.
     */
    private void onFail(Integer error_code, String error_msg) {
        // Logs the count before it is incremented.
        Log.e(TAG, "TT BannerAd onFail => " + failCount);

        failCount++;
        failTimestamp = System.currentTimeMillis();
        // More than AD_ERROR_MAX failures in a row block loading. Below that, status returns to
        // idle so another load can be tried at once. failCount is reset only by a successful load
        // or by the reset in onUpdate.
        adStatus = (failCount > TTAdProvider.AD_ERROR_MAX ? 0 : 1);

        ADManager.getInstance().onAdEvent(4, 1, TTAdProvider.providerId, _adId,
                Reporter.getAdEventParams(null, error_code, error_msg));
    }

    private void destroyAd() {
        // The ad is read into a local and the field is cleared first. The runnable therefore
        // destroys this exact object, even if a new ad is stored in mTTAd before it runs.
        final TTNativeExpressAd oldAd = mTTAd;

        if (oldAd == null) {
            return;
        }

        this.mTTAd = null;

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    oldAd.destroy();
                } catch (Exception e) {
                    Log.e(TAG, "TT BannerAd destroy error => " + e, e);
                }
            }
        });
    }

    int showBannerAd(int mode, int align, int x, int y, int width, int height, int tag) {
        // Only a loaded ad (status 3) can be shown. Loading, showing, closed and blocked states
        // all return 0.
        if (adStatus != 3) {
            Log.w(TAG, "TT BannerAd is not ready.");

            return 0;
        }

        // Status 4 is taken at once, so a second call made before the render callback returns 0.
        adStatus = 4;

        mMode = mode;
        mAlign = align;
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        mTag = tag;

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "TT BannerAd render.");

                try {
                    // Rendering is asynchronous. The view is placed in onRenderSuccess, and
                    // onRenderFail handles the failure case.
                    mTTAd.render();
                } catch (Exception e) {
                    Log.e(TAG, "TT BannerAd render Error => " + e, e);

                    onFail();
                }
            }
        });

        return 1;
    }

    /**
     * The close event is reported only if a banner was actually visible. A shown banner gets
     * status 5, so a new loadAd is required before the next show; a load started while it showed
     * keeps its own status.
     */
    int closeBannerAd() {
        Log.i(TAG, "TT BannerAd closeBannerAd.");

        // With runOnUIThread set to true, visibility is read now and the clearing happens later on
        // the UI thread. The close event is sent only when the overlay was visible at the moment
        // of the call.
        if (clearAdLayout(true)) {
            ADManager.getInstance().onAdEvent(4, 5, TTAdProvider.providerId, _adId, null);
        }

        if (adStatus == 4) {
            adStatus = 5;
        }

        return 1;
    }

    String getBannerAdSize() {
        // Returns the design size as "width,height", not the scaled pixel size.
        return _adWidthDesign + "," + _adHeightDesign;
    }

    /**
     * Runs on the UI thread from onRenderSuccess. It clears the old content synchronously,
     * rebuilds the overlay for this placement and returns the container the caller puts the SDK
     * view into.
     */
    private RelativeLayout getAdContainer(GameActivity activity, int mode, int align, int x, int y, int width, int height, int tag) {
        // 清除旧的广告
        clearAdLayout(false);

        Log.d(TAG, "TT BannerAd Width  = " + width);
        Log.d(TAG, "TT BannerAd Height = " + height);

        RelativeLayout adLayout = getAdLayout(activity);
        adLayout.removeAllViews();
        // Stores the caller's tag so that isAdVisible can match it later.
        adLayout.setTag(tag);

        RelativeLayout adContainer = new RelativeLayout(activity);
        adContainer.setBackgroundColor(Color.TRANSPARENT);

        //banner
        final RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams(width, height);
        // All positions are measured from the overlay's bottom-left corner.
        bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // marginTop is used as the bottom margin, the container is aligned to the parent bottom
        int marginLeft = x;
        int marginTop = y;
        // align chooses which point of the banner lands at (x, y), measured from the left and
        // bottom edges: 1 centre, 2 top-left, 3 top-centre, 4 top-right, 5 middle-left, 6
        // middle-right, 8 bottom-right, 9 bottom-centre, and any other value bottom-left. For
        // example, align 1 with x 400, y 300, width 600 and height 100 gives a left margin of 100
        // and a bottom margin of 250. The banner then spans 100..700 across and 250..350 up from
        // the bottom.
        switch (align) {
            case 1: {
                marginLeft = x - width / 2;
                marginTop = y - height / 2;
                break;
            }
            case 2: {
                marginLeft = x;
                marginTop = y - height;
                break;
            }
            case 3: {
                marginLeft = x - width / 2;
                marginTop = y - height;
                break;
            }
            case 4: {
                marginLeft = x - width;
                marginTop = y - height;
                break;
            }
            case 5: {
                marginLeft = x;
                marginTop = y - height / 2;
                break;
            }
            case 6: {
                marginLeft = x - width;
                marginTop = y - height / 2;
                break;
            }
            case 8: {
                marginLeft = x - width;
                marginTop = y;
                break;
            }
            case 9: {
                marginLeft = x - width / 2;
                marginTop = y;
                break;
            }
        }
        // Only the left and bottom margins are set; top and right stay 0.
        bannerLayoutParams.setMargins(marginLeft, 0, 0, marginTop);
        adContainer.setLayoutParams(bannerLayoutParams);

        adLayout.addView(adContainer);

        //click hint
        if (mode == 1 || mode == 3) {
            ImageView hintIcon = new ImageView(activity);
            hintIcon.setImageResource(R.drawable.enjoy_tt_click_hint);

            final RelativeLayout.LayoutParams hintIconParams = new RelativeLayout.LayoutParams((int) (120 * _scale), (int) (60 * _scale));
            hintIconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The hint is 120x60 design units. Its right edge sits 30 units (150 - 120) inside the
            // banner's right edge, and its bottom sits 20 units above the banner's bottom, so it
            // overlaps the banner's bottom-right corner.
            hintIconParams.setMargins(marginLeft + width - (int) (150 * _scale), 0, 0, marginTop + (int) (20 * _scale));
            hintIcon.setLayoutParams(hintIconParams);
            hintIcon.setScaleType(ImageView.ScaleType.FIT_XY);

            adLayout.addView(hintIcon);
        }

        //close
        if (mode == 2 || mode == 3) {
            ImageView closeIcon = new ImageView(activity);
            closeIcon.setImageResource(R.drawable.enjoy_tt_button_close);

            final RelativeLayout.LayoutParams closeIconParams = new RelativeLayout.LayoutParams((int) (48 * _scale), (int) (48 * _scale));
            closeIconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The 48-unit close button starts at the banner's right edge, and its bottom rests on
            // the banner's top edge. It therefore sits just outside the top-right corner.
            closeIconParams.setMargins(marginLeft + width, 0, 0, marginTop + height);
            closeIcon.setLayoutParams(closeIconParams);

            closeIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                    } catch (Exception ignore) {
                    }

                    // Goes through closeBannerAd, so a click sends the same close event and status
                    // change as a programmatic close.
                    TTBannerAdProvider.this.closeBannerAd();
                }
            });

            adLayout.addView(closeIcon);
        }

        // The overlay starts as GONE in getAdLayout and becomes visible only here.
        adLayout.setVisibility(View.VISIBLE);

        return adContainer;
    }

    private RelativeLayout getAdLayout(GameActivity activity) {
        if (_adLayout == null) {
            _adLayout = new RelativeLayout(activity);

            // A full-size transparent overlay, added to the activity's frame layout once and
            // reused for every later banner.
            _adLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            _adLayout.setBackgroundColor(Color.TRANSPARENT);
            _adLayout.setVisibility(View.GONE);

            activity.getFrameLayout().addView(_adLayout);
        }

        return _adLayout;
    }

    /**
     * Counts as visible only when the overlay exists, is VISIBLE and has at least one child.
     */
    boolean isAdVisible(final int tag) {
        if (_adLayout == null
                || _adLayout.getVisibility() != View.VISIBLE
                || _adLayout.getChildCount() <= 0) {
            return false;
        }

        // A tag of zero or below, or no stored tag, matches any visible banner.
        if (tag <= 0 || _adLayout.getTag() == null) {
            return true;
        }

        try {
            // A non-Integer tag makes the cast throw, and that case also counts as visible.
            return ((Integer) _adLayout.getTag()) == tag;
        } catch (Exception e) {
            Log.e(TAG, "TT BannerAd isAdVisible Error => " + e, e);
            return true;
        }
    }

    private boolean clearAdLayout(boolean runOnUIThread) {
        if (_adLayout == null) {
            return false;
        }

        // Read before the clearing runs, so when runOnUIThread is true the result reflects the
        // state at the moment of the call.
        boolean isVisible = _adLayout.getVisibility() == View.VISIBLE;

        final Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    _adLayout.removeAllViews();
                    _adLayout.setTag(null);
                    _adLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e(TAG, "TT BannerAd clearAdLayout Error => " + e, e);
                }
            }
        };

        // getAdContainer already runs on the UI thread and passes false, so the clearing finishes
        // before the new views are added.
        if (runOnUIThread) {
            _activity.runOnUiThread(run);
        } else {
            run.run();
        }

        return isVisible;
    }

    @Override
    public void onError(int code, String message) {
        Log.e(TAG, "TT BannerAd onError => " + code + " : " + message);

        // Clears the overlay directly rather than through closeBannerAd, so no close event is
        // sent. onFail then sets status to 1 or 0.
        clearAdLayout(true);

        onFail(code, message);
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
        Log.d(TAG, "TT BannerAd onNativeExpressAdLoad");

        // Only the first ad is used; a null or empty list counts as a failure.
        if (ads != null && ads.size() > 0) {
            failCount = 0;

            destroyAd();

            mTTAd = ads.get(0);
            mTTAd.setSlideIntervalTime(15000);
            // Registers this object for the show, click and render callbacks of the stored ad.
            mTTAd.setExpressInteractionListener(this);

            adStatus = 3;

            ADManager.getInstance().onAdEvent(4, 2, TTAdProvider.providerId, _adId, null);
        } else {
            Log.w(TAG, "TT BannerAd onNativeExpressAdLoad : no ad");

            onFail();
        }
    }

    @Override
    public void onAdShow(View view, int i) {
        Log.d(TAG, "TT BannerAd onAdShow => " + i);

        ADManager.getInstance().onAdEvent(4, 3, TTAdProvider.providerId, _adId, null);
    }

    @Override
    public void onAdClicked(View view, int i) {
        Log.d(TAG, "TT BannerAd onAdClicked => " + i);

        ADManager.getInstance().onAdEvent(4, 4, TTAdProvider.providerId, _adId, null);
    }

    @Override
    public void onRenderFail(View view, String msg, int code) {
        Log.e(TAG, "TT BannerAd onRenderFail => " + code + " : " + msg);

        // closeBannerAd clears the overlay and sets status 5 if it was 4. onFail then overwrites
        // that with 1 or 0, so a failed render still lets a new load start.
        closeBannerAd();

        onFail(code, msg);
    }

    @Override
    public void onRenderSuccess(final View view, float width, float height) {
        Log.d(TAG, "TT BannerAd onRenderSuccess => " + width + " : " + height);

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A banner closed before its render came back stays closed.
                if (adStatus == 5) {
                    return;
                }
                try {
                    Log.d(TAG, "TT BannerAd showBannerAd, show it  => " + _adId);

                    // Uses the placement saved by showBannerAd; the SDK view goes into the
                    // container that getAdContainer returns.
                    RelativeLayout container = getAdContainer(_activity, mMode, mAlign, mX, mY, mWidth, mHeight, mTag);
                    container.addView(view);
                } catch (Exception e) {
                    Log.e(TAG, "TT BannerAd showBannerAd exception => " + e, e);

                    // A placement error is handled like a render failure: the partly built overlay
                    // is cleared and the failure is counted.
                    closeBannerAd();

                    onFail();
                }
            }
        });
    }

    /**
     * Callers should check for 3 before calling showBannerAd and avoid calling loadAd while it
     * returns 2.
     */
    int getAdStatus() {
        return adStatus;
    }

}
