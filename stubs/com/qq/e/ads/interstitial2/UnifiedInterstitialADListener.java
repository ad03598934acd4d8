// Stand-in for the QQ (GDT) ad SDK, which cannot be had here; written for this project from its callers.
package com.qq.e.ads.interstitial2;

import com.qq.e.comm.util.AdError;

public interface UnifiedInterstitialADListener {
    void onADReceive();

    void onNoAD(AdError error);

    void onVideoCached();

    void onADExposure();

    void onADClicked();

    void onADClosed();

    void onRenderSuccess();

    void onRenderFail();

    void onADLeftApplication();

    void onADOpened();
}
