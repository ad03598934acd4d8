/*
 * Shows the Pangle splash ad inside the splash activity, then leaves for the next activity.
 * onActivityCreate installs the layout and finds the container, and loadAd requests the ad with a
 * 5-second timeout. A loaded ad's view is placed in that container. Init failure, load errors,
 * exceptions and timeouts all jump ahead at once. Skip and time-over go through next(), which
 * works together with the pause and resume hooks through canJump so the jump happens only while
 * the activity is in the foreground.
 */
package com.obravan.plugins.ad.provider;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.obravan.compat.FragmentActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.SplashADProvider;
import com.obravan.plugins.ad.tt.R;

/**
 * 穿山甲 开屏广告
 */
public class TTSplashAdProvider extends SplashADProvider implements TTAdNative.SplashAdListener, TTSplashAd.AdInteractionListener {

    /**
     * Passed to loadSplashAd as the load timeout, in milliseconds; when it runs out, onTimeout
     * sends the user on.
     */
    private static final int TT_AD_TIME_OUT = 5000;

    private final FragmentActivity mActivity;

    /**
     * Null until onActivityCreate runs, and onSplashAdLoad adds the ad view to it.
     */
    private FrameLayout mSplashContainer;

    /**
     * True while the activity is resumed or after an ad ended during a pause; this lets a finished
     * ad leave only when the activity is in front.
     */
    private boolean canJump = false;

    TTSplashAdProvider(FragmentActivity activity) {
        this.mActivity = activity;
    }

    @Override
    public void onActivityCreate(FragmentActivity activity, Bundle savedInstanceState) {

        super.onActivityCreate(activity, savedInstanceState);

        mActivity.setContentView(R.layout.enjoy_tt_activity_splash);
        mSplashContainer = mActivity.findViewById(R.id.splash_container);
    }

    @Override
    public void loadAd(FragmentActivity activity) {

        super.loadAd(activity);

        // Without SDK init the splash is skipped entirely, so startup is never held up waiting for
        // an ad.
        if (!TTAdProvider.isInit) {
            Log.w("ENJOY_AD", "TT SplashAd Load Fail => SDK not ready.");
            toNextActivity(mActivity);
            return;
        }

        // 加载开屏广告
        Log.d("ENJOY_AD", "TT SplashAd Load => " + TTAdProvider.SPLASH_AD_ID + " ( " + TTAdProvider.SPLASH_AD_WIDTH + ", " + TTAdProvider.SPLASH_AD_HEIGHT + " )");

        try {
            TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(mActivity);

            adNative.loadSplashAd(
                    new AdSlot.Builder()
                            .setCodeId(TTAdProvider.SPLASH_AD_ID)
                            .setImageAcceptedSize(TTAdProvider.SPLASH_AD_WIDTH, TTAdProvider.SPLASH_AD_HEIGHT)
                            .setAdLoadType(TTAdLoadType.LOAD)
                            .build(),
                    this,
                    TT_AD_TIME_OUT);

        } catch (Exception e) {
            Log.e("ENJOY_AD", "TT SplashAd loadSplashAd Error => " + e, e);
            toNextActivity(mActivity);
        }
    }

    @Override
    public boolean isAdAvailable(FragmentActivity activity) {

        // Both the flag and a non-empty slot ID are required; an empty ID disables the splash even
        // when the flag is on.
        boolean enabled = TTAdProvider.SPLASH_AD_ENABLED && !TextUtils.isEmpty(TTAdProvider.SPLASH_AD_ID);

        Log.d("ENJOY_AD", "TT SplashAd Enabled => " + enabled);

        return enabled;
    }

    @Override
    public String getAdId() {
        return TTAdProvider.SPLASH_AD_ID;
    }


    /**
     * 加载广告异常时调用
     */
    @Override
    public void onError(int code, String msg) {
        Log.w("ENJOY_AD", "TT SplashAd onError => " + code + " : " + msg);
        // 发生异常时跳转
        toNextActivity(mActivity);
    }


    /**
     * 开屏广告请求成功时调用
     */
    @Override
    public void onSplashAdLoad(TTSplashAd ad) {
        Log.d("ENJOY_AD", "TT SplashAd onSplashAdLoad");

        disableTimeOutHandler();

        // 获取SplashView
        View view = ad.getSplashView();

        // Clears any earlier view so that a repeated load callback cannot stack two splash views.
        mSplashContainer.removeAllViews();

        // 把SplashView 添加到ViewGroup中
        mSplashContainer.addView(view);

        // 设置广告显示和点击的回调
        ad.setSplashInteractionListener(this);
    }

    /**
     * 广告展示时调用
     */
    @Override
    public void onAdShow(View view, int type) {
        Log.d("ENJOY_AD", "TT SplashAd onAdShow => " + type);

        ADManager.getInstance().onAdEvent(
                false,
                1,
                3,
                getId(),
                getAdId(),
                null);
    }

    /**
     * 广告点击时调用
     */
    @Override
    public void onAdClicked(View view, int type) {
        Log.d("ENJOY_AD", "TT SplashAd onAdClicked => " + type);

        ADManager.getInstance().onAdEvent(
                false,
                1,
                4,
                getId(),
                getAdId(),
                null);
    }

    /**
     * 加载超时时调用
     */
    @Override
    public void onTimeout() {
        Log.w("ENJOY_AD", "TT SplashAd onTimeout.");
        toNextActivity(mActivity);
    }

    @Override
    public void onAdSkip() {
        Log.d("ENJOY_AD", "TT SplashAd onAdSkip.");
        next();
    }

    @Override
    public void onAdTimeOver() {
        Log.d("ENJOY_AD", "TT SplashAd onAdTimeOver.");
        next();
    }

    /**
     * When resumed, canJump is true and the jump happens now. When paused, it is false and is set
     * to true instead, so onActivityResume makes the jump when the user returns.
     */
    private void next() {
        if (canJump) {
            toNextActivity(mActivity);
        } else {
            canJump = true;
        }
    }

    @Override
    public void onActivityPause(FragmentActivity activity) {
        super.onActivityPause(activity);
        // Stops next() from jumping while the activity is in the background.
        canJump = false;
    }

    @Override
    public void onActivityResume(FragmentActivity activity) {
        super.onActivityResume(activity);
        // True here only if next() ran during the pause, meaning the ad already ended and the jump
        // is still owed.
        if (canJump) {
            toNextActivity(mActivity);
        }
        canJump = true;
    }

    @Override
    public int getId() {
        return TTAdProvider.providerId;
    }

    @Override
    public boolean onActivityKeyDown(FragmentActivity activity, int keyCode, KeyEvent event) {
        // 屏蔽返回键和 HOME 键
        return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME;
    }
}
