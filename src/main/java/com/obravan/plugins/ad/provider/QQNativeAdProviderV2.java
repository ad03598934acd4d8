/*
 * Loads, filters, renders and places native express ads from the com.qq.e SDK, and tracks them
 * with one integer status that callers poll through getAdStatus. loadAd posts a request on the UI
 * thread. The SDK then calls onADLoaded, which fills adViewList, or onNoAD, which records a
 * failure. showNativeAd takes the first loaded view and renders it, and onRenderSuccess attaches
 * it to a strip placed inside a lazily created overlay. closeNativeAd and the SDK's close and
 * error callbacks tear the view down. onUpdate must be called periodically so that stale loads
 * expire and the error state lifts after a cooldown.
 */
package com.obravan.plugins.ad.provider;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.BaseUtils;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class QQNativeAdProviderV2 implements IQQNativeAdProvider, com.qq.e.ads.nativ.NativeExpressAD.NativeExpressADListener, com.qq.e.ads.nativ.NativeExpressMediaListener
{
    private static final String TAG = "ENJOY_AD";

    private final GameActivity _activity;
    private final String _adId;
    private final int _adWidthDesign;
    private final int _adHeightDesign;
    private final int _minECPM;
    private final NativeExpressAD mNativeAd;
    /**
     * Views that the SDK returned, passed the eCPM filter and are not yet shown; clearAdData
     * replaces the whole list rather than emptying it.
     */
    private List<NativeExpressADView> adViewList = new ArrayList<>();

    /**
     * Set on the UI thread right after loadAD is called; onUpdate compares it with AD_EXPIRE_MS to
     * expire a loaded ad.
     */
    private long adLoadTimestamp = 0;
    /**
     * Time of the latest failure; onUpdate measures the error cooldown from it.
     */
    private long failTimestamp = 0;
    /**
     * Consecutive failures; only a successful onADLoaded or the error reset in onUpdate sets it
     * back to 0.
     */
    private int failCount = 0;
    // 0 error, 1 idle, 2 loading, 3 loaded, 4 showing, 5 closed
    private int adStatus = 1;

    private NativeExpressADView curAdView;
    private RelativeLayout _adLayout = null;

    /**
     * Number of ads asked for in each loadAD request.
     */
    private final static int AD_COUNT = 1;

    /**
     * Placement arguments kept by showNativeAd for onRenderSuccess, which runs later; mMode is
     * only logged.
     */
    private int mMode, mAlign, mX, mY, mWidth, mHeight, mTag;

    QQNativeAdProviderV2(GameActivity activity, String adId, int adWidth, int adHeight, int minECPM, int videoMinDuration, int videoMaxDuration) {
        _activity = activity;
        _adId = adId;
        _adWidthDesign = adWidth;
        _adHeightDesign = adHeight;
        _minECPM = minECPM;

        // Design sizes are scaled by screen height over 750, then turned into dp. For example, a
        // 1500 px tall screen gives scale 2.0, so a 600x200 design becomes 1200x400 px before
        // conversion.
        float scale = BaseUtils.getScreenSize(activity).y / 750f;
        int adWidthDisplay = (int)Math.ceil(_adWidthDesign * scale);
        int adHeightDisplay = (int)Math.ceil(_adHeightDesign * scale);
        int adWidthDP = BaseUtils.pxToDp(activity, adWidthDisplay);
        int adHeightDP = BaseUtils.pxToDp(activity, adHeightDisplay);

        if (App.IS_DEBUG_MODE)
            Log.i(TAG, "QQ NativeAd V2 Size => design : ( " + _adWidthDesign + ", " + _adHeightDesign + " ) display : ( " + adWidthDisplay + ", " + adHeightDisplay + " ) DP : ( " + adWidthDP + ", " + adHeightDP + " )");

        // Only the width is fixed; the height is left to the SDK, so adHeightDP is used only in
        // the log.
        mNativeAd = new NativeExpressAD(activity, new ADSize(adWidthDP, ADSize.AUTO_HEIGHT), adId, this);
        com.qq.e.ads.cfg.VideoOption videoOption = new com.qq.e.ads.cfg.VideoOption.Builder()
                .setAutoPlayPolicy(1)
                .setAutoPlayMuted(true)
                .setDetailPageMuted(false)
                .build();
        mNativeAd.setVideoOption(videoOption);

        // Duration limits apply only when both are non-negative and max is not below min, so
        // passing -1 for either leaves the SDK defaults.
        if (videoMinDuration >= 0 && videoMaxDuration >= 0 && videoMaxDuration >= videoMinDuration) {
            if (App.IS_DEBUG_MODE)
                Log.i(TAG, "\"QQ NativeAd V2 Video Duration => " + videoMinDuration + ", " + videoMaxDuration);
            mNativeAd.setMinVideoDuration(videoMinDuration);
            mNativeAd.setMaxVideoDuration(videoMaxDuration);
        }
    }

    @Override
    public int loadAd() {
        // Returns 2 while a request is already in flight, 0 in the error state and 1 once a new one
        // is posted. The status is set before posting, so a second call is rejected even if the UI
        // thread has not run yet.
        if (adStatus == 2) {
            Log.w(TAG, "QQ NativeAd V2 is in loading.");
            return 2;
        }
        // Status 0 blocks loading until onUpdate resets it.
        if (adStatus == 0) {
            return 0;
        }
        adStatus = 2;
        // Views from an earlier load are dropped before the new request, so only one batch is ever
        // kept.
        clearAdData();
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mNativeAd.loadAD(AD_COUNT);
                    adLoadTimestamp = System.currentTimeMillis();
                } catch (Exception e) {
                    Log.e(TAG, "QQ NativeAd V2 loadAd Error => " + e, e);
                    // A throw from loadAD counts as a failure, which moves the status out of 2 so
                    // that later loads are not blocked.
                    onFail(false);
                }
            }
        });
        return 1;
    }

    @Override
    public void onActivityResume() {

    }

    @Override
    public void onActivityDestroy() {
        // Releases the held views; the overlay layout is not removed here.
        clearAdData();
    }

    @Override
    public void onUpdate() {
        // A loaded ad older than AD_EXPIRE_MS falls back to idle so the caller reloads it; the
        // stale views stay in adViewList until the next loadAd clears them.
        if (adStatus == 3 && System.currentTimeMillis() - adLoadTimestamp > QQAdProvider.AD_EXPIRE_MS) {
            Log.w(TAG, "QQ NativeAd V2 Expired => " + ((System.currentTimeMillis() - adLoadTimestamp)) + " > " + (QQAdProvider.AD_EXPIRE_MS / 1000));
            adStatus = 1;
        }

        // The error state lasts AD_ERROR_RESET_INTERVAL_MS after the last failure, then failures
        // are forgotten and loading is allowed again.
        if (adStatus == 0 && System.currentTimeMillis() - failTimestamp > QQAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
            Log.w(TAG, "QQ NativeAd V2 Error Reset => " + ((System.currentTimeMillis() - failTimestamp) / 1000) + " > " + (QQAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000));
            failCount = 0;
            adStatus = 1;
        }
    }

    private void onFail(boolean isForbideen) {
        onFail(isForbideen, null, null);
    }

    /**
     * Each failure raises failCount and moves the status to 0 or 1. A forbidden error goes
     * straight to 0; otherwise 0 is reached on failure AD_ERROR_MAX + 1 without a success in
     * between. A failure event with the optional SDK code and message is reported to ADManager.
     */
    private void onFail(boolean isForbideen, Integer errorCode, String errorMsg) {
        Log.d(TAG, "QQ NativeAd V2 onFail => " + failCount + " : " + isForbideen + " : " + errorCode + " : " + errorMsg);
        failCount++;
        failTimestamp = System.currentTimeMillis();
        adStatus = ((isForbideen || failCount > QQAdProvider.AD_ERROR_MAX) ? 0 : 1);
        ADManager.getInstance().onAdEvent(5, 1, QQAdProvider.providerId, _adId, Reporter.getAdEventParams(errorCode, errorMsg));
    }

    /**
     * Fields are swapped out before the destroy calls are posted, so code running after this
     * returns sees empty state. The old views are destroyed later on the UI thread, away from the
     * new list.
     */
    private void clearAdData() {
        if (curAdView != null) {
            final NativeExpressADView tmpAdView = curAdView;
            curAdView = null;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tmpAdView.destroy();
                    } catch (Exception e) {
                        Log.e(TAG, "QQ NativeAd V2 clearAdData Exception => " + e, e);
                    }
                }
            });
        }
        if (adViewList.size() > 0) {
            final List<NativeExpressADView> tmpList = adViewList;
            adViewList = new ArrayList<>();
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (NativeExpressADView ad : tmpList) {
                        try {
                            ad.destroy();
                        } catch (Exception e) {
                            Log.e(TAG, "QQ NativeAd V2 clearAdData Exception => " + e, e);
                        }
                    }
                    tmpList.clear();
                }
            });
        }
    }

    /**
     * Returns 0 unless an ad is loaded (status 3), and 1 once rendering is posted. Attaching
     * happens only later, in onRenderSuccess, using the stored placement.
     */
    @Override
    public int showNativeAd(int mode, int align, int x, int y, int width, int height, int tag) {
        Log.i(TAG, "QQ NativeAd V2 showNativeAd.");

        if (adStatus != 3) {
            Log.w(TAG, "QQ NativeAd V2 Not Available.");
            return 0;
        } else if (adViewList.isEmpty()) {
            Log.e(TAG, "QQ NativeAd V2 adList is empty.");
            onFail(false);
            return 0;
        }

        // Status moves to showing before the render completes, so a second call returns 0 instead
        // of taking another view.
        adStatus = 4;

        mMode = mode;
        mAlign = align;
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        mTag = tag;

        curAdView = adViewList.remove(0);

        Log.d(TAG, "QQ NativeAd V2 Width  = " + width);
        Log.d(TAG, "QQ NativeAd V2 Height = " + height);

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    curAdView.setMediaListener(QQNativeAdProviderV2.this);
                    curAdView.render();
                } catch (Exception e) {
                    Log.e(TAG, "QQ NativeAd V2 showNativeAd Error : " + e, e);
                    onFail(false);
                }
            }
        });
        return 1;
    }

    /**
     * Called by the SDK after render(); the view is attached inside the overlay strip built by
     * getAdContainer.
     */
    @Override
    public void onRenderSuccess(final NativeExpressADView adView) {

        Log.d(TAG, "QQ NativeAd V2 onRenderSuccess.");

        if (App.IS_DEBUG_MODE)
            Log.d(TAG, "QQ NativeAd V2 show => " + _adId + " : " + mMode + ", " + mAlign + ", " + mX + ", " + mY + ", " + mWidth + ", " + mHeight);

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An ad closed before its render came back stays closed.
                if (adStatus == 5) {
                    return;
                }
                try {
                    getAdContainer(_activity, mAlign, mX, mY, mWidth, mHeight, mTag)
                            .addView(adView);
                } catch (Exception e) {
                    Log.e(TAG, "QQ NativeAd V2 show exception => " + e, e);
                    // If attaching fails, the ad is closed and the failure recorded, which leaves
                    // status 1 or 0 instead of 4.
                    closeNativeAd();
                    onFail(false);
                }
            }
        });
    }

    /**
     * Drops any queued views as well as the current one, so the next show needs a fresh load; the
     * error is also logged to ADManager.
     */
    @Override
    public void onRenderFail(NativeExpressADView nativeExpressADView) {
        Log.e(TAG, "QQ NativeAd V2 onRenderFail.");
        clearAdData();
        closeNativeAd();
        onFail(false);
        ADManager.getInstance().logAdError(5, QQAdProvider.providerId, _adId, 3, 101, null);
    }

    /**
     * The close event is reported only when the overlay was visible before clearing, so repeated
     * closes, or a close before anything was shown, report nothing. It always returns 1.
     */
    @Override
    public int closeNativeAd() {
        Log.d(TAG, "QQ NativeAd V2 closeNativeAd.");
        if (clearAdLayout(true))
            ADManager.getInstance().onAdEvent(5, 5, QQAdProvider.providerId, _adId, null);
        if (curAdView != null) {
            final NativeExpressADView tmpAdView = curAdView;
            curAdView = null;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tmpAdView.destroy();
                    } catch (Exception e) {
                        Log.e(TAG, "QQ NativeAd V2 clearAdData Exception => " + e, e);
                    }
                }
            });
        }
        // Only a shown ad becomes 5; a load started while it showed keeps its own status.
        if (adStatus == 4) {
            adStatus = 5;
        }
        return 1;
    }

    /**
     * Builds one transparent strip of width by height inside the overlay, anchored to the
     * overlay's bottom and positioned by left and bottom margins. align chooses which point of the
     * strip lands at (x, y), measured from the left and bottom. For example, align 1 with x=400,
     * y=300, w=200, h=100 gives margins 300 and 250, centering the strip on that point. Values 0,
     * 7 and any outside 0..9 keep (x, y) as the bottom-left corner.
     */
    private RelativeLayout getAdContainer(GameActivity activity, int align, int x, int y, int width, int height, int tag) {
        // Runs synchronously, since this is reached from the UI-thread runnable in
        // onRenderSuccess; clearing the views and then showing must happen in this order.
        clearAdLayout(false);
        RelativeLayout adLayout = getAdLayout(activity);
        adLayout.removeAllViews();
        // The tag stored here is what isAdVisible checks later.
        adLayout.setTag(tag);
        RelativeLayout adStrip = new RelativeLayout(activity);
        adStrip.setBackgroundColor(0);
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(width, height);
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int marginLeft = x;
        int marginBottom = y;

        switch (align) {
            case 0:
                break;
            case 1:
                marginLeft -= width / 2;
                marginBottom -= (height / 2);
                break;
            case 2:
                // Subtracting the full height makes (x, y) the top edge, so align 2 anchors the
                // top-left corner.
                marginBottom -= height;
                break;
            case 3:
                marginLeft -= width / 2;
                marginBottom -= height;
                break;
            case 4:
                marginLeft -= width;
                marginBottom -= height;
                break;
            case 5:
                marginBottom -= height / 2;
                break;
            case 6:
                marginLeft -= width;
                marginBottom -= height / 2;
                break;
            case 7:
                break;
            case 8:
                marginLeft -= width;
                break;
            case 9:
                marginLeft -= width / 2;
                break;
        }

        layoutParam.setMargins(marginLeft, 0, 0, marginBottom);
        adStrip.setLayoutParams(layoutParam);
        adLayout.addView(adStrip);
        adLayout.setVisibility(View.VISIBLE);
        return adStrip;
    }

    /**
     * Creates the full-screen overlay once, hidden and transparent, and adds it to the activity's
     * frame layout; later calls reuse it.
     */
    private RelativeLayout getAdLayout(GameActivity activity) {
        if (_adLayout == null) {
            _adLayout = new RelativeLayout(activity);
            _adLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            _adLayout.setBackgroundColor(0);
            _adLayout.setVisibility(RelativeLayout.GONE);
            activity.getFrameLayout().addView(_adLayout);
        }
        return _adLayout;
    }

    @Override
    public boolean isAdVisible(int tag) {
        if (_adLayout == null || _adLayout.getVisibility() != View.VISIBLE || _adLayout.getChildCount() <= 0)
            return false;
        if (tag > 0 && _adLayout.getTag() != null) {
            try {
                Integer adTag = (Integer)_adLayout.getTag();
                if (adTag != tag)
                    return false;
            } catch (Exception e) {
                Log.e(TAG, "QQ NativeAd V2 isAdVisible Error => " + e, e);
            }
        }
        return true;
    }

    /**
     * With true, the clearing is posted through runOnUiThread; with false, it runs at once on the
     * calling thread. The return value is the visibility read before clearing.
     */
    private boolean clearAdLayout(boolean inUiThread) {
        if (_adLayout == null)
            return false;
        boolean visible = _adLayout.getVisibility() == View.VISIBLE;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    _adLayout.removeAllViews();
                    _adLayout.setTag(null);
                    _adLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e(TAG, "QQ NativeAd V2 clearAdLayout => " + e, e);
                }
            }
        };
        if (inUiThread) {
            _activity.runOnUiThread(runnable);
        } else {
            runnable.run();
        }
        return visible;
    }

    @Override
    public String getNativeAdSize() {
        return _adWidthDesign + "," + _adHeightDesign;
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> adList) {
        // Any views from an earlier batch are released first, so adViewList holds only this
        // callback's ads.
        clearAdData();
        int adCount = adList != null ? adList.size() : 0;
        Log.d(TAG, "QQ NativeAd V2 onADLoaded => " + adCount);
        if (adCount <= 0) {
            Log.w(TAG, "QQ NativeAd V2 No Available Ad.");
            onFail(false);
            return;
        }
        for (NativeExpressADView ad : adList) {
            if (App.IS_DEBUG_MODE)
                Log.d(TAG, "QQ NativeAd V2 onADLoaded NativeAd Data => " + ad.getECPMLevel());
            boolean abandoned = false;
            int ecpm = -1;

            // The eCPM filter applies only when _minECPM is 0 or more. With min 50, level "30" is
            // destroyed, while "80", a negative level or an unparsable one such as an empty string
            // is kept.
            if (_minECPM >= 0)  {
                try {
                    ecpm = Integer.parseInt(ad.getECPMLevel());
                    if (ecpm >= 0 && ecpm < _minECPM)
                        abandoned = true;
                } catch (Exception e) {
                    Log.e(TAG, "QQ NativeAd V2 Invalid ECPM => " + ad.getECPMLevel());
                }
            }
            if (abandoned) {
                if (App.IS_DEBUG_MODE)
                    Log.d(TAG, "QQ NativeAd V2 onADLoaded NativeAd Data Abandoned => " + ad.getECPMLevel());
                try {
                    ad.destroy();
                } catch (Exception e) {
                    Log.e(TAG, "QQ NativeAd V2 Destroy Ad exception => " + e, e);
                }
            } else {
                // Kept views start loading their video now, so a later show does not wait for it.
                ad.preloadVideo();
                adViewList.add(ad);
            }
        }

        // All ads being filtered out counts as a failed load.
        if (adViewList.size() <= 0) {
            Log.w(TAG, "QQ NativeAd V2 No Available Ad.");
            onFail(false);
            return;
        }

        // A usable load clears the failure streak and marks the ad ready for showNativeAd.
        failCount = 0;
        adStatus = 3;

        Log.d(TAG, "QQ NativeAd V2 Load Success.");
        ADManager.getInstance().onAdEvent(5, 2, QQAdProvider.providerId, _adId, null);
    }

    @Override
    public void onNoAD(AdError adError) {
        Integer errorCode = null;
        String errorMsg = null;
        if (adError != null) {
            errorCode = adError.getErrorCode();
            errorMsg = adError.getErrorMsg();
        }
        Log.e(TAG, "QQ NativeAd V2 onNoAD => " + _adId + " [ " + failCount + " ] " + errorCode + " : " + errorMsg);
        clearAdData();
        // A forbidden error, as judged by QQAdProvider.isForbiddenError, moves straight to the
        // error state whatever failCount is.
        onFail(QQAdProvider.isForbiddenError(adError), errorCode, errorMsg);
    }

    @Override
    public void onADExposure(NativeExpressADView nativeExpressADView) {
        Log.d(TAG, "QQ NativeAd V2 onADExposure.");
        ADManager.getInstance().onAdEvent(5, 3, QQAdProvider.providerId, _adId, null);
    }

    @Override
    public void onADClicked(NativeExpressADView nativeExpressADView) {
        Log.d(TAG, "QQ NativeAd V2 onADClicked.");
        ADManager.getInstance().onAdEvent(5, 4, QQAdProvider.providerId, _adId, null);
    }

    @Override
    public void onADClosed(NativeExpressADView nativeExpressADView) {
        // A close from the SDK goes through the same teardown and close event as a close from the
        // game.
        closeNativeAd();
    }

    @Override
    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
        Log.d(TAG, "QQ NativeAd V2 onADLeftApplication.");
    }

    @Override
    public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
        Log.d(TAG, "QQ NativeAd V2 onADOpenOverlay.");
    }

    @Override
    public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
        Log.d(TAG, "QQ NativeAd V2 onADCloseOverlay.");
    }

    @Override
    public void onVideoInit(NativeExpressADView nativeExpressADView) {
        Log.d(TAG, "QQ NativeAd V2 onVideoInit");
    }

    @Override
    public void onVideoLoading(NativeExpressADView nativeExpressADView) {
        Log.d(TAG, "QQ NativeAd V2 onVideoLoading");
    }

    @Override
    public void onVideoCached(NativeExpressADView nativeExpressADView) {
        Log.d(TAG, "QQ NativeAd V2 onVideoCached");
    }

    @Override
    public void onVideoReady(NativeExpressADView nativeExpressADView, long videoDuration) {
        Log.d(TAG, "QQ NativeAd V2 onVideoReady, videoDuration = " + videoDuration);
    }

    @Override
    public void onVideoStart(NativeExpressADView nativeExpressADView) {
        Log.d(TAG, "QQ NativeAd V2 onVideoStart");
    }

    @Override
    public void onVideoPause(NativeExpressADView nativeExpressADView) {
        Log.d(TAG, "QQ NativeAd V2 onVideoPause");
    }

    @Override
    public void onVideoComplete(NativeExpressADView nativeExpressADView) {
        Log.d(TAG, "QQ NativeAd V2 onVideoComplete");
    }

    @Override
    public void onVideoError(NativeExpressADView nativeExpressADView, AdError adError) {
        Integer errorCode = null;
        String errorMsg = null;
        if (adError != null) {
            errorCode = adError.getErrorCode();
            errorMsg = adError.getErrorMsg();
        }
        Log.e(TAG, "QQ NativeAd V2 onVideoError => " + errorCode + " : " + errorMsg);
        // A video error removes the ad and counts as a failure, so the status ends at 1 or 0
        // rather than 5.
        closeNativeAd();
        onFail(false, errorCode, errorMsg);
    }

    @Override
    public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {
        Log.d(TAG, "QQ NativeAd V2 onVideoPageOpen");
    }

    @Override
    public void onVideoPageClose(NativeExpressADView nativeExpressADView) {
        Log.d(TAG, "QQ NativeAd V2 onVideoPageClose");
    }

    /**
     * Returns the raw status code, which callers read to decide whether to load or show.
     */
    @Override
    public int getAdStatus() {
        return adStatus;
    }
}
