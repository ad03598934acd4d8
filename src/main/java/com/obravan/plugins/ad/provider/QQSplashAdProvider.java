/*
 * Shows a QQ splash ad inside the splash activity's own layout, then hands control on through
 * toNextActivity. onActivityCreate installs the layout and finds the container, and loadAd then
 * fetches the ad and shows it there. Any load exception or missing ad leaves at once. After a
 * dismissal, the canJump flag, which the pause and resume callbacks set and clear, holds the move
 * until the activity is in the foreground.
 */
package com.obravan.plugins.ad.provider;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.obravan.compat.FragmentActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.SplashADProvider;
import com.obravan.plugins.ad.gdt.R;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

public class QQSplashAdProvider extends SplashADProvider implements SplashADListener {
    private static final int QQ_AD_TIME_OUT = 0;

    private ViewGroup mSplashContainer;
    /**
     * False while paused and true once resumed. next() leaves only when it is true, and otherwise
     * sets it so the coming onActivityResume leaves instead. For example, if the ad is dismissed
     * while paused, next sets true, and resume then sees true and moves on.
     */
    private boolean canJump = false;
    private final FragmentActivity mActivity;

    QQSplashAdProvider(FragmentActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onActivityCreate(FragmentActivity activity, Bundle savedInstanceState) {
        super.onActivityCreate(activity, savedInstanceState);
        // The container is looked up here, so loadAd depends on onActivityCreate having run first.
        mActivity.setContentView(R.layout.enjoy_qq_activity_splash);
        mSplashContainer = mActivity.findViewById(R.id.splash_container);
    }

    @Override
    public void loadAd(FragmentActivity activity) {
        super.loadAd(activity);

        try {
            // Errors at either level send the user straight on, so the splash never waits on a
            // failed fetch.
            fetchSplashAD(mActivity, mSplashContainer, QQAdProvider.SPLASH_AD_ID, this, QQ_AD_TIME_OUT);
        } catch (Exception e) {
            Log.e("ENJOY_AD", "QQ SplashAd loadAd Error => " + e, e);
            toNextActivity(mActivity);
        }
    }

    @Override
    public boolean isAdAvailable(FragmentActivity activity) {
        // All three must hold: the provider is initialised, the splash is enabled, and the
        // placement id is non-empty.
        final boolean enabled = QQAdProvider.isInit && QQAdProvider.SPLASH_AD_ENABLED && !TextUtils.isEmpty(QQAdProvider.SPLASH_AD_ID);
        Log.d("ENJOY_AD", "QQ SplashAd Enabled => " + enabled);
        return enabled;
    }

    @Override
    public String getAdId() {
        return QQAdProvider.SPLASH_AD_ID;
    }

    @Override
    public int getId() {
        return QQAdProvider.providerId;
    }

    private void fetchSplashAD(FragmentActivity activity, ViewGroup container, String posId, SplashADListener adListener, int fetchDelay) {
        try {
            // The SplashAD is not kept; after fetchAndShowIn, the listener callbacks below drive
            // everything.
            SplashAD splashAD = new SplashAD(activity, posId, adListener, fetchDelay);
            splashAD.fetchAndShowIn(container);
        } catch (Exception e) {
            Log.e("ENJOY_AD", "QQ SplashAd fetchAndShowIn Error => " + e, e);
            toNextActivity(mActivity);
        }
    }

    // Only leave the splash once the activity is in the foreground.
    private void next() {
        if (canJump) {
            toNextActivity(mActivity);
        } else {
            canJump = true;
        }
    }

    @Override
    public void onADLoaded(long expireTimestamp) {
        Log.d("ENJOY_AD", "QQ SplashAd onADLoaded=> " + expireTimestamp);
    }

    @Override
    public void onADPresent() {
        Log.d("ENJOY_AD", "QQ SplashAd onADPresent");
        // Once the ad is on screen, the timeout handler is turned off before the show is reported.
        disableTimeOutHandler();
        ADManager.getInstance().onAdEvent(false, 1, 3, getId(), getAdId(), null);
    }

    @Override
    public void onADDismissed() {
        Log.d("ENJOY_AD", "QQ SplashAd onADDismissed");
        next();
    }

    @Override
    public void onNoAD(AdError adError) {
        Log.w("ENJOY_AD", "QQ SplashAd onNoAD : " + adError.getErrorCode() + " : " + adError.getErrorMsg());
        // A missing ad skips the canJump handshake and leaves immediately.
        toNextActivity(mActivity);
    }

    @Override
    public void onADClicked() {
        Log.d("ENJOY_AD", "QQ SplashAd onADClicked");
        ADManager.getInstance().onAdEvent(false, 1, 4, getId(), getAdId(), null);
    }

    @Override
    public void onADTick(long millisUntilExpired) {
        Log.d("ENJOY_AD", "QQ SplashAd onADTick => " + millisUntilExpired + "ms");
    }

    @Override
    public void onADExposure() {
        Log.d("ENJOY_AD", "QQ SplashAd onADExposure");
    }

    @Override
    public boolean onActivityKeyDown(FragmentActivity activity, int keyCode, KeyEvent event) {
        // Returns true for the back and home keys and false for any other key.
        return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME;
    }

    @Override
    public void onActivityPause(FragmentActivity activity) {
        super.onActivityPause(activity);
        canJump = false;
    }

    @Override
    public void onActivityResume(FragmentActivity activity) {
        super.onActivityResume(activity);
        if (canJump) {
            toNextActivity(mActivity);
        }
        canJump = true;
    }
}
