// Stand-in for the QQ (GDT) ad SDK, which cannot be had here; written for this project from its callers.
package com.qq.e.ads.splash;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.StandIn;

/**
 * Adds an "AD" placeholder with a "跳过" (skip) control to the container, ticks once a second and
 * ends with onADDismissed after SHOW_MS, or at once on skip.
 */
public class SplashAD {

    private static final long SHOW_MS = 3000;

    private final Context context;
    private final String posId;
    private final SplashADListener listener;
    private boolean dismissed;

    /**
     * The fetchDelay argument is ignored in this stub and the load is posted with no time limit,
     * while in the GDT SDK fetchDelay bounds how long fetching the splash ad may take.
     */
    public SplashAD(Context context, String posId, SplashADListener listener, int fetchDelay) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAndShowIn(final ViewGroup container) {
        StandIn.post(() -> {
            AdError error = StandIn.loadError(posId);
            if (error != null) {
                listener.onNoAD(error);
                return;
            }
            listener.onADLoaded(StandIn.expireTimestamp());
            container.addView(placeholder(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onADPresent();
            listener.onADExposure();
            for (long t = 0; t < SHOW_MS; t += 1000) {
                final long left = SHOW_MS - t;
                StandIn.postDelayed(() -> {
                    if (!dismissed) {
                        listener.onADTick(left);
                    }
                }, t);
            }
            StandIn.postDelayed(() -> dismiss(), SHOW_MS);
        });
    }

    private FrameLayout placeholder() {
        FrameLayout layout = new FrameLayout(context);
        TextView ad = StandIn.label(context, "AD");
        ad.setBackgroundColor(0xFFDDDDDD);
        ad.setOnClickListener(v -> listener.onADClicked());
        layout.addView(ad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        TextView skip = StandIn.label(context, "跳过");
        skip.setOnClickListener(v -> dismiss());
        layout.addView(skip, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return layout;
    }

    private void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        listener.onADDismissed();
    }
}
