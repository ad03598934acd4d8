// Stand-in for the QQ (GDT) ad SDK, which cannot be had here; written for this project from its callers.
package com.qq.e.ads.rewardvideo;

import android.app.Dialog;
import android.content.Context;

import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.StandIn;
import com.qq.e.comm.util.VideoAdValidity;

import java.util.HashMap;
import java.util.Map;

/**
 * Showing opens a dialog on the context given to the constructor (an Activity). Its close control
 * first reports the video complete and the reward, then closes; a dismiss by other means (back)
 * closes without a reward.
 */
public class RewardVideoAD {

    private final Context context;
    private final String posId;
    private final RewardVideoADListener listener;
    private long expireTimestamp;
    private boolean shown;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        shown = false;
        expireTimestamp = 0;
        StandIn.post(() -> {
            AdError error = StandIn.loadError(posId);
            if (error != null) {
                listener.onError(error);
                return;
            }
            expireTimestamp = StandIn.expireTimestamp();
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    /** SHOWED once shown; otherwise "qq.stub.validity" if set; otherwise VALID until expiry. */
    public VideoAdValidity checkValidity() {
        return StandIn.validity(shown, expireTimestamp);
    }

    public String getECPMLevel() {
        return StandIn.ecpmLevel();
    }

    /** On the SystemClock.elapsedRealtime clock; 0 before a successful load. */
    public long getExpireTimestamp() {
        return expireTimestamp;
    }

    public void showAD() {
        shown = true;
        Dialog dialog = StandIn.fullScreenDialog(context, () -> listener.onADClick(), () -> {
            listener.onVideoComplete();
            Map<String, Object> reward = new HashMap<String, Object>();
            reward.put("transId", "stand-in");
            listener.onReward(reward);
        });
        dialog.setOnShowListener(d -> {
            listener.onADShow();
            listener.onADExpose();
        });
        dialog.setOnDismissListener(d -> listener.onADClose());
        dialog.show();
    }
}
