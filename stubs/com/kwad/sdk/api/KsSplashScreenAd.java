// Stand-in for the KS ad SDK, which cannot be had here; written for this project from its callers.
package com.kwad.sdk.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows a local placeholder instead of a fetched splash ad: the fragment fires onAdShowStart on
 * its first resume and ends itself after SHOW_MS (3 seconds) or on skip, while onAdShowError and
 * the three download-tips callbacks are never called, unlike the real SDK.
 */
public class KsSplashScreenAd {
    static final long SHOW_MS = 3000;

    KsSplashScreenAd() {
    }

    public interface SplashScreenAdInteractionListener {
        void onAdClicked();

        void onAdShowError(int code, String msg);

        void onAdShowEnd();

        void onAdShowStart();

        void onSkippedAd();

        void onDownloadTipsDialogShow();

        void onDownloadTipsDialogDismiss();

        void onDownloadTipsDialogCancel();
    }

    public Fragment getFragment(SplashScreenAdInteractionListener listener) {
        SplashFragment fragment = new SplashFragment();
        fragment.listener = listener;
        return fragment;
    }

    /**
     * An "AD" view (tap fires onAdClicked) with a "跳过" control (fires onSkippedAd). onAdShowStart
     * fires on the first onResume, and onAdShowEnd SHOW_MS later unless skipped first.
     */
    public static class SplashFragment extends Fragment {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable end = () -> finish(false);
        SplashScreenAdInteractionListener listener;
        private boolean started;
        private boolean finished;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(inflater.getContext());

            TextView ad = new TextView(inflater.getContext());
            ad.setText("AD");
            ad.setGravity(Gravity.CENTER);
            ad.setOnClickListener(v -> listener.onAdClicked());
            root.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView skip = new TextView(inflater.getContext());
            skip.setText("跳过");
            skip.setOnClickListener(v -> finish(true));
            root.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            return root;
        }

        @Override
        public void onResume() {
            super.onResume();
            if (!started) {
                started = true;
                listener.onAdShowStart();
                handler.postDelayed(end, SHOW_MS);
            }
        }

        private void finish(boolean skipped) {
            if (finished) {
                return;
            }
            finished = true;
            handler.removeCallbacks(end);
            if (skipped) {
                listener.onSkippedAd();
            } else {
                listener.onAdShowEnd();
            }
        }
    }
}
