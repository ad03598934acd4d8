/*
 * Runs one native ad slot through a status cycle kept in adStatus. loadAd requests a single ad on
 * the UI thread, and the SDK answers through onNativeAdLoad (status 3) or onError (failure).
 * showNativeAd then renders the held ad into a lazily created full-screen overlay on the game's
 * frame layout, and closeNativeAd clears it again. onUpdate moves a loaded ad back to ready once
 * it expires, and it lifts the disabled state after the reset interval. Every outcome (fail, load,
 * show, click, close) is sent to ADManager.onAdEvent with its own event number. On-screen sizes
 * are given in design units and scaled by screen height over 750.
 */
package com.obravan.plugins.ad.provider;

import android.content.DialogInterface;
import android.graphics.Color;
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

/**
 * The same instance serves as both load listener and interaction listener, so load results and
 * show/click callbacks all update this one object.
 */
public class KSNativeAdProvider implements KsLoadManager.NativeAdListener, KsNativeAd.AdInteractionListener {
    private static final String TAG = "ENJOY_AD";

    private final GameActivity _activity;

    private final long _adId;
    private final int _adWidthDesign;
    private final int _adHeightDesign;
    /**
     * Pixels per design unit, taken as screen height divided by 750. For example, a screen 1500 px
     * tall gives 2.0, so the 48-unit close button becomes 96 px.
     */
    private final float _scale;
    /**
     * Written on the UI thread once the request is issued, so expiry in onUpdate counts from the
     * request and not from when the result arrives.
     */
    private long adLoadTimestamp = 0;
    private long failTimestamp = 0;
    /**
     * Counts failures since the last successful load or error reset, and is compared against
     * KSAdProvider.AD_ERROR_MAX in onFail.
     */
    private int failCount = 0;
    private int adStatus = 1; // 0 => Disabled, 1 => Ready, 2 => Loading, 3 => Loaded, 4 => Opening, 5 => Closed

    /**
     * The one ad this slot holds. It is dropped when a new load starts and replaced by the first
     * ad of each result.
     */
    private KsNativeAd mKsNativeAd;
    /**
     * The overlay is created on first show and reused afterwards, and it is hidden (GONE) whenever
     * no ad is displayed.
     */
    private RelativeLayout _adLayout = null;

    KSNativeAdProvider(GameActivity activity, long adId, int widthDesign, int heightDesign) {
        _activity = activity;
        _adId = adId;
        _adWidthDesign = widthDesign;
        _adHeightDesign = heightDesign;
        _scale = BaseUtils.getScreenSize(activity).y / 750f;
    }

    /**
     * Returns 2 without reloading while a load is in flight, 0 in the error state, else 1. The
     * request itself runs later on the UI thread and reports back through onNativeAdLoad or
     * onError.
     */
    int loadAd() {
        if (adStatus == 2) {
            Log.w(TAG, "KS NativeAd is in Loading");
            return 2;
        }
        // Status 0 blocks loading until onUpdate resets it.
        if (adStatus == 0) {
            return 0;
        }

        // load native ad
        adStatus = 2;
        mKsNativeAd = null;

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "KS NativeAd Loading Ad => " + _adId);
                try {
                    // adNum(1) asks for a single ad, and onNativeAdLoad only ever reads the first
                    // element of the result.
                    KsScene scene = new KsScene.Builder(_adId).adNum(1).build();
                    KsAdSDK.getLoadManager().loadNativeAd(scene, KSNativeAdProvider.this);

                    adLoadTimestamp = System.currentTimeMillis();
                } catch (Exception e) {
                    Log.e(TAG, "KS NativeAd loadNativeExpressAd Error => " + e, e);
                    // If building or issuing the request throws, the slot goes through onFail,
                    // which leaves the status at 1 or 0 instead of stuck at 2.
                    onFail();
                }
            }
        });

        return 1;
    }

    /**
     * Only acts on status 3 or 0, so it has no effect during loading or showing.
     */
    void onUpdate() {
        // check if the ad is expired
        if (adStatus == 3 && (System.currentTimeMillis() - adLoadTimestamp) > KSAdProvider.AD_EXPIRE_MS) {
            Log.w(TAG, String.format("KS NativeAd Expired => %s > %s",
                    (System.currentTimeMillis() - adLoadTimestamp),
                    KSAdProvider.AD_EXPIRE_MS / 1000));
            // Once expired, the slot is ready again, and because showNativeAd requires status 3
            // the stale ad can no longer be shown.
            adStatus = 1;
        }
        if (adStatus == 0 && (System.currentTimeMillis() - failTimestamp) > KSAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
            Log.w(TAG, String.format("KS NativeAd Error Reset => %s > %s",
                    (System.currentTimeMillis() - failTimestamp) / 1000,
                    KSAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000));
            // Clearing the count means the slot again tolerates AD_ERROR_MAX failures before it is
            // disabled again.
            failCount = 0;
            adStatus = 1;
        }
    }

    private void onFail() {
        onFail(null, null);
    }

    /**
     * Each call raises failCount and records failTimestamp, which is where onUpdate's reset
     * interval starts counting.
     */
    private void onFail(Integer code, String message) {
        Log.d(TAG, String.format("KS NativeAd onFail => %s : %s : %s", failCount, code, message));
        failCount++;
        failTimestamp = System.currentTimeMillis();
        // The slot is disabled only once the count exceeds the limit. With a limit of 3, the first
        // three failures return it to 1 and the fourth sets it to 0.
        adStatus = failCount > KSAdProvider.AD_ERROR_MAX ? 0 : 1;

        // Event 1 reports a failure; the optional code and message go into the report parameters.
        ADManager.getInstance().onAdEvent(5, 1, KSAdProvider.providerId, String.valueOf(_adId), Reporter.getAdEventParams(code, message));
    }

    /**
     * Returns 0 unless an ad is loaded. A return of 1 only means the render was scheduled; a
     * failed render is reported later through onFail.
     */
    int showNativeAd(int mode, int anchor, int offsetX, int offsetY, int width, int height, int tag) {
        if (adStatus != 3) {
            Log.w(TAG, "KS NativeAd is not ready.");
            return 0;
        }
        // let's show this ad
        adStatus = 4;
        // The ad is captured in a local because loadAd may set mKsNativeAd to null before the
        // posted runnable runs.
        final KsNativeAd ad = mKsNativeAd;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int materialType = ad.getMaterialType();
                    if (App.IS_DEBUG_MODE) {
                        Log.d(TAG, String.format("KS NativeAd showNativeAd => %s : %s : %s, %s, %s, %s, %s, %s", materialType, _adId, mode, anchor, offsetX, offsetY, width, height));
                    }
                    // This call removes any previous overlay content and returns the positioned
                    // box that the item view is inflated against and added to.
                    ViewGroup rootView = getAdContainer(mode, anchor, offsetX, offsetY, width, height, tag);
                    View view = null;

                    // 1 => video, 2 => single image, 3 => group image
                    switch (materialType) {
                        case 1:
                            view = KSNativeAdHelper.getVideoItemView(_activity, rootView, ad, new KsNativeAd.VideoPlayListener() {
                                @Override
                                public void onVideoPlayStart() {
                                    Log.d(TAG, "KS NativeAd onVideoPlayStart.");
                                }

                                @Override
                                public void onVideoPlayComplete() {
                                    Log.d(TAG, "KS NativeAd onVideoPlayComplete.");
                                }

                                @Override
                                public void onVideoPlayError(int code, int extra) {
                                    Log.d(TAG, String.format("KS NativeAd onVideoPlayError => %s : %s", code, extra));
                                }
                            }, KSNativeAdProvider.this);
                            break;
                        case 2:
                            view = KSNativeAdHelper.getSingleImageItemView(_activity, rootView, ad, KSNativeAdProvider.this);
                            break;
                        case 3:
                            view = KSNativeAdHelper.getGroupImageItemView(_activity, rootView, ad, KSNativeAdProvider.this);
                            break;
                    }

                    // A material type other than 1, 2 or 3 leaves view null and takes this path.
                    // The overlay is cleared inline because the code already runs on the UI
                    // thread, and the attempt counts as a failure, which moves the status from 4
                    // to 1 or 0.
                    if (view == null || view.getParent() != null) {
                        Log.e(TAG, "KS NativeAd showNativeAd AdView is Null or Already has a parent.");
                        clearAdLayout(false);
                        onFail();
                        return;
                    }
                    rootView.addView(view);

                } catch (Exception e) {
                    Log.e(TAG, "KS NativeAd render Error => " + e, e);
                    clearAdLayout(false);
                    onFail();
                }
            }
        });

        return 1;
    }

    /**
     * The return value from clearAdLayout is the visibility at call time, so the close event (5)
     * is sent only when an overlay was actually showing. The clearing itself is posted because
     * this method is reachable from threads other than the UI thread.
     */
    int closeNativeAd() {
        Log.d(TAG, "KS NativeAd closeNativeAd.");
        boolean needCallback = clearAdLayout(true);

        // let's call it back
        if (needCallback) {
            ADManager.getInstance().onAdEvent(
                    5, 5, KSAdProvider.providerId,
                    String.valueOf(_adId), null);
        }
        // reset ad status, unless a load started while it showed
        if (adStatus == 4) {
            adStatus = 5;
        }

        return 1;
    }

    /**
     * The box is bottom-aligned with a left margin of offsetX and a bottom margin of offsetY, so
     * offsets are measured from the bottom-left corner with y growing upward. The anchor decides
     * which point of the box lands there: 1 is the centre, 2 top-left, 3 top-centre, 4 top-right,
     * 5 left-middle, 6 right-middle, 8 bottom-right, 9 bottom-centre, and any other value
     * bottom-left. For example, anchor 1 with a 600x200 box at (540, 400) gives a left margin of
     * 240 and a bottom margin of 300.
     */
    private RelativeLayout getAdContainer(int mode, int anchor, int offsetX, int offsetY, int width, int height, int tag) {
        final float closeBtnPadding = 48 * _scale;
        final float ksFlagHeight = 25 * _scale;
        final float ksFlagWidth = 70 * _scale;

        // Must run on the UI thread, because it is called from showNativeAd's runnable with inline
        // clearing.
        clearAdLayout(false);

        RelativeLayout frameLayout = getAdLayout(_activity);
        frameLayout.removeAllViews();
        // The tag is stored so that isAdVisible can tell which caller's ad is on screen.
        frameLayout.setTag(tag);

        RelativeLayout rootRl = (RelativeLayout) _activity.getLayoutInflater()
                .inflate(R.layout.enjoy_ks_native_ad_layout, frameLayout, false);

        rootRl.setBackgroundColor(Color.TRANSPARENT);

        RelativeLayout.LayoutParams layoutRp =
                new RelativeLayout.LayoutParams(width, height);
        layoutRp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        switch (anchor) {
            case 1:
                offsetX -= width / 2;
                offsetY -= height / 2;
                break;
            case 2:
                offsetY -= height;
                break;
            case 3:
                offsetX -= width / 2;
                offsetY -= height;
                break;
            case 4:
                offsetX -= width;
                offsetY -= height;
                break;
            case 5:
                offsetY -= height / 2;
                break;
            case 6:
                offsetX -= width;
                offsetY -= height / 2;
                break;
            case 8:
                offsetX -= width;
                break;
            case 9:
                offsetX -= width / 2;
                break;
            default:
                break;
        }
        layoutRp.setMargins(offsetX, 0, 0, offsetY);
        rootRl.setLayoutParams(layoutRp);
        frameLayout.addView(rootRl);

        // ads flag
        ImageView adsFlagIv = new ImageView(_activity);
        adsFlagIv.setImageResource(R.drawable.enjoy_ks_ad_flag);
        RelativeLayout.LayoutParams adRp =
                new RelativeLayout.LayoutParams((int) ksFlagWidth, (int) ksFlagHeight);
        adRp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // It shares the box's margins, so the 70x25-unit flag sits in the box's bottom-left
        // corner.
        adRp.setMargins(offsetX, 0, 0, offsetY);
        adsFlagIv.setLayoutParams(adRp);
        adsFlagIv.setScaleType(ImageView.ScaleType.FIT_XY);
        frameLayout.addView(adsFlagIv);

        // click hint button
        if (mode == 1 || mode == 3) {
            // Shown for mode 1 and 3. Its right edge sits 15 design units inside the box's right
            // edge and 20 above the box bottom.
            ImageView clickHintIv = new ImageView(_activity);
            clickHintIv.setImageResource(R.drawable.enjoy_ks_click_hint);
            RelativeLayout.LayoutParams logoRp =
                    new RelativeLayout.LayoutParams(
                            (int) (120 * _scale),
                            (int) (60 * _scale));
            logoRp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            logoRp.setMargins(offsetX + width - (int) (135 * _scale), 0, 0, offsetY + (int) (20 * _scale));
            clickHintIv.setLayoutParams(logoRp);
            clickHintIv.setScaleType(ImageView.ScaleType.FIT_XY);
            frameLayout.addView(clickHintIv);
        }

        // close button
        if (mode == 2 || mode == 3) {
            // Shown for mode 2 and 3. With a bottom margin of offsetY + height - size, the
            // square button sits flush in the box's top-right corner.
            ImageView closeIv = new ImageView(_activity);
            closeIv.setImageResource(R.drawable.enjoy_ks_button_close);
            RelativeLayout.LayoutParams adRpc =
                    new RelativeLayout.LayoutParams((int) closeBtnPadding, (int) closeBtnPadding);
            adRpc.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adRpc.setMargins(offsetX + width - (int) closeBtnPadding, 0, 0, offsetY + height - (int) closeBtnPadding);
            closeIv.setLayoutParams(adRpc);
            closeIv.setScaleType(ImageView.ScaleType.FIT_XY);
            closeIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the close button goes through closeNativeAd, so it reports the close
                    // event and moves the status from 4 to 5.
                    closeNativeAd();
                }
            });
            frameLayout.addView(closeIv);
        }

        // The overlay becomes visible only after all of its children are in place.
        frameLayout.setVisibility(View.VISIBLE);

        // The inner box is returned rather than the overlay, so the ad view sits inside the
        // positioned area.
        return rootRl;
    }

    /**
     * Builds the overlay at most once, adds it to the activity's frame layout and keeps it GONE
     * until a show.
     */
    private RelativeLayout getAdLayout(GameActivity activity) {
        if (_adLayout == null) {
            _adLayout = new RelativeLayout(activity);
            _adLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            _adLayout.setBackgroundColor(Color.TRANSPARENT);
            _adLayout.setVisibility(View.GONE);

            activity.getFrameLayout().addView(_adLayout);
        }

        return _adLayout;
    }

    /**
     * Returns true when the overlay is visible and has children, and the tag is either unset or
     * not positive (0 or below), or matches the stored tag. A stored tag that cannot be read as an
     * Integer is also treated as visible.
     */
    boolean isAdVisible(int tag) {
        if (_adLayout != null && _adLayout.getVisibility() == View.VISIBLE && _adLayout.getChildCount() > 0) {
            if (tag <= 0 || _adLayout.getTag() == null) {
                return true;
            }
            try {
                return (Integer) _adLayout.getTag() == tag;
            } catch (Exception e) {
                Log.e(TAG, "KS NativeAd isAdVisible Error => " + e, e);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns whether the overlay was visible before clearing, which is read before any posted
     * clear runs. Passing false runs the clearing inline, so it is only used from code already on
     * the UI thread.
     */
    private boolean clearAdLayout(boolean uiThread) {
        if (_adLayout == null) {
            return false;
        }

        boolean layoutStatus = _adLayout.getVisibility() == View.VISIBLE;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    _adLayout.removeAllViews();
                    _adLayout.setTag(null);
                    _adLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e(TAG, "KS NativeAd clearAdLayout Error =>" + e, e);
                }
            }
        };

        if (uiThread) {
            _activity.runOnUiThread(runnable);
        } else {
            runnable.run();
        }

        return layoutStatus;
    }

    /**
     * Reports the design size as "width,height", for example "600,200".
     */
    String getNativeAdSize() {
        return String.format("%s,%s", _adWidthDesign, _adHeightDesign);
    }

    /**
     * The clearing is posted to the UI thread before the failure is counted. The error is also
     * logged separately through logAdError in addition to the onFail event.
     */
    @Override
    public void onError(int code, String msg) {
        Log.d(TAG, String.format("KS NativeAd onError => %s : %s", code, msg));
        clearAdLayout(true);
        onFail(code, msg);

        // log the provider error
        ADManager.getInstance().logAdError(5, KSAdProvider.providerId,
                String.valueOf(_adId), 1, code, msg);
    }

    @Override
    public void onNativeAdLoad(List<KsNativeAd> list) {
        Log.d(TAG, "KS NativeAd onNativeAdLoad");

        // A null or empty result counts as a failure and leaves mKsNativeAd unchanged.
        if (list == null || list.isEmpty()) {
            Log.w(TAG, "KS NativeAd No Ad");
            onFail();
            return;
        }

        // Only the first ad is kept, matching the adNum(1) request.
        mKsNativeAd = list.get(0);
        if (mKsNativeAd == null) {
            Log.e(TAG, "KS NativeAd is empty.");
            onFail();
            return;
        }

        final int materialType = mKsNativeAd.getMaterialType();
        // For image types, only entries that are valid and have a non-empty URL are gathered and
        // prefetched; video ads skip this step.
        switch (materialType) {
            case 2:
            case 3:
                List<String> imageUrls = new ArrayList<>();
                if (mKsNativeAd.getImageList() != null && !mKsNativeAd.getImageList().isEmpty()) {
                    for (KsImage imageItem : mKsNativeAd.getImageList()) {
                        if (imageItem != null && imageItem.isValid() && !TextUtils.isEmpty(imageItem.getImageUrl())) {
                            String url = imageItem.getImageUrl();
                            if (App.IS_DEBUG_MODE) {
                                Log.d(TAG, "KS NativeAd prefetch image => " + url);
                            }
                            imageUrls.add(url);
                        }
                    }
                }
                // An image ad with no usable URL fails here, and its status never reaches 3, so it
                // cannot be shown.
                if (imageUrls.isEmpty()) {
                    Log.e(TAG, "KS NativeAd Images is empty => " + materialType);
                    onFail();
                    return;
                }
                OkHttpUtils.preFetchFiles(imageUrls);
                break;
        }

        // A successful load resets the failure streak before the loaded event (2) is sent.
        failCount = 0;
        adStatus = 3;
        ADManager.getInstance().onAdEvent(5, 2, KSAdProvider.providerId,
                String.valueOf(_adId), null);
    }

    @Override
    public void onAdClicked(View view, KsNativeAd ksNativeAd) {
        Log.d(TAG, "KS NativeAd onAdClicked.");
        // Event 4 reports a click.
        ADManager.getInstance().onAdEvent(5, 4, KSAdProvider.providerId,
                String.valueOf(_adId), null);
    }

    @Override
    public void onAdShow(KsNativeAd ksNativeAd) {
        Log.d(TAG, "KS NativeAd onAdShow.");
        // Event 3 reports the ad being shown.
        ADManager.getInstance().onAdEvent(5, 3, KSAdProvider.providerId,
                String.valueOf(_adId), null);
    }

    @Override
    public boolean handleDownloadDialog(DialogInterface.OnClickListener downloadListener) {
        // The listener is not used, and the method returns false.
        return false;
    }

    int getAdStatus() {
        // Exposes the raw status number (0 to 5) described on the field.
        return adStatus;
    }
}
