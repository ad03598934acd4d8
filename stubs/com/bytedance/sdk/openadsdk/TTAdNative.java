// Stand-in for the TT ad SDK (which cannot be had here), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Every load answers on the main thread: an ad, or onError when the slot's code id is empty or
 * unknown (not a number).
 */
public class TTAdNative {
    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpressAd(slot, listener);
    }

    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpressAd(slot, listener);
    }

    public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpressAd(slot, listener);
    }

    private void loadExpressAd(final AdSlot slot, final NativeExpressAdListener listener) {
        // The ad is built here without any request, unlike the real SDK, which fetches ads from
        // its servers over the network.
        TTStub.post(() -> {
            if (TTStub.isUnknown(slot.getCodeId())) {
                listener.onError(TTStub.ERROR_NO_CODE_ID, TTStub.MSG_NO_CODE_ID);
                return;
            }
            List<TTNativeExpressAd> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, slot.getAdCount()); i++) {
                ads.add(new TTNativeExpressAd(context, slot));
            }
            listener.onNativeExpressAdLoad(ads);
        });
    }

    public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener listener) {
        TTStub.post(() -> {
            if (TTStub.isUnknown(slot.getCodeId())) {
                listener.onError(TTStub.ERROR_NO_CODE_ID, TTStub.MSG_NO_CODE_ID);
                return;
            }
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached(ad);
        });
    }

    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        TTStub.post(() -> {
            if (TTStub.isUnknown(slot.getCodeId())) {
                listener.onError(TTStub.ERROR_NO_CODE_ID, TTStub.MSG_NO_CODE_ID);
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd(slot.getUserID());
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached(ad);
        });
    }

    /**
     * The answer comes at once; with tt.stub.splash.timeout=true (system property) none comes and
     * onTimeout fires after timeoutMs.
     */
    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeoutMs) {
        if (Boolean.getBoolean("tt.stub.splash.timeout")) {
            TTStub.postDelayed(listener::onTimeout, timeoutMs);
            return;
        }
        TTStub.post(() -> {
            if (TTStub.isUnknown(slot.getCodeId())) {
                listener.onError(TTStub.ERROR_NO_CODE_ID, TTStub.MSG_NO_CODE_ID);
                return;
            }
            listener.onSplashAdLoad(new TTSplashAd(context));
        });
    }
}
