/*
 * Subclasses override only what their network supports. The int methods default to -1 and the
 * string and provider methods to null, while initAd and onUpdate default to 0. initAd keeps the
 * ADConfig so the is...Enabled checks can consult its types list. Before initAd, every type counts
 * as enabled.
 */
package com.obravan.plugins.ad;

import com.obravan.app.GameActivity;
import com.obravan.compat.FragmentActivity;
import com.obravan.plugins.Plugin;

/**
 * An ad network's provider. The game reaches it through ADManager; each method's default answers
 * that the network has nothing for it.
 */
public abstract class ADProvider extends Plugin {

    private ADConfig mADConfig;

    /**
     * Two providers with the same id make ADManager.getProvider return only the first.
     */
    public int getId() {
        return -1;
    }

    public int initAd(GameActivity activity, ADConfig config) {
        // A subclass that overrides initAd without calling super leaves mADConfig null, so every
        // type reads as enabled.
        mADConfig = config;
        return 0;
    }

    public void onActivityResume(GameActivity activity) {
    }

    public void onActivityDestroy(GameActivity activity) {
    }

    public int onUpdate(GameActivity activity) {
        return 0;
    }

    public int loadAd(GameActivity activity, int adType) {
        return -1;
    }

    public int getAdStatus(GameActivity activity, int adType) {
        return -1;
    }

    public int isAdVisible(GameActivity activity, int adType, int adId) {
        return -1;
    }

    public String getBannerAdSize(GameActivity activity) {
        return null;
    }

    public int showBannerAd(GameActivity activity, int mode, int align, int x, int y, int width, int height, int tag) {
        return -1;
    }

    public int closeBannerAd(GameActivity activity, int adId) {
        return -1;
    }

    public String getNativeAdSize(GameActivity activity) {
        return null;
    }

    public int showNativeAd(GameActivity activity, int mode, int align, int x, int y, int width, int height, int tag) {
        return -1;
    }

    public int closeNativeAd(GameActivity activity, int adId) {
        return -1;
    }

    public int showInterstitialAd(GameActivity activity) {
        return -1;
    }

    public int showRewardAd(GameActivity activity, String params) {
        return -1;
    }

    public SplashADProvider getSplashAdProvider(FragmentActivity activity) {
        return null;
    }

    public String getAdId(int adType) {
        return null;
    }

    public boolean isTestMode() {
        // Read from the provider's own plug-in entry, not from its AD_CONFIG block.
        return getConfig().optBoolean("TEST_MODE", false);
    }

    public boolean isSplashEnabled() {
        // Type codes used here: 1 splash, 3 interstitial, 4 banner, 5 native, 7 reward; each is
        // matched against the block's types list.
        return isAdTypeEnabled(1);
    }

    public boolean isInterstitialEnabled() {
        return isAdTypeEnabled(3);
    }

    public boolean isBannerEnabled() {
        return isAdTypeEnabled(4);
    }

    public boolean isNativeEnabled() {
        return isAdTypeEnabled(5);
    }

    public boolean isRewardEnabled() {
        return isAdTypeEnabled(7);
    }

    private boolean isAdTypeEnabled(int adType) {
        // A null config, as before initAd, enables every type; ADConfig.parse never returns null,
        // so after ADManager's initAd the types list decides.
        return mADConfig == null || mADConfig.isAdTypeEnabled(adType);
    }
}
