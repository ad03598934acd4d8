// Stand-in for the QQ (GDT) ad SDK, which cannot be had here; written for this project from its callers.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.StandIn;

/**
 * The express ad is itself the placeholder view: an "AD" label; tapping it reports a click.
 * render() answers with onRenderSuccess (onRenderFail when "qq.stub.render.fail" is true). The
 * first attach to a window reports exposure and, for a video (pattern type 2), plays it at once.
 */
public class NativeExpressADView extends FrameLayout {

    private final NativeExpressAD.NativeExpressADListener listener;
    private final int patternType = StandIn.patternType();
    private NativeExpressMediaListener mediaListener;
    private boolean exposed;

    NativeExpressADView(Context context, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.listener = listener;
        TextView label = StandIn.label(context, "AD");
        label.setBackgroundColor(0xFFDDDDDD);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(v -> listener.onADClicked(this));
    }

    public String getECPMLevel() {
        return StandIn.ecpmLevel();
    }

    public void preloadVideo() {
    }

    public void setMediaListener(NativeExpressMediaListener listener) {
        mediaListener = listener;
    }

    public void render() {
        StandIn.post(() -> {
            if (StandIn.renderFails()) {
                listener.onRenderFail(this);
            } else {
                listener.onRenderSuccess(this);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (exposed) {
            return;
        }
        exposed = true;
        StandIn.post(() -> {
            listener.onADExposure(this);
            if (patternType == 2 && mediaListener != null) {
                mediaListener.onVideoInit(this);
                mediaListener.onVideoStart(this);
                AdError error = StandIn.videoError();
                if (error != null) {
                    mediaListener.onVideoError(this, error);
                } else {
                    mediaListener.onVideoComplete(this);
                }
            }
        });
    }

    public void destroy() {
    }
}
