/*
 * Declares int-returning load, status and show calls, plus a void periodic update hook.
 */
package com.obravan.plugins.ad.provider;

public interface ITTInterstitialAdProvider {
    int loadAd();

    int getAdStatus();

    int showInterstitialAd();

    void onUpdate();
}
