// Stand-in for the QQ (GDT) ad SDK, which cannot be had here; written for this project from its callers.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.app.Dialog;

import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.StandIn;
import com.qq.e.comm.util.VideoAdValidity;

/** Loads answer on the main thread; showing opens a dialog with the placeholder and a close control. */
public class UnifiedInterstitialAD {

    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private long expireTimestamp;
    private boolean shown;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void setMinVideoDuration(int seconds) {
    }

    public void setMaxVideoDuration(int seconds) {
    }

    public void loadAD() {
        load(false);
    }

    public void loadFullScreenAD() {
        load(true);
    }

    private void load(final boolean fullScreen) {
        shown = false;
        expireTimestamp = 0;
        StandIn.post(() -> {
            AdError error = StandIn.loadError(posId);
            if (error != null) {
                listener.onNoAD(error);
                return;
            }
            expireTimestamp = StandIn.expireTimestamp();
            listener.onADReceive();
            if (fullScreen) {
                listener.onVideoCached();
            }
            if (StandIn.renderFails()) {
                listener.onRenderFail();
            } else {
                listener.onRenderSuccess();
            }
        });
    }

    /** False once shown, when "qq.stub.validity" is OVERDUE or SHOWED, or after expiry. */
    public boolean isValid() {
        return StandIn.validity(shown, expireTimestamp) == VideoAdValidity.VALID;
    }

    public String getECPMLevel() {
        return StandIn.ecpmLevel();
    }

    public void show(Activity activity) {
        showDialog(activity);
    }

    public void showFullScreenAD(Activity activity) {
        showDialog(activity);
    }

    private void showDialog(Activity activity) {
        shown = true;
        Dialog dialog = StandIn.fullScreenDialog(activity, () -> listener.onADClicked(), null);
        dialog.setOnShowListener(d -> {
            listener.onADOpened();
            listener.onADExposure();
        });
        dialog.setOnDismissListener(d -> listener.onADClosed());
        dialog.show();
    }

    public void destroy() {
    }
}
