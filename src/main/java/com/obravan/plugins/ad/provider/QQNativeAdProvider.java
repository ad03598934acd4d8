/*
 * Wraps the SDK's NativeUnifiedAD so that one native ad is loaded, held until the game asks for
 * it, and then drawn in a transparent full-screen overlay on the game activity. The adStatus field
 * drives the flow. loadAd sets it to loading. The SDK callbacks onADLoaded or onNoAD then move it
 * to ready, init or error. showNativeAd needs ready and moves it to showing, and closeNativeAd
 * moves showing to hidden. onUpdate, polled by the caller, expires stale ready ads and lifts the
 * error lock. Loaded ads wait in adDataList, move to curAdData when shown, and are detached from
 * those fields before being destroyed on the UI thread.
 */
package com.obravan.plugins.ad.provider;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.gdt.R;
import com.obravan.report.Reporter;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.VideoPreloadListener;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class QQNativeAdProvider implements IQQNativeAdProvider, NativeADUnifiedListener, NativeADEventListener {
    private static final String TAG = "ENJOY_AD";
    /**
     * loadData asks for this many ads per request, so adDataList normally holds at most one ad.
     */
    private static final int AD_COUNT = 1;
    private final String _adId;
    /**
     * The design size is not the drawn size: it is reported by getNativeAdSize, and the width
     * scales the overlay decorations in getAdContainer.
     */
    private final int _adHeightDesign;
    private final int _adWidthDesign;
    /**
     * Minimum eCPM level an ad must reach in onADLoaded; a negative value turns the filter off.
     */
    private final int _minECPM;

    private final GameActivity _activity;
    private final NativeUnifiedAD mNativeAd;
    /**
     * Ads loaded but not yet shown; showNativeAd takes from the head, and clearAdData swaps in a
     * new list instead of clearing this one.
     */
    private List<NativeUnifiedADData> adDataList = new ArrayList<NativeUnifiedADData>();
    /**
     * The ad currently bound to the overlay, owned here after being removed from adDataList; null
     * when nothing is shown.
     */
    private NativeUnifiedADData curAdData;
    /**
     * Set when loadData is called, not when the result arrives, so onUpdate measures expiry from
     * the request time.
     */
    private long adLoadTimestamp = 0L;
    private long failTimestamp = 0L;
    /**
     * Consecutive failures; onFail increments it, and a successful load or the error reset in
     * onUpdate sets it back to 0.
     */
    private int failCount = 0;
    // 0 = error, 1 = init, 2 = loading, 3 = ready, 4 = showing, 5 = hidden
    private int adStatus = 1;
    /**
     * Overlay root, created lazily by getAdLayout and reused for every show.
     */
    private RelativeLayout _adLayout = null;

    QQNativeAdProvider(GameActivity activity, String adId, int width, int height, int minECPM
            , int minVideoDuration, int maxVideoDuration) {
        _activity = activity;
        _adId = adId;
        _adWidthDesign = width;
        _adHeightDesign = height;
        _minECPM = minECPM;

        // Passing this as the listener routes load results to onADLoaded and onNoAD.
        mNativeAd = new NativeUnifiedAD(activity, _adId, this);
        // Bounds apply only as a valid pair: (5, 30) is applied, while (-1, 30) or (30, 5) leave
        // the SDK defaults.
        if (minVideoDuration >= 0 && maxVideoDuration >= 0 && maxVideoDuration >= minVideoDuration) {
            if (App.IS_DEBUG_MODE) {
                Log.i(TAG, "\"QQ NativeAd Video Duration => " + minVideoDuration + ", " + maxVideoDuration);
            }
            mNativeAd.setMinVideoDuration(minVideoDuration);
            mNativeAd.setMaxVideoDuration(maxVideoDuration);
        }
    }

    @Override
    public int loadAd() {
        // Returns 2 while a request is pending, 0 in the error state and 1 once a new request is
        // queued. The result arrives later through onADLoaded or onNoAD.
        if (adStatus == 2) {
            Log.w(TAG, "QQ NativeAd is in loading.");
            return 2;
        }
        // Status 0 blocks loading until onUpdate resets it.
        if (adStatus == 0) {
            return 0;
        }
        // Status and data change on the calling thread before the request is posted, so a second
        // loadAd arriving before the runnable runs already sees 2 and returns.
        adStatus = 2;
        clearAdData();

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "QQ NativeAd loadAd => " + _adId);
                try {
                    mNativeAd.loadData(AD_COUNT);
                    // Recorded only if loadData did not throw.
                    adLoadTimestamp = System.currentTimeMillis();
                } catch (Exception e) {
                    Log.e(TAG, "QQ NativeAd loadAd Error => " + e, e);
                    // A throwing loadData produces no SDK callback, so onFail must move the status
                    // out of 2 here, or loading would never end.
                    onFail(false);
                }
            }
        });
        // 1 only means the request was queued on the UI thread.
        return 1;
    }

    @Override
    public void onActivityResume() {
        if (curAdData != null) {
            // Resumes the ad currently shown when the activity comes back to the foreground.
            curAdData.resume();
        }
    }

    @Override
    public void onActivityDestroy() {
        // Destroys loaded and current ads; adStatus and the overlay are left as they are.
        clearAdData();
    }

    @Override
    public void onUpdate() {
        if (adStatus == 3) {
            if (System.currentTimeMillis() - adLoadTimestamp > QQAdProvider.AD_EXPIRE_MS) {
                Log.w(TAG, "QQ NativeAd Expired => " + (System.currentTimeMillis() - adLoadTimestamp) / 1000
                        + " > " + (QQAdProvider.AD_EXPIRE_MS / 1000));
                // Back to 1, so showNativeAd refuses the stale ad and the next loadAd, which
                // clears adDataList, goes through.
                adStatus = 1;
            }
        } else if (adStatus == 0) {
            if (System.currentTimeMillis() - failTimestamp > QQAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
                Log.w(TAG, "QQ NativeAd Error Reset => "
                        + (System.currentTimeMillis() - failTimestamp) / 1000
                        + " > " + (QQAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000));
                // Resetting the count gives the provider a full run of attempts again before the
                // next lock.
                failCount = 0;
                adStatus = 1;
            }
        }
    }

    /**
     * Shorthand for failures that have no SDK error code or message.
     */
    private void onFail(boolean isForbidden) {
        onFail(isForbidden, null, null);
    }

    /**
     * Every failure is counted and reported, and the result decides whether loading may be retried
     * at once (1) or is locked (0) until onUpdate resets it.
     */
    private void onFail(boolean isForbidden, Integer errorCode, String errorMsg) {
        Log.d(TAG, "QQ NativeAd onFail => " + failCount
                + " : " + isForbidden
                + " : " + errorCode
                + " : " + errorMsg);
        ++failCount;
        failTimestamp = System.currentTimeMillis();
        // A forbidden error locks at once; otherwise only the failure that pushes failCount above
        // AD_ERROR_MAX locks. With AD_ERROR_MAX at 3, the fourth failure in a row would give 0.
        adStatus = isForbidden || failCount > QQAdProvider.AD_ERROR_MAX ? 0
                : 1;
        // Second argument 1 marks a failure; the error code and message, possibly null, travel in
        // the report params.
        ADManager.getInstance()
                .onAdEvent(
                        5,
                        1,
                        QQAdProvider.providerId,
                        _adId,
                        Reporter.getAdEventParams(errorCode, errorMsg)
                );
    }

    /**
     * The fields are detached before the destroy calls are posted, so a load started right after
     * sees empty state while the old ads are destroyed later on the UI thread.
     */
    private void clearAdData() {
        if (curAdData != null) {
            final NativeUnifiedADData tmpAdData = curAdData;
            curAdData = null;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tmpAdData.destroy();
                    } catch (Exception e) {
                        Log.e(TAG, "QQ NativeAd clearAdData Exception => " + e, e);
                    }
                }
            });
        }
        if (adDataList.size() > 0) {
            // The old list goes to the runnable and a new one replaces it, so ads delivered before
            // the runnable runs are not destroyed with the old ones.
            final List<NativeUnifiedADData> tmpList = adDataList;
            adDataList = new ArrayList<NativeUnifiedADData>();
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (NativeUnifiedADData data : tmpList) {
                        try {
                            data.destroy();
                        } catch (Exception e) {
                            Log.e(TAG, "QQ NativeAd clearAdData Exception => " + e, e);
                        }
                    }
                    tmpList.clear();
                }
            });
        }
    }

    @Override
    public int showNativeAd(final int mode, final int align, final int x, final int y,
                            final int width, final int height, final int tag) {
        Log.i(TAG, "QQ NativeAd showNativeAd.");
        if (adStatus != 3) {
            Log.w(TAG, "QQ NativeAd Not Available.");
            return 0;
        }
        // Status 3 with no ads left counts as a failure, which also moves the status out of 3.
        if (adDataList == null || adDataList.isEmpty()) {
            Log.e(TAG, "QQ NativeAd adList is empty.");
            onFail(false);
            return 0;
        }
        adStatus = 4;
        // Removing the ad hands ownership to curAdData, so clearAdData and closeNativeAd destroy
        // it through that field only.
        curAdData = adDataList.remove(0);
        Log.d(TAG, "QQ NativeAd Width  = " + width);
        Log.d(TAG, "QQ NativeAd Height = " + height);
        Log.d(TAG, "QQ NativeAd AdPattern = " + curAdData.getAdPatternType());

        Log.d(TAG, "Title: " + curAdData.getTitle());
        Log.d(TAG, "Desc: " + curAdData.getDesc());
        Log.d(TAG, "Icon: " + curAdData.getIconUrl());

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the UI thread and rebuilds the overlay from scratch for this show.
                    RelativeLayout adContainer = getAdContainer(_activity, mode, align,
                            x, y, width, height, tag);
                    NativeAdContainer nativeAdContainer = adContainer.findViewById(R.id.gdt_native_ad_container);
                    RelativeLayout adLayout = nativeAdContainer
                            .findViewById(R.id.wonder_native_ad_layout);
                    ImageView adImageView = adLayout
                            .findViewById((R.id.wonder_native_ad_image));
                    MediaView mediaView = adLayout.findViewById(R.id.gdt_media_view);

                    List<View> clickableViews = new ArrayList<View>();
                    // pattern type 2 is a video ad
                    if (curAdData.getAdPatternType() != 2) {
                        // Only non-video ads register their image as clickable; for video an empty
                        // list is passed.
                        clickableViews.add(adImageView);
                    }
                    curAdData.bindAdToView(_activity, nativeAdContainer, null, clickableViews);
                    // Registering this class routes exposure and click events to onADExposed and
                    // onADClicked.
                    curAdData.setNativeAdEventListener(QQNativeAdProvider.this);

                    if (curAdData.getAdPatternType() == 2) {
                        adImageView.setVisibility(View.GONE);
                        mediaView.setVisibility(View.VISIBLE);
                        // Video ads start playing muted.
                        VideoOption option = new VideoOption.Builder()
                                .setAutoPlayMuted(true)
                                .build();
                        curAdData.bindMediaView(mediaView, option, new NativeADMediaListener() {
                            @Override
                            public void onVideoInit() {
                                Log.d(TAG, "QQ NativeAd onVideoInit");
                            }

                            @Override
                            public void onVideoLoading() {
                                Log.d(TAG, "QQ NativeAd onVideoLoading");
                            }

                            @Override
                            public void onVideoReady() {
                                Log.d(TAG, "QQ NativeAd onVideoReady");
                            }

                            @Override
                            public void onVideoLoaded(int duration) {
                                Log.d(TAG, "QQ NativeAd onVideoLoaded => " + duration);
                            }

                            @Override
                            public void onVideoStart() {
                                Log.d(TAG, "QQ NativeAd onVideoStart");
                            }

                            @Override
                            public void onVideoPause() {
                                Log.d(TAG, "QQ NativeAd onVideoPause");
                            }

                            @Override
                            public void onVideoResume() {
                                Log.d(TAG, "QQ NativeAd onVideoResume");
                            }

                            @Override
                            public void onVideoCompleted() {
                                Log.d(TAG, "QQ NativeAd onVideoCompleted");
                            }

                            @Override
                            public void onVideoError(AdError error) {
                                Integer errorCode = null;
                                String errorMsg = null;
                                if (error != null) {
                                    errorCode = error.getErrorCode();
                                    errorMsg = error.getErrorMsg();
                                }
                                Log.d(TAG, "QQ NativeAd onVideoError => " + errorCode + " : " + errorMsg);
                                // closeNativeAd runs first and moves 4 to 5; onFail then overrides
                                // the status with 1 or 0.
                                closeNativeAd();
                                onFail(false, errorCode, errorMsg);
                            }

                            @Override
                            public void onVideoStop() {
                                Log.d(TAG, "QQ NativeAd onVideoStop");
                            }

                            @Override
                            public void onVideoClicked() {
                                Log.d(TAG, "QQ NativeAd onVideoClicked");
                            }
                        });
                    } else {
                        adImageView.setVisibility(View.VISIBLE);
                        mediaView.setVisibility(View.GONE);
                        List<ImageView> imageViews = new ArrayList<ImageView>();
                        imageViews.add(adImageView);
                        // Image and group-image ads draw their picture into the single image view.
                        curAdData.bindImageViews(imageViews, 0);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "QQ NativeAd showNativeAd Error : " + e, e);
                    // Same order as for a video error: tear down first, then let onFail set the
                    // final status.
                    closeNativeAd();
                    onFail(false);
                }
            }
        });
        return 1;
    }

    @Override
    public int closeNativeAd() {
        Log.i(TAG, "QQ NativeAd closeNativeAd.");
        // The close event is reported only if the overlay was visible. Only a shown ad becomes 5;
        // a load started while it showed keeps its own status.
        if (clearAdLayout(true)) {
            ADManager.getInstance()
                    .onAdEvent(5, 5, QQAdProvider.providerId, _adId, null);
        }
        // Destroys the shown ad on the UI thread after detaching it, as clearAdData does.
        if (curAdData != null) {
            final NativeUnifiedADData tmpAdData = curAdData;
            curAdData = null;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tmpAdData.destroy();
                    } catch (Exception e) {
                        Log.e(TAG, "QQ NativeAd clearAdData Exception => " + e, e);
                    }
                }
            });
        }
        if (adStatus == 4) {
            adStatus = 5;
        }
        return 1;
    }

    /**
     * Must run on the UI thread. It returns the inflated ad layout, which holds the SDK container,
     * the image view and the media view, and adds the ad label, click hint and close button as
     * siblings of it in the overlay.
     */
    private RelativeLayout getAdContainer(GameActivity activity, int mode, int align, int x, int y,
                                          int width, int height, int tag) {
        // Passing false clears synchronously, which is possible because the caller is already on
        // the UI thread.
        clearAdLayout(false);
        RelativeLayout adLayoutParent = getAdLayout(activity);
        adLayoutParent.removeAllViews();
        // The caller's tag is stored on the overlay so isAdVisible can compare it later.
        adLayoutParent.setTag(tag);
        LayoutInflater inflater = activity.getLayoutInflater();
        RelativeLayout adLayout = (RelativeLayout) inflater
                .inflate(R.layout.enjoy_qq_native_ad_layout, adLayoutParent, false);
        adLayout.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(width,
                height);
        // Anchoring to the bottom makes the margins set below act as left and bottom offsets.
        adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // x / y are converted to the left / bottom offsets of the ad
        switch (align) {
            // align names the point of the ad that (x, y) marks, with y measured upward: 2
            // top-left, 4 top-right, 3 top-center, 5 middle-left, 6 middle-right, 1 center, 8
            // bottom-right, 9 bottom-center, and any other value bottom-left.
            case 2: {
                x = x;
                y = y - height;
                break;
            }
            case 4: {
                x = x - width;
                y = y - height;
                break;
            }
            case 3: {
                x = x - width / 2;
                y = y - height;
                break;
            }
            case 5: {
                x = x;
                y = y - height / 2;
                break;
            }
            case 6: {
                x = x - width;
                y = y - height / 2;
                break;
            }
            // Example: x=540, y=960, width=600, height=300 gives a left offset of 240 and a bottom
            // offset of 810.
            case 1: {
                x = x - width / 2;
                y = y - height / 2;
                break;
            }
            case 8: {
                x = x - width;
                y = y;
                break;
            }
            case 9: {
                x = x - width / 2;
                y = y;
                break;
            }
            default:
                break;
        }
        adLayoutParams.setMargins(x, 0, 0, y);
        adLayout.setLayoutParams(adLayoutParams);
        adLayoutParent.addView(adLayout);

        // Scales the decorations to the drawn size: a design width of 600 shown at 900 gives a
        // rate of 1.5, so the label is 105 by 37 pixels, because 37.5 is truncated.
        float rate = (float) width / _adWidthDesign;
        ImageView adFlag = new ImageView(activity);
        adFlag.setImageResource(R.drawable.enjoy_qq_ad_flag);
        RelativeLayout.LayoutParams adFlagLayoutParams = new RelativeLayout.LayoutParams(
                (int) (70 * rate), (int) (25 * rate));
        adFlagLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The same margins as the ad put the label at its bottom-left corner.
        adFlagLayoutParams.setMargins(x, 0, 0, y);
        adFlag.setLayoutParams(adFlagLayoutParams);
        adFlag.setScaleType(ImageView.ScaleType.FIT_XY);
        adLayoutParent.addView(adFlag);

        // mode 1: click hint, 2: close button, 3: both
        if (mode == 1 || mode == 3) {
            ImageView adClick = new ImageView(activity);
            adClick.setImageResource(R.drawable.enjoy_qq_click_hint);
            RelativeLayout.LayoutParams adClickLayoutParams = new RelativeLayout.LayoutParams(
                    (int) (120 * rate), (int) (60 * rate));
            adClickLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The hint ends 15*rate inside the right edge (135 - 120) and sits 20*rate above the
            // ad's bottom.
            adClickLayoutParams.setMargins(x + width - (int) (135 * rate), 0, 0,
                    y + (int) (20 * rate));
            adClick.setLayoutParams(adClickLayoutParams);
            adClick.setScaleType(ImageView.ScaleType.FIT_XY);
            adLayoutParent.addView(adClick);
        }
        if (mode == 2 || mode == 3) {
            ImageView adClose = new ImageView(activity);
            adClose.setImageResource(R.drawable.enjoy_qq_button_close);
            RelativeLayout.LayoutParams adCloseLayoutParams = new RelativeLayout.LayoutParams(
                    (int) (48 * rate), (int) (48 * rate));
            adCloseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // A bottom offset of y + height - 48*rate puts the button's top on the ad's top edge,
            // which places it in the top-right corner.
            adCloseLayoutParams.setMargins(x + width - (int) (48 * rate), 0, 0,
                    y + height - (int) (48 * rate));
            adClose.setLayoutParams(adCloseLayoutParams);
            adClose.setScaleType(ImageView.ScaleType.FIT_XY);
            adClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Click listeners run on the UI thread, so the clearAdLayout(true) inside
                    // closeNativeAd runs at once there rather than being posted.
                    closeNativeAd();
                }
            });
            adLayoutParent.addView(adClose);
        }

        // The overlay becomes visible only after every child has been added.
        adLayoutParent.setVisibility(View.VISIBLE);
        return adLayout;
    }

    /**
     * Created once as a transparent, hidden, full-size child of the activity's frame layout; later
     * calls return the same view.
     */
    private RelativeLayout getAdLayout(GameActivity activity) {
        if (_adLayout == null) {
            _adLayout = new RelativeLayout(activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            _adLayout.setLayoutParams(params);
            _adLayout.setBackgroundColor(Color.TRANSPARENT);
            _adLayout.setVisibility(View.GONE);
            activity.getFrameLayout().addView(_adLayout);
        }
        return _adLayout;
    }

    @Override
    public boolean isAdVisible(int tag) {
        // The overlay counts as visible only if it is shown and has children. A tag of zero or
        // less, or no stored tag, matches any ad.
        if (_adLayout != null
                && _adLayout.getVisibility() == View.VISIBLE
                && _adLayout.getChildCount() > 0) {
            if (tag <= 0 || _adLayout.getTag() == null) {
                return true;
            }
            try {
                // Unboxes the Integer stored by getAdContainer; a tag of another type throws and
                // is treated as a match.
                int adTag = (int) _adLayout.getTag();
                return adTag == tag;
            } catch (Exception e) {
                Log.e(TAG, "QQ NativeAd isAdVisible Error => " + e, e);
                return true;
            }
        }
        return false;
    }

    /**
     * The return value is the visibility before clearing, so it stays correct even when the
     * clearing is posted. runOnUiThread runs the action at once if already on the UI thread,
     * otherwise it queues it.
     */
    private boolean clearAdLayout(boolean onUiThread) {
        if (_adLayout == null) {
            return false;
        }
        boolean visible = _adLayout.getVisibility() == View.VISIBLE;
        Runnable clearRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    _adLayout.removeAllViews();
                    _adLayout.setTag(null);
                    _adLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e(TAG, "QQ NativeAd clearAdLayout => " + e, e);
                }
            }
        };
        if (onUiThread) {
            _activity.runOnUiThread(clearRunnable);
        } else {
            clearRunnable.run();
        }
        return visible;
    }


    @Override
    public String getNativeAdSize() {
        // For example, a design size of 600 by 300 gives "600,300".
        return _adWidthDesign + "," + _adHeightDesign;
    }

    //-----------------------------------------QQ Listener-----------------------------------------
    @Override
    public void onADLoaded(List<NativeUnifiedADData> adList) {
        // Any leftover ads are destroyed first, so the list holds only this batch.
        clearAdData();
        int count = adList == null ? 0 : adList.size();
        Log.d(TAG, "QQ NativeAd onAdLoaded => " + count);
        if (count <= 0) {
            Log.w(TAG, "QQ NativeAd No Available Ad.");
            onFail(false);
            return;
        }
        for (NativeUnifiedADData data : adList) {
            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "QQ NativeAd onADLoaded NativeAd Data => "
                        + data.getAdPatternType() + " : " + data.getECPMLevel());
            }
            if (_minECPM >= 0) {
                try {
                    // With _minECPM at 50, a level of "30" is dropped while "60" or "-1" is kept;
                    // a level that is not a number fails to parse, is logged, and the ad is kept.
                    int ecpmLevel = Integer.parseInt(data.getECPMLevel());
                    if (ecpmLevel >= 0 && ecpmLevel < _minECPM) {
                        if (App.IS_DEBUG_MODE) {
                            Log.d(TAG, "QQ NativeAd onADLoaded NativeAd Data Abandoned => "
                                    + data.getAdPatternType()
                                    + " : " + data.getECPMLevel());
                        }
                        try {
                            data.destroy();
                        } catch (Exception e) {
                            Log.e(TAG, "QQ NativeAd Destroy Ad exception => " + e, e);
                        }
                        continue;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "QQ NativeAd Invalid ECPM => " + data.getECPMLevel(), e);
                }
            }
            // only pattern types 4, 1 (image) and 2 (video) are supported
            if (data.getAdPatternType() != 4
                    && data.getAdPatternType() != 1
                    && data.getAdPatternType() != 2) {
                Log.d(TAG, "QQ NativeAd Unsupport Ad Type => " + data.getAdPatternType());
                try {
                    data.destroy();
                } catch (Exception e) {
                    Log.e(TAG, "QQ NativeAd Destroy Ad exception => " + e, e);
                }
                continue;
            }
            adDataList.add(data);
            if (data.getAdPatternType() == 2) {
                // Videos start caching now so they are ready sooner when shown; a cache failure is
                // only logged and the ad stays in the list.
                data.preloadVideo(new VideoPreloadListener() {
                    @Override
                    public void onVideoCached() {
                        Log.d(TAG, "QQ NativeAd onVideoCached");
                    }

                    @Override
                    public void onVideoCacheFailed(int errorCode, String errorMsg) {
                        Log.d(TAG, "QQ NativeAd onVideoCacheFailed : " + errorCode + " : " + errorMsg);
                    }
                });
            }
        }
        // Every ad being filtered out counts as a failure, just like an empty result.
        if (adDataList.size() <= 0) {
            Log.w(TAG, "QQ NativeAd No Available Ad.");
            onFail(false);
            return;
        }
        // A successful load ends the failure streak.
        failCount = 0;
        adStatus = 3;
        Log.d(TAG, "QQ NativeAd Load Success.");
        // Second argument 2 reports a successful load.
        ADManager.getInstance().onAdEvent(5, 2, QQAdProvider.providerId, _adId, null);
    }

    @Override
    public void onNoAD(AdError error) {
        Integer errorCode = null;
        String errorMsg = null;
        if (error != null) {
            errorCode = error.getErrorCode();
            errorMsg = error.getErrorMsg();
        }
        Log.e(TAG, "QQ NativeAd onNoAD => " + _adId + " [ "
                + failCount + " ] "
                + errorCode + " : " + errorMsg);
        clearAdData();
        // isForbiddenError decides whether this failure locks the provider at once.
        onFail(QQAdProvider.isForbiddenError(error), errorCode, errorMsg);
    }

    @Override
    public void onADError(AdError error) {
        Log.e(TAG, "QQ NativeAd onADError => " + error.getErrorCode() + " : " + error.getErrorMsg());
        // Drops both the queued ads and the overlay before the failure is recorded, so onFail sets
        // the final status.
        clearAdData();
        closeNativeAd();
        onFail(QQAdProvider.isForbiddenError(error));
    }

    @Override
    public void onADExposed() {
        Log.d(TAG, "QQ NativeAd onADExposed.");
        // Second argument 3 reports an exposure.
        ADManager.getInstance()
                .onAdEvent(5, 3, QQAdProvider.providerId, _adId, null);
    }

    @Override
    public void onADClicked() {
        Log.d(TAG, "QQ NativeAd onADClicked.");
        // Second argument 4 reports a click.
        ADManager.getInstance().onAdEvent(5, 4, QQAdProvider.providerId, _adId, null);
    }

    @Override
    public void onADStatusChanged() {
        Log.d(TAG, "QQ NativeAd onADStatusChanged");
    }

    @Override
    public int getAdStatus() {
        // Raw status code, using the values listed at the adStatus field.
        return adStatus;
    }
}
