/*
 * Declares native ad calls: load, status, size query, and show at a position and size with a tag.
 * Also declares close, per-tag visibility and void activity lifecycle and update hooks.
 */
package com.obravan.plugins.ad.provider;

public interface IQQNativeAdProvider {
    int loadAd();

    int getAdStatus();

    String getNativeAdSize();

    int showNativeAd(int mode, int align, int x, int y, int width, int height, int tag);

    int closeNativeAd();

    boolean isAdVisible(int tag);

    void onActivityDestroy();

    void onActivityResume();

    void onUpdate();
}
