// Stand-in for the TT ad SDK (which cannot be had here), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** Every load answers on the main thread: an ad, or onError when the slot's code id is empty. */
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
        TTStub.post(() -> {
            if (TextUtils.isEmpty(slot.getCodeId())) {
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
            if (TextUtils.isEmpty(slot.getCodeId())) {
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
            if (TextUtils.isEmpty(slot.getCodeId())) {
                listener.onError(TTStub.ERROR_NO_CODE_ID, TTStub.MSG_NO_CODE_ID);
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd();
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached(ad);
        });
    }

    /** The answer comes at once, so the timeout is never reached here. */
    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeoutMs) {
        TTStub.post(() -> {
            if (TextUtils.isEmpty(slot.getCodeId())) {
                listener.onError(TTStub.ERROR_NO_CODE_ID, TTStub.MSG_NO_CODE_ID);
                return;
            }
            listener.onSplashAdLoad(new TTSplashAd(context));
        });
    }
}
