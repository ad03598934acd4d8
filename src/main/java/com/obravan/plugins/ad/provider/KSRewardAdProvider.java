/*
 * Runs one rewarded video ad unit through an integer status (see the field comment) and forwards
 * each load, show and playback event to ADManager. loadAd asks the SDK for an ad on the UI thread.
 * The SDK answers through onRewardVideoAdLoad or onError, which leave the status ready or failed.
 * showRewardAd plays the ready ad, and the interaction callbacks report its progress, each tagged
 * with the caller's adPosTag. onUpdate has to be called from outside on a regular basis: it turns
 * a stale ready ad back to idle and lifts the error state once its interval has passed.
 */
package com.obravan.plugins.ad.provider;

import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.StrUtils;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsVideoPlayConfig;

import java.util.List;

import org.json.JSONObject;

/**
 * One instance takes both roles, so a single object receives the load result and then the playback
 * callbacks for the ad it loaded.
 */
public class KSRewardAdProvider implements KsLoadManager.RewardVideoAdListener,
        KsRewardVideoAd.RewardAdInteractionListener {
    private static final String TAG = "ENJOY_AD";

    private final GameActivity _activity;
    /**
     * Placement id used to build each load scene, and reported as a string in every event.
     */
    private final long _adId;

    /**
     * Holds the ad only from a successful load until the next show attempt. It is set to null when
     * a load starts and in the finally block of every show.
     */
    private KsRewardVideoAd mRewardVideoAd;

    /**
     * Written when the request is issued, not when the ad arrives, so expiry in onUpdate is
     * measured from the request.
     */
    private long adLoadTimestamp = 0;
    private long failTimestamp = 0;
    /**
     * Counts consecutive failures, because a successful load resets it. If AD_ERROR_MAX were 3,
     * the fourth failure gives 4 > 3 and sets status 0.
     */
    private int failCount = 0;
    // 0 error, 1 idle, 2 loading, 3 ready, 4 showing, 5 closed
    private int adStatus = 1;

    /**
     * Placement tag parsed from the show params and attached to every reported event. It is
     * cleared when a load starts, after a failure and after dismissal.
     */
    private Integer adPosTag = null;

    KSRewardAdProvider(GameActivity activity, long adId) {
        _activity = activity;
        _adId = adId;
    }

    /**
     * 加载广告内容
     */
    int loadAd() {
        // Because the tag is cleared here, load-success and load-failure events carry a null tag.
        adPosTag = null;

        // A load already in flight is refused, returning 2, and so is the error state, returning 0.
        // Every other state starts a new load and returns 1, even while ready or showing.
        if (adStatus == 2) {
            Log.w(TAG, "KS RewardAd is in Loading");
            return 2;
        }
        // Status 0 blocks loading until onUpdate resets it.
        if (adStatus == 0) {
            return 0;
        }

        // Setting the status before posting the Runnable makes a second call, made before the
        // Runnable runs, return 2.
        adStatus = 2;
        mRewardVideoAd = null;

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "KS RewardAd Loading Ad => " + _adId);
                try {
                    KsScene scene = new KsScene.Builder(_adId).build();
                    KsAdSDK.getLoadManager().loadRewardVideoAd(scene, KSRewardAdProvider.this);
                    adLoadTimestamp = System.currentTimeMillis();
                } catch (Exception e){
                    Log.e(TAG, "KS RewardAd loadRewardVideoAd Error => " + e, e);
                    // A request that throws at once still counts as a failure, so the status
                    // leaves 2 instead of staying stuck in loading.
                    onFail();
                }
            }
        });
        return 1;
    }

    /**
     * The comparisons are strict, so an ad whose age is exactly AD_EXPIRE_MS is still ready. An
     * expired ad keeps its object in mRewardVideoAd, but showRewardAd refuses it because the
     * status is no longer 3.
     */
    void onUpdate() {
        if (adStatus == 3
            && System.currentTimeMillis() - adLoadTimestamp > KSAdProvider.AD_EXPIRE_MS) {
            Log.w(TAG, "KS RewardAd Expired => " + (System.currentTimeMillis() - adLoadTimestamp) + " > " + KSAdProvider.AD_EXPIRE_MS / 1000);
            adStatus = 1;
        }

        if (adStatus == 0
                && System.currentTimeMillis() - failTimestamp > KSAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
            Log.w(TAG, "KS RewardAd Error Reset => " + (System.currentTimeMillis() - failTimestamp) / 1000 + " > " + KSAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000);
            failCount = 0;
            adStatus = 1;
        }
    }

    private void onFail() {
        onFail(null, null);
    }

    /**
     * Also reached from show and playback errors, so a failure during showing moves the status
     * from 4 to 1 or 0. The status becomes 0 only after the count exceeds AD_ERROR_MAX; otherwise
     * it becomes 1, so the next loadAd retries.
     */
    private void onFail(Integer errorCode, String errorMessage) {
        Log.d(TAG, "KS RewardAd onFail => " + failCount + " : " + errorCode + " : " + errorMessage);
        failCount ++;
        failTimestamp = System.currentTimeMillis();
        adStatus = failCount > KSAdProvider.AD_ERROR_MAX
                ? 0
                : 1;

        ADManager.getInstance()
                .onAdEvent(7,
                        1,
                        KSAdProvider.providerId,
                        String.valueOf(_adId),
                        Reporter.getAdEventParams(adPosTag, errorCode, errorMessage));

        // The tag is cleared only after the report, so the failure event still carries it.
        adPosTag = null;
    }

    /**
     * 尝试展示广告内容
     */
    int showRewardAd(String params) {
        // Returns 0 unless an ad is ready. A return of 1 only means the show was posted; the
        // outcome arrives through the callbacks.
        if (adStatus != 3) {
            Log.e(TAG, "KS RewardAd is not ready.");
            return 0;
        }

        // Set synchronously so a repeated call is refused before the posted Runnable runs.
        adStatus = 4;
        adPosTag = null;
        if (StrUtils.isNotEmpty(params)) {
            try {
                // Malformed JSON or a missing key leaves the tag null, and the ad is shown anyway.
                adPosTag = new JSONObject(params).getInt("adPosTag");
            } catch (Exception e) {
                Log.e(TAG, "KS RewardAd showRewardVideoAd Param Error => " + params, e);
            }
        }
        // The Runnable uses this captured reference, so it still shows this ad even if a loadAd
        // call made before the Runnable runs sets the field to null.
        final KsRewardVideoAd ad = mRewardVideoAd;

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Orientation code 0 selects landscape playback; any other value selects portrait.
                boolean isLandscape = BaseUtils.getGameOrientation() == 0;
                Log.i(TAG, "KS RewardAd showRewardVideoAd : " + isLandscape);
                try {
                    KsVideoPlayConfig config = new KsVideoPlayConfig.Builder().showLandscape(isLandscape).build();
                    ad.showRewardVideoAd(_activity, config);
                } catch (Exception e) {
                    Log.e(TAG, "KS RewardAd showRewardVideoAd Error => " + e, e);
                    onFail();
                } finally {
                    // Runs after success as well as failure, so each loaded ad gets at most one
                    // show attempt.
                    mRewardVideoAd = null;
                }
            }
        });

        return 1;
    }

    /**
     * 回调广告展示过程中的各种事件，如开始展示、
     * 展示错误、广告关闭、奖励验证回调、视频缓存成
     * 功或者视频素材出错！
     *
     */
    @Override
    public void onError(int code, String msg) {
        Log.e(TAG, "KS RewardAd onError => " + code + " : " + msg);
        onFail(code, msg);
    }

    @Override
    public void onRequestResult(int adNumber) {
        Log.d(TAG, "KS RewardAd onRequestResult => " + adNumber);
    }

    @Override
    public void onRewardVideoAdLoad(List<KsRewardVideoAd> adList) {
        Log.d(TAG, "KS RewardAd onRewardVideoAdLoad.");

        // Only the first ad is used. An empty list, a null list or a null first entry each count
        // as one failure.
        if (adList == null || adList.isEmpty()) {
            Log.w(TAG, "KS onRewardVideoAdLoad No Ad");
            onFail();
            return;
        }

        mRewardVideoAd = adList.get(0);
        if (mRewardVideoAd == null) {
            onFail();
            return;
        }

        // The listener is attached before the status becomes 3, so any shown ad reports back to
        // this instance.
        mRewardVideoAd.setRewardAdInteractionListener(this);
        failCount = 0;
        adStatus = 3;
        ADManager.getInstance()
                .onAdEvent(7,
                        2,
                        KSAdProvider.providerId,
                        String.valueOf(_adId),
                        Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onAdClicked() {
        Log.d(TAG, "KS RewardAd onAdClicked.");
        ADManager.getInstance()
                .onAdEvent(7,
                        4,
                        KSAdProvider.providerId,
                        String.valueOf(_adId),
                        Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onPageDismiss() {
        Log.d(TAG, "KS RewardAd onPageDismiss.");
        // After closing, the status stays 5 until loadAd is called again. A load started while it
        // showed keeps its own status.
        if (adStatus == 4) {
            adStatus = 5;
        }
        ADManager.getInstance()
                .onAdEvent(7,
                        5,
                        KSAdProvider.providerId,
                        String.valueOf(_adId),
                        Reporter.getAdEventParams(adPosTag));
        adPosTag = null;
    }

    @Override
    public void onVideoPlayError(int code, int extra) {
        Log.e(TAG, "KS RewardAd onVideoPlayError => " + code + " : " + extra);
        // The SDK's extra int is passed on as the message string of the failure event.
        onFail(code, String.valueOf(extra));
    }

    @Override
    public void onVideoPlayEnd() {
        Log.d(TAG, "KS RewardAd onVideoComplete.");
        ADManager.getInstance()
                .onAdEvent(7,
                        7,
                        KSAdProvider.providerId,
                        String.valueOf(_adId),
                        Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onVideoSkipToEnd(long playDuration) {
        Log.d(TAG, "KS RewardAd onVideoSkipToEnd => " + playDuration);
    }

    @Override
    public void onVideoPlayStart() {
        Log.d(TAG, "KS RewardAd onVideoPlayStart.");
        ADManager.getInstance()
                .onAdEvent(7,
                        3,
                        KSAdProvider.providerId,
                        String.valueOf(_adId),
                        Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onRewardVerify() {
        Log.d(TAG, "KS RewardAd onRewardVerify.");
        ADManager.getInstance()
                .onAdEvent(7,
                        6,
                        KSAdProvider.providerId,
                        String.valueOf(_adId),
                        Reporter.getAdEventParams(adPosTag));
    }

    int getAdStatus() {
        return adStatus;
    }
}
