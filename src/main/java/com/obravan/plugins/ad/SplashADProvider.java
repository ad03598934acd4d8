/*
 * Subclasses show the ad and call toNextActivity when it ends. loadAd arms an 8-second timeout, so
 * a subclass that overrides loadAd needs to call super to keep it. The mMovedOn flag and clearing
 * the handler together make toNextActivity act only once, so an ad ending and a timeout firing
 * together start GameActivity just once.
 */
package com.obravan.plugins.ad;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.obravan.app.GameActivity;
import com.obravan.compat.FragmentActivity;

/**
 * A splash ad shown by the launcher activity before the game. Whatever happens to the ad, it moves
 * on to GameActivity once: when the ad ends, or when loadAd's timeout runs out first.
 */
public abstract class SplashADProvider {

    public static final int TIME_OUT_MS = 8000;

    /**
     * Posts on the main looper, so the timeout's toNextActivity runs on the UI thread.
     */
    private final Handler mTimeOutHandler = new Handler(Looper.getMainLooper());

    private boolean mMovedOn = false;

    public abstract boolean isAdAvailable(FragmentActivity activity);

    public abstract String getAdId();

    public abstract int getId();

    public void onActivityCreate(FragmentActivity activity, Bundle savedInstanceState) {
    }

    public void loadAd(final FragmentActivity activity) {
        mTimeOutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.w("ENJOY_AD", "SplashAd Time Out => " + getId());
                // The timeout goes through toNextActivity as well, so an ad that ends after it
                // does nothing more.
                toNextActivity(activity);
            }
        }, TIME_OUT_MS);
    }

    public void onActivityPause(FragmentActivity activity) {
    }

    public void onActivityResume(FragmentActivity activity) {
    }

    public boolean onActivityKeyDown(FragmentActivity activity, int keyCode, KeyEvent event) {
        return false;
    }

    protected void disableTimeOutHandler() {
        // A null token removes every pending callback and message on this handler, which includes
        // the timeout.
        mTimeOutHandler.removeCallbacksAndMessages(null);
    }

    protected void toNextActivity(FragmentActivity activity) {
        disableTimeOutHandler();
        // Second and later calls stop here; the flag belongs to this instance.
        if (mMovedOn) {
            return;
        }
        mMovedOn = true;
        activity.startActivity(new Intent(activity, GameActivity.class));
        // Finishing the splash keeps Back from returning to it.
        activity.finish();
    }
}
