// Stand-in for the KS ad SDK, which cannot be had here; written for this project from its callers.
package com.kwad.sdk.api;

import android.app.Activity;

/**
 * Shown as a dialog: onAdShow and onVideoPlayStart on show, onAdClosed then onPageDismiss on close.
 * With "ks.stub.play.error" true the show only fires onVideoPlayError.
 */
public class KsInterstitialAd {
    private AdInteractionListener listener;

    KsInterstitialAd() {
    }

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onAdClosed();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoPlayStart();

        void onSkippedAd();
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void showInterstitialAd(Activity activity, KsVideoPlayConfig config) {
        if (KsStub.playError()) {
            listener.onVideoPlayError(KsStub.PLAY_ERROR_CODE, KsStub.PLAY_ERROR_EXTRA);
            return;
        }
        KsStub.showDialog(activity, () -> listener.onAdClicked(), () -> {
            listener.onAdClosed();
            listener.onPageDismiss();
        });
        listener.onAdShow();
        listener.onVideoPlayStart();
    }
}
