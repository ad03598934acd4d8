/*
 * Wraps one UnifiedBannerView and drives it through an integer status cycle. loadAd sets loading
 * and posts the load call to the UI thread. The listener callbacks then set ready, or idle or
 * error. showBannerAd places the view in an overlay and sets showing, and closeBannerAd takes the
 * overlay down. The overlay is one full-screen transparent RelativeLayout, created on first use,
 * added to the activity's frame layout and reused; each show rebuilds its children from the
 * caller's anchor, alignment, size and mode. onUpdate must be polled to expire old ready ads and
 * to lift the error status, and outcomes go to ADManager as category 4 events.
 */
package com.obravan.plugins.ad.provider;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.gdt.R;
import com.obravan.report.Reporter;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

public class QQBannerAdProvider implements UnifiedBannerADListener {

    private static final String TAG = "ENJOY_AD";

    private final GameActivity _activity;

    private final String _adId;

    private final int _adWidthDesign;

    private final int _adHeightDesign;

    private final UnifiedBannerView mBannerAd;

    /**
     * Set when the load call returns, not when the ad arrives; onUpdate measures a ready ad's age
     * from this moment.
     */
    private long adLoadTimestamp = 0;


    /**
     * Time of the latest failure; onUpdate leaves status 0 only after AD_ERROR_RESET_INTERVAL_MS
     * has passed since it.
     */
    private long failTimestamp = 0;

    /**
     * Consecutive failures, cleared by a received ad or an error reset; onFail sets status 0 once
     * this exceeds AD_ERROR_MAX.
     */
    private int failCount = 0;

    // 0 错误, 1 空闲, 2 加载中, 3 就绪, 4 显示中, 5 已关闭
    private int adStatus = 1;

    /**
     * 广告容器布局
     */
    private RelativeLayout _adLayout = null;

    /**
     * The banner view is created here with this object as its listener, while loading waits for
     * loadAd; the design width and height serve getBannerAdSize and the scaling of the hint and
     * close icons.
     */
    QQBannerAdProvider(GameActivity activity, String adId, int adWidthDesign, int adHeightDesign) {
        _activity = activity;
        _adId = adId;
        _adWidthDesign = adWidthDesign;
        _adHeightDesign = adHeightDesign;
        mBannerAd = new UnifiedBannerView(_activity, _adId, this);
    }

    void onActivityDestroy() {
        mBannerAd.destroy();
    }

    /**
     * Returns 2 while a load runs, 0 in the error status, otherwise 1 once the load is posted; 1
     * means only that the request was queued, and the result arrives through onADReceive or
     * onNoAD.
     */
    int loadAd() {
        if (adStatus == 2) {
            Log.w(TAG, "QQ BannerAd is in loading.");
            return 2;
        }
        // Status 0 blocks loading until onUpdate resets it.
        if (adStatus == 0) {
            return 0;
        }
        // Set before posting so that a second call made before the UI thread runs is refused with
        // 2.
        adStatus = 2;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "QQ BannerAd LoadAd => " + _adId);
                    mBannerAd.loadAD();
                    adLoadTimestamp = System.currentTimeMillis();
                } catch (Exception e) {
                    Log.e(TAG, "QQ Banner loadAD Exception => " + e, e);
                    // A load call that throws counts as an ordinary failure, so the status goes to
                    // 1 or 0 instead of staying 2.
                    onFail(false);
                }
            }
        });
        return 1;
    }

    /**
     * Both checks read the clock on each call, so the ready and error statuses only lapse when
     * this is polled; a ready ad whose load call is older than AD_EXPIRE_MS drops to 1 so the next
     * loadAd fetches a new one.
     */
    void onUpdate() {
        if (adStatus == 3 && (System.currentTimeMillis() - adLoadTimestamp) > QQAdProvider.AD_EXPIRE_MS) {
            Log.w(TAG, "QQ BannerAd Expired => " + (System.currentTimeMillis() - adLoadTimestamp) + " > " + (QQAdProvider.AD_EXPIRE_MS / 1000));
            adStatus = 1;
        }

        if (adStatus == 0 && (System.currentTimeMillis() - failTimestamp) > QQAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
            Log.w(TAG, "QQ BannerAd Error Reset => " + ((System.currentTimeMillis() - failTimestamp) / 1000) + " > " + QQAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000);
            failCount = 0;
            adStatus = 1;
        }
    }

    private void onFail(boolean isForbidden) {
        onFail(isForbidden, null, null);
    }

    /**
     * Example with AD_ERROR_MAX set to 3: failures one to three leave status 1 so loading may
     * retry, and the fourth sets 0; a forbidden error sets 0 on the first failure.
     */
    private void onFail(boolean isForbidden, Integer errorCode, String errorMsg) {
        Log.d(TAG, "QQ BannerAd onFail => " + failCount + " : " + isForbidden + " : " + errorCode + " : " + errorMsg);
        failCount++;
        failTimestamp = System.currentTimeMillis();
        adStatus = isForbidden || failCount > QQAdProvider.AD_ERROR_MAX ? 0 : 1;

        // Local failures pass null code and message; SDK failures pass the values taken from
        // AdError.
        ADManager.getInstance().onAdEvent(4, 1, QQAdProvider.providerId, _adId, Reporter.getAdEventParams(errorCode, errorMsg));
    }

    /**
     * Only a ready ad can be shown, otherwise 0 is returned; 1 means the placement was posted to
     * the UI thread. The activity argument builds the overlay, while _activity supplies the UI
     * thread.
     */
    int showBannerAd(final GameActivity activity, final int mode, final int align, final int x, final int y, final int width, final int height, final int tag) {
        if (adStatus != 3) {
            Log.w(TAG, "QQ BannerAd Still not Ready");
            return 0;
        }

        // Marked showing before the UI work runs, so a repeated call returns 0 instead of placing
        // the banner twice.
        adStatus = 4;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "QQ Banner showBannerAd.");

                // 从原父容器中移除广告
                try {
                    // A view can have only one parent, so the banner is detached from any earlier
                    // container before it is added to the new one.
                    if (mBannerAd.getParent() != null) {
                        ((ViewGroup) mBannerAd.getParent()).removeView(mBannerAd);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "QQ BannerAd remove banner from parent exception => " + e, e);
                }

                try {
                    // 重置并显示广告容器
                    RelativeLayout adContainer = getAdContainer(activity, mode, align, x, y, width, height, tag);
                    adContainer.addView(mBannerAd);
                } catch (Exception e) {
                    Log.e(TAG, "QQ BannerAd showBannerAd exception => " + e, e);
                    // On failure the overlay is hidden and the failure counted, so the status ends
                    // at 1 or 0 rather than 4.
                    closeBannerAd();
                    onFail(false);
                }
            }
        });
        return 1;
    }

    int closeBannerAd() {
        Log.i(TAG, "QQ Banner closeBannerAd.");
        // The closed event is reported only if the overlay was visible. Only a shown banner
        // becomes 5; a load started while it showed keeps its own status. Clearing is posted to
        // the UI thread, so this method may be called from any thread.
        if (clearAdLayout(true)) {
            ADManager.getInstance().onAdEvent(4, 5, QQAdProvider.providerId, _adId, null);
        }
        if (adStatus == 4) {
            adStatus = 5;
        }
        return 1;
    }

    /**
     * Built from the constructor's design values, for example 600 and 100 give "600,100".
     */
    String getBannerAdSize() {
        return _adWidthDesign + "," + _adHeightDesign;
    }

    /**
     * 返回广告布局容器
     *
     * @param activity 当前的Activity对象
     * @param mode     点击提示与关闭按钮的显示模式
     * @param align    广告条对齐方式
     * @param x        广告条锚点X
     * @param y        广告条锚点Y(距底部)
     * @param width    广告条宽度
     * @param height   广告条高度
     * @param tag      广告布局标记
     * @return 广告所在的容器
     */
    private RelativeLayout getAdContainer(GameActivity activity, int mode, int align, int x, int y, int width, int height, int tag) {
        // Runs at once because the caller is already on the UI thread; it detaches the banner and
        // hides and empties the overlay.
        clearAdLayout(false);

        ViewGroup root = getAdLayout(activity);
        root.removeAllViews();
        // The tag lets isAdVisible tell which caller's layout is on screen.
        root.setTag(tag);

        // 广告容器布局
        RelativeLayout adContainer = new RelativeLayout(activity);
        adContainer.setBackgroundColor(0x00000000);// 透明色背景

        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(width, height);

        int adW = width;
        int adH = height;
        int marginLeft = x;
        int marginBottom = y;

        // Every box is anchored to the overlay's bottom edge, so y is a distance above the bottom,
        // and the left and bottom margins move the box right and up.
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // align picks which point of the banner sits on (x, y). With x 500, y 200, width 600 and
        // height 100, case 1 centres it: left margin 500 - 300 = 200, bottom margin 200 - 50 =
        // 150. Any value not listed keeps (x, y) as the bottom-left corner.
        switch (align) {
            case 9:
                marginLeft = x - adW / 2;
                marginBottom = y;
                break;
            case 6:
                marginLeft = x - adW;
                marginBottom = y - adH / 2;
                break;
            case 5:
                marginLeft = x;
                marginBottom = y - adH / 2;
                break;
            case 3:
                marginLeft = x - adW / 2;
                marginBottom = y - adH;
                break;
            case 8:
                marginLeft = x - adW;
                marginBottom = y;
                break;
            case 4:
                marginLeft = x - adW;
                marginBottom = y - adH;
                break;
            case 2:
                marginLeft = x;
                marginBottom = y - adH;
                break;
            case 1:
                marginLeft = x - adW / 2;
                marginBottom = y - adH / 2;
                break;
        }

        // 设置广告位置
        adParams.setMargins(marginLeft, 0, 0, marginBottom);

        adContainer.setLayoutParams(adParams);

        root.addView(adContainer);

        // Icons scale with the shown width against the design width; design width 600 shown at 900
        // gives 1.5, so the close button is 72 pixels square.
        float scale = adW / (float) _adWidthDesign;
        // mode 1 adds only the click hint, 2 only the close button, 3 both, and any other value
        // neither.
        if (mode == 1 || mode == 3) {
            // 点击提示广告
            ImageView adClickHint = new ImageView(activity);
            adClickHint.setImageResource(R.drawable.enjoy_qq_click_hint);

            int w = (int) (120 * scale);
            int h = (int) (60 * scale);

            RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(w, h);
            hintParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // The hint's left edge is 150 scaled units left of the banner's right edge and its
            // bottom 20 units above the banner's bottom; being 120 wide, it ends 30 units inside
            // the right edge.
            hintParams.setMargins(marginLeft + adW - (int) (150 * scale), 0, 0, (int) (20 * scale) + marginBottom);
            adClickHint.setLayoutParams(hintParams);
            adClickHint.setScaleType(ImageView.ScaleType.FIT_XY); // 按view的大小自适应图片
            root.addView(adClickHint);
        }

        if (mode == 2 || mode == 3) {
            ImageView adClose = new ImageView(activity);
            adClose.setImageResource(R.drawable.enjoy_qq_button_close);

            int size = (int) (48 * scale);

            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(size, size);
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // The button's bottom-left corner touches the banner's top-right corner, so it sits
            // just outside the banner.
            closeParams.setMargins(marginLeft + adW, 0, 0, marginBottom + adH);
            adClose.setLayoutParams(closeParams);
            adClose.setScaleType(ImageView.ScaleType.FIT_XY); // 按view的大小自适应图片
            adClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeBannerAd();
                }
            });
            root.addView(adClose);
        }

        // The overlay is created GONE and clearAdLayout hides it again, so each show has to make
        // it visible.
        root.setVisibility(View.VISIBLE);

        return adContainer;
    }

    /**
     * Touches views, so it must run on the UI thread; the overlay is added to the frame layout
     * only once and then reused.
     */
    private RelativeLayout getAdLayout(GameActivity activity) {
        if (_adLayout == null) {
            _adLayout = new RelativeLayout(activity);
            _adLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            _adLayout.setBackgroundColor(0x00000000);
            _adLayout.setVisibility(View.GONE);

            activity.getFrameLayout().addView(_adLayout);
        }

        return _adLayout;
    }

    /**
     * True only when the overlay is visible with at least one child. A tag of zero or less, or an
     * overlay with no tag, matches any layout; otherwise the stored tag must equal it, and a tag
     * that cannot be read as an Integer is logged and counted as a match.
     */
    boolean isAdVisible(int tag) {
        if (_adLayout == null || _adLayout.getVisibility() != View.VISIBLE || _adLayout.getChildCount() <= 0) {
            return false;
        }
        if (tag <= 0 || _adLayout.getTag() == null) {
            return true;
        }

        try {
            int tagID = (Integer) _adLayout.getTag();

            return tagID == tag;
        } catch (Exception e) {
            Log.e(TAG, "QQ BannerAd isAdVisible Error => " + e, e);
        }

        return true;
    }

    /**
     * 删除广告条布局中的所有广告条对象
     */
    private boolean clearAdLayout(boolean onUiThread) {
        if (_adLayout == null) {
            return false;
        }

        final boolean visible = _adLayout.getVisibility() == View.VISIBLE;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Detaching the banner first lets a later show add it to a new container.
                    if (mBannerAd.getParent() != null) {
                        ((ViewGroup) mBannerAd.getParent()).removeView(mBannerAd);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "QQ BannerAd remove banner from parent exception => " + e, e);
                }

                try {
                    _adLayout.removeAllViews();
                    _adLayout.setTag(null);
                    _adLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e(TAG, "QQ BannerAd clearAdLayout Error => " + e, e);
                }
            }
        };

        if (onUiThread) {
            _activity.runOnUiThread(runnable);
        } else {
            runnable.run();
        }

        return visible;
    }

    /**
     * A null error gives null code and message, and QQAdProvider.isForbiddenError decides whether
     * the status goes straight to 0.
     */
    @Override
    public void onNoAD(AdError e) {
        Integer errorCode = null;
        String errorMsg = null;
        if (e != null) {
            errorCode = e.getErrorCode();
            errorMsg = e.getErrorMsg();
        }

        Log.e(TAG, "QQ BannerAd onNoAD => " + errorCode + " : " + errorMsg);
        onFail(QQAdProvider.isForbiddenError(e), errorCode, errorMsg);
    }

    /**
     * A received ad clears the failure streak and becomes ready; its age is still measured from
     * the load call in loadAd.
     */
    @Override
    public void onADReceive() {
        Log.d(TAG, "QQ BannerAd onADReceive.");
        failCount = 0;
        adStatus = 3;

        ADManager.getInstance().onAdEvent(4, 2, QQAdProvider.providerId, _adId, null);
    }

    @Override
    public void onADExposure() {
        Log.d(TAG, "QQ BannerAd onADExposure.");
        ADManager.getInstance().onAdEvent(4, 3, QQAdProvider.providerId, _adId, null);
    }

    /**
     * A close from the banner's own control takes the same path as the close button, so the
     * overlay is cleared and the closed event sent.
     */
    @Override
    public void onADClosed() {
        Log.d(TAG, "QQ BannerAd onADClosed.");
        closeBannerAd();
    }

    @Override
    public void onADClicked() {
        Log.d(TAG, "QQ BannerAd onADClicked.");
        ADManager.getInstance().onAdEvent(4, 4, QQAdProvider.providerId, _adId, null);
    }

    @Override
    public void onADLeftApplication() {
        Log.d(TAG, "QQ BannerAd onADLeftApplication.");
    }

    @Override
    public void onADOpenOverlay() {
        Log.d(TAG, "QQ BannerAd onADOpenOverlay.");
    }

    @Override
    public void onADCloseOverlay() {
        Log.d(TAG, "QQ BannerAd onADCloseOverlay.");
    }

    int getAdStatus() {
        return adStatus;
    }
}
