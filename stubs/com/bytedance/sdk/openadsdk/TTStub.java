// Stand-in for the TT ad SDK (which cannot be had here), written for this project from its callers.
// Shared helpers of the stand-in: main-thread posting and the placeholder views.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class TTStub {
    static final int ERROR_NO_CODE_ID = -1;
    static final String MSG_NO_CODE_ID = "code id is empty or unknown";

    private TTStub() {
    }

    /** Empty, or not a number as every real code id is. */
    static boolean isUnknown(String codeId) {
        return codeId == null || !codeId.matches("[0-9]+");
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void postDelayed(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    /** The ad itself: a plain view with the word "AD". */
    static TextView placeholder(Context context) {
        TextView view = new TextView(context);
        view.setText("AD");
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /** A tappable text control, such as "关闭" or "跳过". */
    static TextView control(Context context, String text, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setOnClickListener(onClick);
        return view;
    }

    /** A dialog holding a row of controls above the ad view. It is not shown yet. */
    static Dialog dialog(Activity activity, View ad, View... controls) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        for (View control : controls) {
            bar.addView(control);
        }
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(ad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setContentView(root);
        return dialog;
    }

    /**
     * Shows a full-screen video as a dialog: shown when it shows, barClick on tapping the ad;
     * "跳过" fires skipped, "关闭" fires completed, and either then closed.
     */
    static void showVideo(Activity activity, Runnable shown, Runnable barClick, Runnable skipped,
                          Runnable completed, Runnable closed) {
        TextView ad = placeholder(activity);
        ad.setOnClickListener(v -> barClick.run());
        Dialog[] dialog = new Dialog[1];
        TextView skip = control(activity, "跳过", v -> {
            dialog[0].dismiss();
            skipped.run();
            closed.run();
        });
        TextView close = control(activity, "关闭", v -> {
            dialog[0].dismiss();
            completed.run();
            closed.run();
        });
        dialog[0] = dialog(activity, ad, skip, close);
        dialog[0].setOnShowListener(d -> shown.run());
        dialog[0].show();
    }

    static void detach(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
