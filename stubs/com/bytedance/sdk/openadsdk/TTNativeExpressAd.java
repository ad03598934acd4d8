// Stand-in for the TT ad SDK (which cannot be had here), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * An express (template) ad. render() hands the placeholder view to onRenderSuccess; onAdShow fires
 * once per render when the view is attached to a window, followed by onVideoAdComplete on the video
 * listener. Tapping the view fires onAdClicked.
 */
public class TTNativeExpressAd {
    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public interface AdInteractionListener extends ExpressAdInteractionListener {
        void onAdDismiss();
    }

    public interface ExpressVideoAdListener {
        void onVideoLoad();

        void onVideoError(int errorCode, int extraCode);

        void onVideoAdStartPlay();

        void onVideoAdPaused();

        void onVideoAdContinuePlay();

        void onProgressUpdate(long current, long duration);

        void onVideoAdComplete();

        void onClickRetry();
    }

    private final Context context;
    private final float widthDp;
    private final float heightDp;
    private ExpressAdInteractionListener listener;
    private ExpressVideoAdListener videoListener;
    private TextView view;
    private boolean shown;
    private Dialog dialog;

    TTNativeExpressAd(Context context, AdSlot slot) {
        this.context = context;
        this.widthDp = slot.getExpressViewAcceptedWidth();
        // A height of 0 means "any height"; the ad then comes out square.
        this.heightDp = slot.getExpressViewAcceptedHeight() > 0 ? slot.getExpressViewAcceptedHeight() : widthDp;
    }

    /** Nothing rotates here. */
    public void setSlideIntervalTime(int intervalMs) {
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setVideoAdListener(ExpressVideoAdListener videoListener) {
        this.videoListener = videoListener;
    }

    public void render() {
        TTStub.post(() -> {
            if (view == null) {
                view = TTStub.placeholder(context);
                view.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onAdClicked(v, 1);
                    }
                });
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        onShown();
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                    }
                });
            }
            TTStub.detach(view);
            shown = false;
            if (listener != null) {
                listener.onRenderSuccess(view, widthDp, heightDp);
            }
        });
    }

    private void onShown() {
        if (shown || listener == null) {
            return;
        }
        shown = true;
        listener.onAdShow(view, 1);
        if (videoListener != null) {
            videoListener.onVideoAdComplete();
        }
    }

    /** Shows the rendered view in a dialog; its "关闭" control dismisses it and fires onAdDismiss. */
    public void showInteractionExpressAd(Activity activity) {
        TTStub.detach(view);
        TextView close = TTStub.control(activity, "关闭", v -> {
            dialog.dismiss();
            dialog = null;
            if (listener instanceof AdInteractionListener) {
                ((AdInteractionListener) listener).onAdDismiss();
            }
        });
        dialog = TTStub.dialog(activity, view, close);
        dialog.show();
    }

    /** Drops the listeners (and an open dialog) without further callbacks. */
    public void destroy() {
        listener = null;
        videoListener = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
