// Stand-in for the KS ad SDK, which cannot be had here; written for this project from its callers.
package com.kwad.sdk.api;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Material type and image urls come from the system properties "ks.stub.material" (default 2) and
 * "ks.stub.image.urls" (comma separated, default http://127.0.0.1/ks_ad.png; an empty entry gives
 * an invalid image). With "ks.stub.play.error" true the video fires onVideoPlayError.
 */
public class KsNativeAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoPlayListener videoPlayListener;

    KsNativeAd() {
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, KsNativeAd ad);

        void onAdShow(KsNativeAd ad);

        boolean handleDownloadDialog(DialogInterface.OnClickListener listener);
    }

    public interface VideoPlayListener {
        void onVideoPlayStart();

        void onVideoPlayComplete();

        void onVideoPlayError(int code, int extra);
    }

    /** 1 video, 2 single image, 3 group image. */
    public int getMaterialType() {
        return Integer.getInteger("ks.stub.material", 2);
    }

    public List<KsImage> getImageList() {
        List<KsImage> images = new ArrayList<>();
        for (String url : System.getProperty("ks.stub.image.urls", "http://127.0.0.1/ks_ad.png").split(",", -1)) {
            images.add(new KsImage(url.trim()));
        }
        return images;
    }

    public void setVideoPlayListener(VideoPlayListener listener) {
        videoPlayListener = listener;
    }

    public View getVideoView(Context context, KsAdVideoPlayConfig config) {
        TextView view = new TextView(context);
        view.setText("AD");
        handler.post(() -> {
            if (videoPlayListener == null) {
                return;
            }
            if (KsStub.playError()) {
                videoPlayListener.onVideoPlayError(KsStub.PLAY_ERROR_CODE, KsStub.PLAY_ERROR_EXTRA);
                return;
            }
            videoPlayListener.onVideoPlayStart();
            videoPlayListener.onVideoPlayComplete();
        });
        return view;
    }

    /** Each click view fires onAdClicked; onAdShow follows on the main thread. */
    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, final AdInteractionListener listener) {
        for (View clickView : clickViews) {
            clickView.setOnClickListener(v -> listener.onAdClicked(v, KsNativeAd.this));
        }
        handler.post(() -> listener.onAdShow(KsNativeAd.this));
    }
}
