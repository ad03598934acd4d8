/*
 * Declares load, status and show calls, plus void activity-destroy and periodic update hooks.
 */
package com.obravan.plugins.ad.provider;

public interface IQQInterstitialAdProvider {
    int loadAd();

    int getAdStatus();

    int showInterstitialAd();

    void onActivityDestroy();

    void onUpdate();
}
