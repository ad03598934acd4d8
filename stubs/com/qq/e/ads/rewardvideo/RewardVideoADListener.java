// Stand-in for the QQ (GDT) ad SDK, which cannot be had here; written for this project from its callers.
package com.qq.e.ads.rewardvideo;

import com.qq.e.comm.util.AdError;

import java.util.Map;

public interface RewardVideoADListener {
    void onADLoad();

    void onError(AdError error);

    void onADShow();

    void onADExpose();

    void onADClick();

    void onADClose();

    void onReward(Map<String, Object> map);

    void onVideoCached();

    void onVideoComplete();
}
