/*
 * Wraps one rewarded-video slot of the Pangle SDK in a small state machine held in adStatus.
 * loadAd starts an asynchronous request on the UI thread, and the SDK answers through
 * onRewardVideoAdLoad or onError. showRewardAd plays the loaded ad, and onAdClose frees the slot
 * for the next load. onUpdate is meant to be polled: it expires stale ads and lifts the error
 * lockout that onFail sets after repeated failures. Load, show, click, close, reward and failure
 * events are all forwarded to ADManager with the current adPosTag.
 */
package com.obravan.plugins.ad.provider;

import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.StrUtils;

import org.json.JSONObject;

/**
 * 穿山甲
 */
public class TTRewardAdProvider implements TTAdNative.RewardVideoAdListener, TTRewardVideoAd.RewardAdInteractionListener {

    private static final String TAG = "ENJOY_AD";

    /**
     * Set just before the request is sent, not when the ad arrives, so onUpdate measures the ad's
     * age from the start of loading.
     */
    private long adLoadTimestamp = 0;

    /**
     * Time of the last failure; onUpdate uses it to decide when status 0 may reset to idle.
     */
    private long failTimestamp = 0;
    /**
     * Consecutive failures; a successful load or an error reset sets it back to 0.
     */
    private int failCount = 0;

    // 0 错误, 1 空闲, 2 加载中, 3 已加载, 4 播放中, 5 已关闭
    private int adStatus = 1;

    /**
     * Placement tag parsed from showRewardAd's params and attached to every report; loadAd, onFail
     * and onAdClose clear it.
     */
    private Integer adPosTag = null;

    private final GameActivity _activity;

    /**
     * Requested size in design units, where 750 units span the screen height.
     */
    private final int _adWidthDesign;
    private final int _adHeightDesign;
    private final String _adId;
    private final int _screenOrientation;

    /**
     * Design size scaled to pixels by screen height; for example, a 1500 px tall screen gives
     * ratio 2, so 600x300 becomes 1200x600 px.
     */
    private final int _adWidth;
    private final int _adHeight;

    /**
     * Pixel size converted to dp, which is the unit the express view size in the ad slot takes.
     */
    private final int _adWidthDP;
    private final int _adHeightDP;

    /**
     * Created lazily inside the UI-thread runnable and reused for every later request.
     */
    private TTAdNative mAdNative;

    /**
     * The loaded ad waiting to be shown; null while loading and after it has been handed to the
     * SDK for display.
     */
    private TTRewardVideoAd mRewardVideoAd;

    TTRewardAdProvider(GameActivity activity, String adId, int adWidth, int adHeight, int adOrientation) {

        this._activity = activity;

        this._adId = adId;
        this._adWidthDesign = adWidth;
        this._adHeightDesign = adHeight;
        this._screenOrientation = adOrientation;

        Point size = BaseUtils.getScreenSize(activity);
        float ratio = (size.y / 750f);

        this._adWidth = (int) Math.ceil(this._adWidthDesign * ratio);
        this._adHeight = (int) Math.ceil(this._adHeightDesign * ratio);

        this._adWidthDP = BaseUtils.pxToDp(activity, this._adWidth);
        this._adHeightDP = BaseUtils.pxToDp(activity, this._adHeight);
    }

    /**
     * Returns 2 if a load is already running, 0 if locked in error, and otherwise 1. A result of 1
     * only means the request was scheduled; success or failure arrives later through the listener
     * callbacks. Loading is also accepted while an ad is loaded, playing or closed, and then any
     * loaded ad is dropped.
     */
    int loadAd() {

        adPosTag = null;

        if (adStatus == 2) {
            Log.w(TAG, "TT RewardAd is in Loading");
            return 2;
        }
        // Status 0 blocks loading until onUpdate resets it.
        if (adStatus == 0) {
            return 0;
        }

        // The status is set before the runnable is posted, so a second call made before it runs is
        // rejected as already loading.
        adStatus = 2;

        mRewardVideoAd = null;

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "TT RewardAd Loading Ad => " + _adId);

                if (App.IS_DEBUG_MODE) {
                    Log.i(TAG, "TT RewardAd Size => design : ( " + _adWidthDesign + ", " + _adHeightDesign + " ) " +
                            "display : ( " + _adWidth + ", " + _adHeight + " ) " +
                            "DP : ( " + _adWidthDP + ", " + _adHeightDP + " )");
                }

                try {

                    // 创建TT 广告请求类
                    AdSlot.Builder builder = new AdSlot.Builder()
                            .setCodeId(_adId)
                            .setExpressViewAcceptedSize(_adWidthDP, _adHeightDP)
                            .setAdLoadType(TTAdLoadType.PRELOAD);

                    // Only values 2 and 3 set an orientation; 2 is passed through as 2, 3 is
                    // mapped to 1, and any other value leaves the SDK default.
                    if (_screenOrientation == 2) {
                        builder.setOrientation(2);
                    } else if (_screenOrientation == 3) {
                        builder.setOrientation(1);
                    }

                    // 是否传递用户信息
                    if (!TextUtils.isEmpty(GameActivity.s_uid)) {
                        builder.setUserID(GameActivity.s_uid);
                    }

                    if (mAdNative == null) {
                        // 可以用同一个mAdNative做多次请求
                        mAdNative = TTAdSdk.getAdManager().createAdNative(_activity);
                    }

                    // 记录时间
                    adLoadTimestamp = System.currentTimeMillis();

                    mAdNative.loadRewardVideoAd(builder.build(), TTRewardAdProvider.this);

                } catch (Exception e) {
                    Log.e(TAG, "TT RewardAd loadRewardVideoAd Error => " + e, e);
                    // A synchronous exception counts as a failure, so the status leaves 2 and the
                    // next loadAd is not blocked.
                    onFail();
                }
            }
        });

        return 1;
    }

    /**
     * Only states 3 and 0 are acted on. A loaded ad returns to idle when either the provider's own
     * age limit or the SDK's expiration time has passed, so showRewardAd refuses it and loadAd
     * fetches a fresh one.
     */
    void onUpdate() {

        if (adStatus == 3) {

            if (System.currentTimeMillis() - adLoadTimestamp > TTAdProvider.AD_EXPIRE_MS) {

                Log.w(TAG, "TT RewardAd Load Expired : " + (System.currentTimeMillis() - adLoadTimestamp)
                        + " > " + TTAdProvider.AD_EXPIRE_MS);

                adStatus = 1;
                return;
            }

            if (mRewardVideoAd != null && System.currentTimeMillis() > mRewardVideoAd.getExpirationTimestamp()) {

                Log.w(TAG, "TT RewardAd Expired : " + System.currentTimeMillis()
                        + " > " + mRewardVideoAd.getExpirationTimestamp());

                adStatus = 1;
                return;
            }
        }

        // Once locked in error, loadAd refuses loads until this interval passes.
        if (adStatus == 0 &&
                System.currentTimeMillis() - failTimestamp > TTAdProvider.AD_ERROR_RESET_INTERVAL_MS) {

            Log.w(TAG, "TT RewardAd Error Reset => " + (System.currentTimeMillis() - failTimestamp) / 1000
                    + " > " + TTAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000);

            // 读取广告失败 , 间隔时间后重置
            this.failCount = 0;
            adStatus = 1;
        }
    }


    // --------------------------------------------------------------------------------------------------
    private void onFail() {
        onFail(null, null);
    }

    /**
     * Each failure bumps the count, and the status becomes 0 only once failCount exceeds
     * AD_ERROR_MAX; otherwise it drops to 1 so the caller may retry. For example, with
     * AD_ERROR_MAX at 3, the fourth consecutive failure locks loading.
     */
    private void onFail(Integer errCode, String errMsg) {

        Log.e(TAG, "TT RewardAd onFail => " + failCount + " : " + errCode + " : " + errMsg);

        this.failCount++;
        this.failTimestamp = System.currentTimeMillis();

        adStatus = this.failCount > TTAdProvider.AD_ERROR_MAX ? 0 : 1;

        ADManager.getInstance().onAdEvent(
                7,
                1,
                TTAdProvider.providerId,
                _adId,
                Reporter.getAdEventParams(adPosTag, errCode, errMsg));

        adPosTag = null;
    }

    /**
     * 触发展示
     */
    int showRewardAd(String params) {

        // Refuses unless an ad is loaded, and shows a toast to the player; the toast reads roughly
        // "reward video failed to load, please try again later".
        if (adStatus != 3) {
            Log.e(TAG, "TT RewardAd is not ready.");
            App.showToast("奖励视频加载失败，请稍后再试...", true);
            return 0;
        }

        // The status moves to playing before the UI runnable runs, so a second show call is
        // rejected straight away.
        adStatus = 4;
        adPosTag = null;

        if (StrUtils.isNotEmpty(params)) {
            try {
                JSONObject obj = new JSONObject(params);
                // A missing or non-integer adPosTag is only logged, and the ad is still shown with
                // a null tag.
                this.adPosTag = obj.getInt("adPosTag");
            } catch (Exception e) {
                Log.e(TAG, "TT RewardAd showRewardVideoAd Param Error => " + params, e);
            }
        }
        // Captured before posting because a loadAd call between now and the runnable would set
        // mRewardVideoAd to null.
        final TTRewardVideoAd ad = mRewardVideoAd;

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "TT RewardAd showRewardVideoAd.");

                try {

                    ad.showRewardVideoAd(_activity,
                            TTAdConstant.RitScenes.CUSTOMIZE_SCENES,
                            "default");

                } catch (Exception e) {
                    Log.e(TAG, "TT RewardAd showRewardVideoAd Error => " + e, e);
                    onFail();
                } finally {
                    // Cleared whether the show succeeded or threw, so the same ad object is never
                    // shown twice.
                    mRewardVideoAd = null;
                }
            }
        });

        return 1;
    }


    @Override
    public void onError(int code, String msg) {
        Log.e(TAG, "TT RewardAd onError => " + code + " : " + msg);
        onFail(code, msg);
    }

    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {

        // A null ad is treated as a failure so the status does not stay at 2.
        if (ad == null) {
            Log.w(TAG, "TT onRewardVideoAdLoad No Ad");
            onFail();
            return;
        }

        Log.d(TAG, "TT RewardAd onRewardVideoAdLoad, and will expire after : " +
                (ad.getExpirationTimestamp() - System.currentTimeMillis()) / 1000 + " seconds");

        this.failCount = 0;

        mRewardVideoAd = ad;
        // Routes the playback callbacks below (show, click, close, reward, skip, error) to this
        // provider.
        mRewardVideoAd.setRewardAdInteractionListener(this);

        adStatus = 3;

        ADManager.getInstance().onAdEvent(
                7,
                2,
                TTAdProvider.providerId,
                _adId,
                Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onRewardVideoCached() {
        Log.d(TAG, "TT RewardAd onRewardVideoCached.");
    }

    @Override
    public void onRewardVideoCached(TTRewardVideoAd ad) {
        Log.d(TAG, "TT RewardAd onRewardVideoCached(new).");
    }

    @Override
    public void onAdShow() {
        Log.d(TAG, "TT RewardAd onAdShow.");
        ADManager.getInstance().onAdEvent(
                7,
                3,
                TTAdProvider.providerId,
                _adId,
                Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onVideoComplete() {
        Log.d(TAG, "TT RewardAd onVideoComplete.");
        ADManager.getInstance().onAdEvent(
                7,
                7,
                TTAdProvider.providerId,
                _adId,
                Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onAdVideoBarClick() {
        Log.d(TAG, "TT RewardAd onAdVideoBarClick.");
        ADManager.getInstance().onAdEvent(
                7,
                4,
                TTAdProvider.providerId,
                _adId,
                Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onAdClose() {
        Log.d(TAG, "TT RewardAd onAdClose.");
        // Closed is neither loaded nor loading, so showRewardAd refuses and loadAd accepts the
        // next request. A load started while it played keeps its own status.
        if (adStatus == 4) {
            adStatus = 5;
        }

        ADManager.getInstance().onAdEvent(
                7,
                5,
                TTAdProvider.providerId,
                _adId,
                Reporter.getAdEventParams(adPosTag));

        adPosTag = null;
    }

    @Override
    public void onRewardVerify(boolean isRewardValid, int rewardAmount, String rewardName, int errorCode, String errorMsg) {

        Log.d(TAG, "TT RewardAd onRewardVerify => " + isRewardValid + " amount:" + rewardAmount + " name:" + rewardName +
                " errCode:" + errorCode + " errMsg:" + errorMsg);

        // A valid reward is sent as an event with the SDK's error code and message attached; an
        // invalid one is logged through logAdError instead.
        if (isRewardValid) {

            ADManager.getInstance().onAdEvent(
                    7,
                    6,
                    TTAdProvider.providerId,
                    _adId,
                    Reporter.getAdEventParams(adPosTag, errorCode, errorMsg));

        } else {

            ADManager.getInstance().logAdError(
                    7,
                    TTAdProvider.providerId,
                    _adId,
                    4,
                    errorCode,
                    errorMsg);
        }
    }

    @Override
    public void onSkippedVideo() {
        Log.d(TAG, "TT RewardAd onSkippedVideo.");

        ADManager.getInstance().onAdEvent(
                7,
                8,
                TTAdProvider.providerId,
                _adId,
                Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onVideoError() {
        Log.d(TAG, "TT RewardAd onVideoError.");
        onFail();
    }

    /**
     * Returns one of the codes listed on adStatus, from 0 to 5.
     */
    int getAdStatus() {
        return this.adStatus;
    }
}
