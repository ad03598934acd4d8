// Stand-in for the TT ad SDK (which cannot be had here), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.util.Log;

/**
 * Shown as a dialog (logging the slot's user id): onAdShow when it shows, onAdVideoBarClick on tapping the ad, "关闭" fires
 * onVideoComplete, onRewardVerify and onAdClose, "跳过" fires onSkippedVideo and onAdClose.
 * Settings (system properties):
 * tt.stub.expire.ms - expiry as an offset from load time in ms (default one year);
 * tt.stub.reward.valid - the rewardVerify flag passed to onRewardVerify (default true).
 */
public class TTRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onSkippedVideo();
    }

    private final String userId;
    private final long expirationTimestamp;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(String userId) {
        this.userId = userId;
        expirationTimestamp = System.currentTimeMillis() + Long.getLong("tt.stub.expire.ms", 365L * 24 * 60 * 60 * 1000);
    }

    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity, TTAdConstant.RitScenes scenes, String sceneName) {
        Log.d("TTStub", "reward video for user " + userId);
        TTStub.showVideo(activity, listener::onAdShow, listener::onAdVideoBarClick, listener::onSkippedVideo, () -> {
            listener.onVideoComplete();
            boolean valid = Boolean.parseBoolean(System.getProperty("tt.stub.reward.valid", "true"));
            listener.onRewardVerify(valid, 1, "reward", 0, "");
        }, listener::onAdClose);
    }
}
