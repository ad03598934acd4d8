// Stand-in for the QQ (GDT) ad SDK, which cannot be had here; written for this project from its callers.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.StandIn;

import java.util.List;

/**
 * One loaded native ad. Pattern type ("qq.stub.pattern") and ECPM level ("qq.stub.ecpm") come
 * from settings. Taps on the bound click views (and on a bound MediaView) report a click.
 */
public class NativeUnifiedADData {

    private final int patternType = StandIn.patternType();
    private NativeADEventListener eventListener;
    private NativeADMediaListener mediaListener;

    NativeUnifiedADData() {
    }

    public int getAdPatternType() {
        return patternType;
    }

    public String getTitle() {
        return "Stand-in ad";
    }

    public String getDesc() {
        return "A placeholder ad";
    }

    public String getIconUrl() {
        return "";
    }

    public String getECPMLevel() {
        return StandIn.ecpmLevel();
    }

    public void setNativeAdEventListener(NativeADEventListener listener) {
        eventListener = listener;
    }

    /** Exposure is posted, so a listener set right after binding still receives it. */
    public void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams params,
            List<View> clickViews) {
        for (View view : clickViews) {
            view.setOnClickListener(v -> clicked());
        }
        StandIn.post(() -> {
            if (eventListener != null) {
                eventListener.onADExposed();
            }
        });
    }

    public void bindImageViews(List<ImageView> imageViews, int defaultImage) {
        for (ImageView view : imageViews) {
            view.setImageDrawable(new ColorDrawable(0xFFDDDDDD));
        }
    }

    /** Puts an "AD" placeholder in the view and plays at once: init, start, then completed (or "qq.stub.video.error"). */
    public void bindMediaView(MediaView mediaView, VideoOption option, final NativeADMediaListener listener) {
        mediaListener = listener;
        mediaView.removeAllViews();
        TextView label = StandIn.label(mediaView.getContext(), "AD");
        label.setBackgroundColor(0xFFDDDDDD);
        mediaView.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mediaView.setOnClickListener(v -> {
            listener.onVideoClicked();
            clicked();
        });
        StandIn.post(() -> {
            listener.onVideoInit();
            listener.onVideoStart();
            AdError error = StandIn.videoError();
            if (error != null) {
                listener.onVideoError(error);
            } else {
                listener.onVideoCompleted();
            }
        });
    }

    public void preloadVideo(final VideoPreloadListener listener) {
        StandIn.post(() -> listener.onVideoCached());
    }

    /** Resumes a bound video: reports onVideoResume. */
    public void resume() {
        if (mediaListener != null) {
            StandIn.post(() -> mediaListener.onVideoResume());
        }
    }

    public void destroy() {
    }

    private void clicked() {
        if (eventListener != null) {
            eventListener.onADClicked();
        }
    }
}
