// Stand-in for the TT ad SDK (which cannot be had here), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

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
    private Dialog dialog;

    TTFullScreenVideoAd() {
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity, TTAdConstant.RitScenes scenes, String sceneName) {
        TextView ad = TTStub.placeholder(activity);
        ad.setOnClickListener(v -> listener.onAdVideoBarClick());
        TextView skip = TTStub.control(activity, "跳过", v -> {
            dialog.dismiss();
            listener.onSkippedVideo();
            listener.onAdClose();
        });
        TextView close = TTStub.control(activity, "关闭", v -> {
            dialog.dismiss();
            listener.onVideoComplete();
            listener.onAdClose();
        });
        dialog = TTStub.dialog(activity, ad, skip, close);
        dialog.setOnShowListener(d -> listener.onAdShow());
        dialog.show();
    }
}
