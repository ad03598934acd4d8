/*
 * Declares load, status and a show call taking a string parameter, plus a void update hook.
 */
package com.obravan.plugins.ad.provider;

public interface IQQRewardAdProvider {
    int loadAd();

    int getAdStatus();

    int showRewardAd(String param);

    void onUpdate();
}
