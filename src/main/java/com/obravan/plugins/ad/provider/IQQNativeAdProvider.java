package com.obravan.plugins.ad.provider;

/**
 * Native ad contract: load, size query, show at a position, close, visibility check and lifecycle
 * hooks.
 */
public interface IQQNativeAdProvider {
    int loadAd();

    int getAdStatus();

    String getNativeAdSize();

    int showNativeAd(int style, int unifiedWidth, int unifiedHeight, int widthDp, int x, int y, int duration);

    int closeNativeAd();

    boolean isAdVisible(int style);

    void onActivityDestroy();

    void onActivityResume();

    void onUpdate();
}
