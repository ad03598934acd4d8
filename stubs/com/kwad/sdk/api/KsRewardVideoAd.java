// Stand-in for the KS ad SDK, which cannot be had here; written for this project from its callers.
package com.kwad.sdk.api;

import android.app.Activity;

/**
 * Shown as a dialog: onVideoPlayStart on show; on close onVideoPlayEnd, onRewardVerify, then
 * onPageDismiss. With "ks.stub.play.error" true the show only fires onVideoPlayError.
 */
public class KsRewardVideoAd {
    private RewardAdInteractionListener listener;

    KsRewardVideoAd() {
    }

    public interface RewardAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoSkipToEnd(long playDuration);

        void onVideoPlayStart();

        void onRewardVerify();
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity, KsVideoPlayConfig config) {
        if (KsStub.playError()) {
            listener.onVideoPlayError(KsStub.PLAY_ERROR_CODE, KsStub.PLAY_ERROR_EXTRA);
            return;
        }
        KsStub.showDialog(activity, () -> listener.onAdClicked(), () -> {
            listener.onVideoPlayEnd();
            listener.onRewardVerify();
            listener.onPageDismiss();
        });
        listener.onVideoPlayStart();
    }
}
