// Stand-in for the TT ad SDK (which cannot be had here), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

/**
 * Shown as a dialog: onAdShow when it shows, onAdVideoBarClick on tapping the ad, "关闭" fires
 * onVideoComplete then onAdClose, "跳过" fires onSkippedVideo then onAdClose.
 */
public class TTFullScreenVideoAd {
    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    private FullScreenVideoAdInteractionListener listener;

    TTFullScreenVideoAd() {
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity, TTAdConstant.RitScenes scenes, String sceneName) {
        TTStub.showVideo(activity, listener::onAdShow, listener::onAdVideoBarClick, listener::onSkippedVideo,
                listener::onVideoComplete, listener::onAdClose);
    }
}
