// Stand-in for the KS ad SDK, which cannot be had here; written for this project from its callers.
package com.kwad.sdk.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Every load answers on the main thread: onError when the scene's posId is not positive, else the
 * success callback with scene.adNum ads (none when the system property "ks.stub.no.ad" is true).
 */
public class KsLoadManager {
    static final int ERROR_POS_ID = 40001;
    static final String ERROR_POS_ID_MSG = "posId is not positive";

    private final Handler handler = new Handler(Looper.getMainLooper());

    KsLoadManager() {
    }

    public interface NativeAdListener {
        void onError(int code, String msg);

        void onNativeAdLoad(List<KsNativeAd> adList);
    }

    public interface InterstitialAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onInterstitialAdLoad(List<KsInterstitialAd> adList);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onRewardVideoAdLoad(List<KsRewardVideoAd> adList);
    }

    public interface SplashScreenAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onSplashScreenAdLoad(KsSplashScreenAd splashScreenAd);
    }

    public void loadNativeAd(final KsScene scene, final NativeAdListener listener) {
        // Ads are made on the spot with no network request, unlike the real SDK, which asks its
        // servers for them.
        handler.post(() -> {
            if (scene.posId <= 0) {
                listener.onError(ERROR_POS_ID, ERROR_POS_ID_MSG);
                return;
            }
            List<KsNativeAd> ads = new ArrayList<>();
            for (int i = 0; i < count(scene); i++) {
                ads.add(new KsNativeAd());
            }
            listener.onNativeAdLoad(ads);
        });
    }

    public void loadInterstitialAd(final KsScene scene, final InterstitialAdListener listener) {
        handler.post(() -> {
            if (scene.posId <= 0) {
                listener.onError(ERROR_POS_ID, ERROR_POS_ID_MSG);
                return;
            }
            List<KsInterstitialAd> ads = new ArrayList<>();
            for (int i = 0; i < count(scene); i++) {
                ads.add(new KsInterstitialAd());
            }
            listener.onRequestResult(ads.size());
            listener.onInterstitialAdLoad(ads);
        });
    }

    public void loadRewardVideoAd(final KsScene scene, final RewardVideoAdListener listener) {
        handler.post(() -> {
            if (scene.posId <= 0) {
                listener.onError(ERROR_POS_ID, ERROR_POS_ID_MSG);
                return;
            }
            List<KsRewardVideoAd> ads = new ArrayList<>();
            for (int i = 0; i < count(scene); i++) {
                ads.add(new KsRewardVideoAd());
            }
            listener.onRequestResult(ads.size());
            listener.onRewardVideoAdLoad(ads);
        });
    }

    public void loadSplashScreenAd(final KsScene scene, final SplashScreenAdListener listener) {
        handler.post(() -> {
            if (scene.posId <= 0) {
                listener.onError(ERROR_POS_ID, ERROR_POS_ID_MSG);
                return;
            }
            int n = Math.min(count(scene), 1);
            listener.onRequestResult(n);
            listener.onSplashScreenAdLoad(n > 0 ? new KsSplashScreenAd() : null);
        });
    }

    private static int count(KsScene scene) {
        return Boolean.getBoolean("ks.stub.no.ad") ? 0 : scene.adNum;
    }
}
