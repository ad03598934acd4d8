/*
 * Loads, shows and removes one native express ad from the TT ad SDK over the game activity, and
 * tracks its progress in the small status machine adStatus. loadAd marks the ad as loading and
 * asks the SDK on the UI thread; onNativeExpressAdLoad then makes it ready, while onError or an
 * empty result goes through onFail to invalid or error. showNativeAd needs the ready status,
 * stores the placement and starts render, and onRenderSuccess builds an overlay from that
 * placement and adds the rendered view. onUpdate must be called repeatedly for ready ads to expire
 * and for the error status to lift. Loads, failures, shows, clicks, closes and video completion
 * are each reported to ADManager.
 */
package com.obravan.plugins.ad.provider;

import android.util.Log;
import android.view.LayoutInflater;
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
 * The object is both the load listener passed to the SDK and the interaction listener of the ad it
 * holds, so SDK callbacks arrive in the methods below.
 */
public class TTNativeAdProvider implements TTAdNative.NativeExpressAdListener, TTNativeExpressAd.ExpressAdInteractionListener {

    private static final String TAG = "ENJOY_AD";

    private final GameActivity _activity;
    private final String _adId;

    /** Ad Size */
    private final int _adWidthDesign;
    private final int _adHeightDesign;
    /**
     * Screen height in pixels divided by 750; every design unit, including the sizes of the flag,
     * hint and close images, is multiplied by it.
     */
    private final float _scale;
    private final int _adWidth;
    private final int _adHeight;
    private final int _adWidthDP;
    private final int _adHeightDP;

    /**
     * Set when a load request is issued, not when it completes; onUpdate measures expiry from
     * here.
     */
    private long adLoadTimestamp = 0;
    private long failTimestamp = 0;
    /**
     * Consecutive failures; reset by a successful load or by the error reset in onUpdate.
     */
    private int failCount = 0;
    /** 1:invalid 2:loading 3:ready 4:opening 5:closing 0:error */
    private int adStatus = 1;

    /** Native */
    private TTAdNative mAdNative;
    /**
     * The ad currently held, or null; replaced by onNativeExpressAdLoad and released by destroyAd.
     */
    private TTNativeExpressAd mTTAd;
    /**
     * A single full-screen overlay, created on first show and reused for every later show.
     */
    private RelativeLayout _adLayout = null;
    /**
     * Placement saved by showNativeAd and read later in onRenderSuccess, because render reports
     * back asynchronously.
     */
    private int mMode, mAlign, mX, mY, mWidth, mHeight, mTag;

    /**
     * Example: on a 1080 px tall screen the scale is 1.44, so a 600x100 design becomes 864x144 px.
     */
    TTNativeAdProvider(GameActivity activity, String adId, int adWidth, int adHeight) {
        this._activity = activity;
        this._adId = adId;
        _adWidthDesign = adWidth;
        _adHeightDesign = adHeight;

        // Design sizes are based on a screen height of 750
        _scale = BaseUtils.getScreenSize(activity).y / 750.0f;
        // ceil rounds up, so a fractional result such as 100 * 1.45 = 145.0001 becomes 146 rather
        // than being cut to 145.
        _adWidth = (int) Math.ceil(_adWidthDesign * _scale);
        _adHeight = (int) Math.ceil(_adHeightDesign * _scale);
        // The SDK's express view size takes dp, while the image size below takes the raw design
        // values.
        _adWidthDP = BaseUtils.pxToDp(activity, _adWidth);
        _adHeightDP = BaseUtils.pxToDp(activity, _adHeight);
    }

    // load
    int loadAd() {
        // Returns 2 so a caller can tell that a load is already running from one that has just
        // started.
        if (adStatus == 2) {
            Log.w(TAG, "TT NativeAd is in Loading");
            return 2;
        }
        // Status 0 blocks loading until onUpdate resets it.
        if (adStatus == 0) {
            return 0;
        }
        // The status is set before the UI thread runs, so a second call made meanwhile hits the
        // check above.
        adStatus = 2;
        // Any previously held ad, even one in the opening status, is released before a new one is
        // requested.
        this.destroyAd();
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "TT NativeAd Loading Ad => " + _adId);
                if (App.IS_DEBUG_MODE) {
                    Log.i(TAG, "TT NativeAd Size => design : ( " + _adWidthDesign + ", " + _adHeightDesign + " ) display : ( " + _adWidth + ", " + _adHeight + " ) DP : ( " + _adWidthDP + ", " + _adHeightDP + " )");
                }
                try {
                    AdSlot adSlot = new AdSlot.Builder()
                            .setCodeId(_adId)
                            .setAdCount(1)
                            .setExpressViewAcceptedSize(_adWidthDP, _adHeightDP)
                            .setImageAcceptedSize(_adWidthDesign, _adHeightDesign)
                            .setAdLoadType(TTAdLoadType.PRELOAD)
                            .build();
                    // The native loader is created once and reused by later loads.
                    if (mAdNative == null) {
                        mAdNative = TTAdSdk.getAdManager().createAdNative(_activity);
                    }
                    mAdNative.loadNativeExpressAd(adSlot, TTNativeAdProvider.this);
                    // The timestamp is set only when the request call did not throw; on a throw,
                    // onFail runs instead.
                    adLoadTimestamp = System.currentTimeMillis();
                } catch (Exception e) {
                    Log.e(TAG, "TT NativeAd loadNativeExpressAd Error => " + e, e);
                    onFail();
                }
            }
        });
        // 1 means a request was posted; the outcome arrives later through the listener methods.
        return 1;
    }

    /**
     * Both checks work only on elapsed wall-clock time, so nothing changes unless this is called.
     */
    void onUpdate() {
        if (adStatus == 3) {
            // Expiry resets only the status; the held ad stays in mTTAd until the next load or
            // success releases it.
            if (System.currentTimeMillis() - adLoadTimestamp > TTAdProvider.AD_EXPIRE_MS) {
                Log.w(TAG, "TT NativeAd Expired => " + (System.currentTimeMillis() - adLoadTimestamp) + " > " + (TTAdProvider.AD_EXPIRE_MS / 1000));
                adStatus = 1;
            }
        }
        if (adStatus == 0) {
            // After the reset interval the failure count starts over, so loadAd is accepted again.
            if (System.currentTimeMillis() - failTimestamp > TTAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
                Log.w(TAG, "TT NativeAd Error Reset => " + ((System.currentTimeMillis() - failTimestamp) / 1000) + " > " + (TTAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000));
                failCount = 0;
                adStatus = 1;
            }
        }
    }

    private void onFail() {
        onFail(null, null);
    }

    /**
     * The status becomes error only once failCount exceeds AD_ERROR_MAX; if that were 3, failures
     * one to three leave status 1 and the fourth sets 0.
     */
    private void onFail(final Integer errorCode, final String errorMessage) {
        Log.e(TAG, "TT NativeAd onFail => " + failCount);
        failCount++;
        failTimestamp = System.currentTimeMillis();
        adStatus = failCount > TTAdProvider.AD_ERROR_MAX ? 0 : 1;
        // The optional code and message are passed on to the report parameters and are null when
        // onFail is called without arguments.
        ADManager.getInstance().onAdEvent(5, 1, TTAdProvider.providerId, _adId, Reporter.getAdEventParams(null, errorCode, errorMessage));
    }

    private void destroyAd() {
        // The old ad is kept in a local so the posted task destroys that instance, not whatever
        // mTTAd holds when the task runs.
        final TTNativeExpressAd oldAd = mTTAd;
        if (oldAd == null) {
            return;
        }
        // The field is cleared at once, on the calling thread, so a load that finishes afterwards
        // can set a new ad without it being destroyed.
        mTTAd = null;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    oldAd.destroy();
                } catch (Exception e) {
                    Log.e(TAG, "TT NativeAd destroy error => " + e, e);
                }
            }
        });
    }

    /**
     * Returns 0 unless the status is ready, and 1 once render has been posted; the visible result
     * comes later from onRenderSuccess or onRenderFail.
     */
    int showNativeAd(int mode, int align, int x, int y, int width, int height, int tag) {
        if (adStatus != 3) {
            Log.w(TAG, "TT NativeAd is not ready.");
            return 0;
        }
        // The status is moved to opening first, so a repeated call is rejected while render is
        // still pending.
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
                Log.d(TAG, "TT NativeAd render.");
                try {
                    // render reports back through onRenderSuccess or onRenderFail on this object.
                    mTTAd.render();
                } catch (Exception e) {
                    Log.e(TAG, "TT NativeAd render Error => " + e, e);
                    onFail();
                }
            }
        });
        return 1;
    }

    /**
     * A shown ad gets status 5, which showNativeAd rejects and onUpdate never clears, and a load
     * started while it showed keeps its own status. A new loadAd is needed before the next show.
     * The close event is reported only if the layout was visible.
     */
    int closeNativeAd() {
        Log.d(TAG,"TT NativeAd closeNativeAd.");
        // The clearing is posted to the UI thread, but the returned flag reflects visibility at
        // the time of the call.
        if (clearAdLayout(true)) {
            ADManager.getInstance().onAdEvent(5, 5, TTAdProvider.providerId, _adId, null);
        }
        // Only an ad in the opening status moves to closed; other statuses, such as a load in
        // progress, are left alone.
        if (adStatus == 4) {
            adStatus = 5;
        }
        return 1;
    }

    /**
     * Builds the overlay on the calling thread, so it must run on the UI thread, as it does from
     * onRenderSuccess; it returns the inner layout that receives the rendered view.
     */
    private RelativeLayout getAdContainer(int mode, int align, int x, int y, int width, int height, int tag) {
        // Clears without posting because this already runs on the UI thread and the new children
        // are added right after.
        this.clearAdLayout(false);
        RelativeLayout adLayout = getAdLayout(_activity);
        adLayout.removeAllViews();
        adLayout.setTag(tag);

        LayoutInflater inflater = _activity.getLayoutInflater();
        RelativeLayout nativeLayout = (RelativeLayout) inflater.inflate(R.layout.enjoy_tt_native_ad_layout, adLayout, false);
        nativeLayout.setBackgroundColor(0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        // With bottom alignment the bottom margin set below is y, so y counts upward from the
        // bottom edge of the screen and x rightward from the left.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // Shift the anchor point so that the ad is placed according to the alignment
        switch (align) {
            // Moves (x, y) from the ad's bottom-left corner to the anchor given by align; example
            // for case 1 with x=500, y=300, w=200, h=100: left 400, bottom 250, so the ad is
            // centred on the point.
            case 1:
                x -= (width / 2);
                y -= (height / 2);
                break;
            // Cases that subtract height put the ad's top edge at y; cases without a y change, and
            // the default, keep its bottom edge at y.
            case 2:
                y -= height;
                break;
            case 3:
                x -= (width / 2);
                y -= height;
                break;
            case 4:
                x -= width;
                y -= height;
                break;
            case 5:
                y -= (height / 2);
                break;
            case 6:
                x -= width;
                y -= (height / 2);
                break;
            case 8:
                x -= width;
                break;
            case 9:
                x -= (width / 2);
                break;
            default:
                break;
        }
        // Only left and bottom margins are set, which places the ad's bottom-left corner at the
        // adjusted point.
        params.setMargins(x, 0, 0, y);
        nativeLayout.setLayoutParams(params);

        adLayout.addView(nativeLayout);

        float scale = _scale;
        ImageView flagView = new ImageView(_activity);
        flagView.setImageResource(R.drawable.enjoy_tt_ad_flag);
        RelativeLayout.LayoutParams flagParams = new RelativeLayout.LayoutParams(
                (int) (70 * scale),
                (int) (25 * scale)
        );
        flagParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Same margins as the ad, so the flag sits on the ad's bottom-left corner.
        flagParams.setMargins(x, 0, 0, y);
        flagView.setLayoutParams(flagParams);
        flagView.setScaleType(ImageView.ScaleType.FIT_XY);
        adLayout.addView(flagView);

        // Mode 1 adds the click hint, 2 the close button and 3 both; any other value adds neither.
        if ((mode == 1) || (mode == 3)) {
            ImageView clickHintView = new ImageView(_activity);
            clickHintView.setImageResource(R.drawable.enjoy_tt_click_hint);
            RelativeLayout.LayoutParams clickHintParams = new RelativeLayout.LayoutParams(
                    (int) (120 * scale),
                    (int) (60 * scale)
            );
            clickHintParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The hint ends 15 scaled units inside the ad's right edge (135 minus the 120 width)
            // and sits 20 scaled units above its bottom.
            clickHintParams.setMargins(x + width - (int) (135 * scale), 0, 0, y + (int) (20 * scale));
            clickHintView.setLayoutParams(clickHintParams);
            clickHintView.setScaleType(ImageView.ScaleType.FIT_XY);
            adLayout.addView(clickHintView);
        }

        if ((mode == 2) || (mode == 3)) {
            ImageView closeButtonView = new ImageView(_activity);
            closeButtonView.setImageResource(R.drawable.enjoy_tt_button_close);
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                    (int) (48 * scale),
                    (int) (48 * scale)
            );
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The left margin x+width-48s and bottom margin y+height-48s make the button flush
            // with the ad's top-right corner.
            closeParams.setMargins(x + width - (int) (48 * scale), 0, 0, y + height - (int) (48 * scale));
            closeButtonView.setLayoutParams(closeParams);
            closeButtonView.setScaleType(ImageView.ScaleType.FIT_XY);
            closeButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeNativeAd();
                }
            });
            adLayout.addView(closeButtonView);
        }

        adLayout.setVisibility(View.VISIBLE);
        // The inner layout is returned, not the overlay, so the rendered view lands inside the ad
        // area.
        return nativeLayout;
    }

    /**
     * The overlay is transparent, full screen and starts hidden, and it is added to the activity's
     * frame layout only once.
     */
    private RelativeLayout getAdLayout(GameActivity activity) {
        if (_adLayout == null) {
            _adLayout = new RelativeLayout(activity);
            _adLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            ));
            _adLayout.setBackgroundColor(0);
            _adLayout.setVisibility(View.GONE);
            activity.getFrameLayout().addView(_adLayout);
        }
        return _adLayout;
    }

    /**
     * A tag of 0 or less matches any shown ad, and so does an overlay with no tag.
     */
    boolean isAdVisible(int tag) {
        if ((_adLayout == null) || (_adLayout.getVisibility() != View.VISIBLE) || (_adLayout.getChildCount() <= 0)) {
            return false;
        }
        if ((tag > 0) && (_adLayout.getTag() != null)) {
            try {
                int shownTag = (Integer) _adLayout.getTag();
                if (shownTag != tag) {
                    return false;
                }
            } catch (Exception e) {
                // If the stored tag is not an Integer the error is logged and the ad still counts
                // as visible.
                Log.e(TAG, "TT NativeAd isAdVisible Error => " + e, e);
            }
        }
        return true;
    }

    private boolean clearAdLayout(boolean useUIThread) {
        if (_adLayout == null) {
            return false;
        }
        // Visibility is read before clearing, so the result says whether an ad was showing when
        // the call was made.
        final boolean hasAd = (_adLayout.getVisibility() == View.VISIBLE);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    _adLayout.removeAllViews();
                    _adLayout.setTag(null);
                    _adLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e(TAG, "TT NativeAd clearAdLayout Error => " + e, e);
                }
            }
        };
        // True posts the clearing to the UI thread for callers on other threads; false runs it at
        // once and needs the UI thread.
        if (useUIThread) {
            _activity.runOnUiThread(run);
        } else {
            run.run();
        }
        return hasAd;
    }

    // ##################### Property #####################

    int getAdStatus() {
        return adStatus;
    }

    /**
     * Returns the design size, not the pixel size, as "width,height", for example "600,100".
     */
    String getNativeAdSize() {
        return _adWidthDesign + "," + _adHeightDesign;
    }

    // ##################### TTAdNative.NativeExpressAdListener / TTNativeExpressAd.ExpressAdInteractionListener #####################

    @Override
    public void onError(int code, String message) {
        // Load errors also hide any overlay still on screen before counting the failure.
        Log.d(TAG,"TT NativeAd onError => " + code + " : " + message);
        clearAdLayout(true);
        onFail(code, message);
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
        Log.d(TAG,"TT NativeAd onNativeExpressAdLoad");
        // A null or empty result counts as a failure, just like an SDK error.
        if ((ads == null) || (ads.size() < 1)) {
            Log.w(TAG, "TT NativeAd No Ad");
            onFail();
            return;
        }

        // A successful load clears the failure streak, so the error status needs a fresh run of
        // failures.
        failCount = 0;
        destroyAd();
        // Only the first ad is used; the slot asks for one ad.
        mTTAd = ads.get(0);
        mTTAd.setExpressInteractionListener(this);
        mTTAd.setVideoAdListener(new TTNativeExpressAd.ExpressVideoAdListener() {
            @Override
            public void onVideoLoad() {
                Log.d(TAG,"TT NativeAd onVideoLoad");
            }

            @Override
            public void onVideoError(int code, int extra) {
                Log.e(TAG,"TT NativeAd onVideoError => " + code + " : " + extra);
                ADManager.getInstance().logAdError(5, TTAdProvider.providerId, _adId, 3, code, String.valueOf(extra));
            }

            @Override
            public void onVideoAdStartPlay() {
                Log.d(TAG,"TT NativeAd onVideoAdStartPlay");
            }

            @Override
            public void onVideoAdPaused() {
                Log.d(TAG,"TT NativeAd onVideoAdPaused");
            }

            @Override
            public void onVideoAdContinuePlay() {
                Log.d(TAG,"TT NativeAd onVideoAdContinuePlay");
            }

            @Override
            public void onProgressUpdate(long current, long duration) {
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG,"TT NativeAd onProgressUpdate => " + current + " / " + duration);
                }
            }

            @Override
            public void onVideoAdComplete() {
                Log.d(TAG,"TT NativeAd onVideoAdComplete");
                ADManager.getInstance().onAdEvent(5, 7, TTAdProvider.providerId, _adId, null);
            }

            @Override
            public void onClickRetry() {
                Log.d(TAG,"TT NativeAd onClickRetry");
            }
        });

        // The status becomes ready only after both listeners are attached, and the load is then
        // reported.
        adStatus = 3;
        ADManager.getInstance().onAdEvent(5, 2, TTAdProvider.providerId, _adId, null);
    }

    @Override
    public void onAdShow(View view, int type) {
        Log.d(TAG,"TT NativeAd onAdShow => " + type);
        ADManager.getInstance().onAdEvent(5, 3, TTAdProvider.providerId, _adId, null);
    }

    @Override
    public void onAdClicked(View view, int type) {
        Log.d(TAG,"TT NativeAd onAdClicked => " + type);
        ADManager.getInstance().onAdEvent(5, 4, TTAdProvider.providerId, _adId, null);
    }

    @Override
    public void onRenderFail(View view, String message, int code) {
        Log.e(TAG,"TT NativeAd onRenderFail => " + code + " : " + message);
        // Closing first hides the overlay; onFail then sets status 1 or 0, overriding the closed
        // status that closeNativeAd may have set.
        closeNativeAd();
        onFail(code, message);
    }

    @Override
    public void onRenderSuccess(final View view, float width, float height) {
        Log.d(TAG,"TT NativeAd onRenderSuccess => " + width + " : " + height);
        // Views may only be changed on the UI thread, so building the overlay is posted there.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An ad closed before its render came back stays closed.
                if (adStatus == 5) {
                    return;
                }
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "TT NativeAd show => " + _adId + " : " + mMode + ", " + mAlign + ", " + mX + ", " + mY + ", " + mWidth + ", " + mHeight);
                }
                try {
                    // Uses the placement saved by the last showNativeAd; if building or adding the
                    // view throws, the ad is closed and counted as a failure.
                    RelativeLayout adContainer = getAdContainer(mMode, mAlign, mX, mY, mWidth, mHeight, mTag);
                    adContainer.addView(view);
                } catch (Exception e) {
                    Log.e(TAG, "TT NativeAd show exception => " + e, e);
                    closeNativeAd();
                    onFail();
                }
            }
        });
    }

}
