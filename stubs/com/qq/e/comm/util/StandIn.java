// Stand-in for the QQ (GDT) ad SDK, which cannot be had here; written for this project from its callers.
// Shared helpers of the stand-in: settings read from system properties, main-thread posting,
// placeholder views and the full-screen dialog.
package com.qq.e.comm.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class StandIn {

    /** Error code of a load whose slot id is empty: a plain "no ad", not one the project treats as forbidden. */
    public static final int NO_AD = 5001;

    private StandIn() {
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void postDelayed(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    /** The error a load answers with, or null for success. "qq.stub.error.code" makes every load fail. */
    public static AdError loadError(String posId) {
        String code = System.getProperty("qq.stub.error.code");
        if (code != null && code.length() > 0) {
            return new AdError(Integer.parseInt(code), System.getProperty("qq.stub.error.msg", "stand-in error"));
        }
        if (posId == null || posId.length() == 0) {
            return new AdError(NO_AD, "no ad: empty slot id");
        }
        return null;
    }

    /** The error of a video once it plays, or null; set by "qq.stub.video.error". */
    public static AdError videoError() {
        Integer code = Integer.getInteger("qq.stub.video.error");
        return code == null ? null : new AdError(code, "stand-in video error");
    }

    public static boolean renderFails() {
        return Boolean.getBoolean("qq.stub.render.fail");
    }

    public static String ecpmLevel() {
        return System.getProperty("qq.stub.ecpm", "1000");
    }

    public static int patternType() {
        return Integer.getInteger("qq.stub.pattern", 1);
    }

    public static int count(int requested) {
        return Integer.getInteger("qq.stub.count", requested);
    }

    /** Expiry of a freshly loaded ad, on the SystemClock.elapsedRealtime clock. */
    public static long expireTimestamp() {
        return SystemClock.elapsedRealtime() + Long.getLong("qq.stub.expire.ms", 30 * 60 * 1000L);
    }

    public static VideoAdValidity validity(boolean shown, long expireTimestamp) {
        if (shown) {
            return VideoAdValidity.SHOWED;
        }
        String value = System.getProperty("qq.stub.validity");
        if (value != null && value.length() > 0) {
            return VideoAdValidity.valueOf(value);
        }
        return SystemClock.elapsedRealtime() < expireTimestamp ? VideoAdValidity.VALID : VideoAdValidity.OVERDUE;
    }

    public static TextView label(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(8, 8, 8, 8);
        return view;
    }

    /**
     * A full-screen dialog holding the "AD" placeholder and a "关闭" control. Tapping the
     * placeholder runs onClick; the close control runs beforeClose, then dismisses the dialog.
     * The dialog is returned unshown.
     */
    public static Dialog fullScreenDialog(Context context, final Runnable onClick, final Runnable beforeClose) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView close = label(context, "关闭");
        close.setOnClickListener(v -> {
            if (beforeClose != null) {
                beforeClose.run();
            }
            dialog.dismiss();
        });
        TextView ad = label(context, "AD");
        ad.setBackgroundColor(0xFFDDDDDD);
        ad.setOnClickListener(v -> onClick.run());
        root.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(ad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(root);
        return dialog;
    }
}
