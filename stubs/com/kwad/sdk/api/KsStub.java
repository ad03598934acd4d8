// Stand-in for the KS ad SDK, which cannot be had here; written for this project from its callers.
package com.kwad.sdk.api;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Shared by the stand-in's ads: the play-error setting and the full-screen placeholder dialog. */
final class KsStub {
    static final int PLAY_ERROR_CODE = 1;
    static final int PLAY_ERROR_EXTRA = 0;

    private KsStub() {
    }

    /** System property "ks.stub.play.error" = true makes video playback fail. */
    static boolean playError() {
        return Boolean.getBoolean("ks.stub.play.error");
    }

    /** Shows a dialog with an "AD" view (tap runs onClick) and a "关闭" control (dismisses, then runs onClose). */
    static Dialog showDialog(Activity activity, final Runnable onClick, final Runnable onClose) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);

        TextView ad = new TextView(activity);
        ad.setText("AD");
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(v -> onClick.run());
        root.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView close = new TextView(activity);
        close.setText("关闭");
        close.setOnClickListener(v -> {
            dialog.dismiss();
            onClose.run();
        });
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        dialog.setCancelable(false);
        dialog.setContentView(root);
        dialog.show();
        return dialog;
    }
}
