// Stand-in for the QQ (GDT) ad SDK, which cannot be had here; written for this project from its callers.
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADLoaded(long expireTimestamp);

    void onADPresent();

    void onADDismissed();

    void onNoAD(AdError error);

    void onADClicked();

    void onADTick(long millisUntilFinished);

    void onADExposure();
}
