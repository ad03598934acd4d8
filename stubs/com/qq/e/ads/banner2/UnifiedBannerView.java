// Stand-in for the QQ (GDT) ad SDK, which cannot be had here; written for this project from its callers.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.StandIn;

/** The banner is itself the placeholder view: an "AD" label; tapping it reports a click. */
public class UnifiedBannerView extends FrameLayout {

    private final String posId;
    private final UnifiedBannerADListener listener;
    private boolean loaded;
    private boolean exposed;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
        TextView label = StandIn.label(activity, "AD");
        label.setBackgroundColor(0xFFDDDDDD);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setOnClickListener(v -> listener.onADClicked());
    }

    public void loadAD() {
        loaded = false;
        exposed = false;
        StandIn.post(() -> {
            AdError error = StandIn.loadError(posId);
            if (error != null) {
                listener.onNoAD(error);
                return;
            }
            loaded = true;
            listener.onADReceive();
        });
    }

    /** Exposure is reported once per load, when the loaded banner is first attached to a window. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded && !exposed) {
            exposed = true;
            StandIn.post(() -> listener.onADExposure());
        }
    }

    public void destroy() {
        loaded = false;
    }
}
