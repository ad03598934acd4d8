/*
 * Shows a splash ad inside the host activity and then moves on to the next activity.
 * onActivityCreate installs a layout holding the ad container. loadAd requests the ad, and
 * onSplashScreenAdLoad puts the SDK's fragment into that container. Every error, skip or end of
 * display calls gotoMainActivity. That method defers navigation while the activity is paused, and
 * onActivityResume completes it. isAdAvailable lets the ad run only when the SDK is initialised,
 * the splash is enabled and a positive id is set.
 */
package com.obravan.plugins.ad.provider;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;

import com.obravan.compat.FragmentActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.SplashADProvider;
import com.obravan.plugins.ad.ks.R;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsSplashScreenAd;

/**
 *
 * 加载开屏广告界面
 *
 */
public class KSSplashAdProvider extends SplashADProvider implements KsLoadManager.SplashScreenAdListener, KsSplashScreenAd.SplashScreenAdInteractionListener {

	/**
	 * Captured at construction and used for the layout, the fragment transaction and navigation,
	 * instead of the activity passed to each callback.
	 */
	private final FragmentActivity mActivity;

	private boolean mIsPaused = false;
	/**
	 * Set when navigation is deferred during a pause, or when the ad is clicked; the next resume
	 * then leaves the splash.
	 */
	private boolean mGotoMainActivity = false;	//它只用于广告展示间的Activity切换

    KSSplashAdProvider(FragmentActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onActivityCreate(FragmentActivity activity, Bundle savedInstanceState) {
		super.onActivityCreate(activity, savedInstanceState);

		// The layout has to supply splash_container, because the loaded ad fragment replaces its
		// contents.
		mActivity.setContentView(R.layout.enjoy_ks_activity_splash);
	}

	@Override
	public void loadAd(FragmentActivity activity) {
		super.loadAd(activity);

		Log.d("ENJOY_AD", "KS SplashAd Load => " + KSAdProvider.SPLASH_AD_ID);

		try {
			KsScene scene = new KsScene.Builder(KSAdProvider.SPLASH_AD_ID).build();
			KsAdSDK.getLoadManager().loadSplashScreenAd(scene, this);
		} catch (Exception e){
			Log.e("ENJOY_AD", "KS SplashAd loadSplashAd Error => " + e, e);
			// If the request throws at once, the splash is skipped and the next activity opens.
			gotoMainActivity();
		}
	}

	@Override
	public boolean isAdAvailable(FragmentActivity activity) {
		// An id of zero or less counts as not configured, even when the splash is enabled.
		boolean isValid = KSAdProvider.isInit && KSAdProvider.SPLASH_AD_ENABLED && KSAdProvider.SPLASH_AD_ID > 0;
		Log.d("ENJOY_AD", "KS SplashAd Enabled => " + isValid);
		return isValid;
	}

	@Override
	public String getAdId() {
		return String.valueOf(KSAdProvider.SPLASH_AD_ID);
	}

	@Override
	public int getId() {
		return KSAdProvider.providerId;
	}

	/**
	 * 广告请求失败
	 */
	@Override
	public void onError(int code, String msg) {
		Log.w("ENJOY_AD", "KS SplashAd onError => " + code + " : " + msg);
		gotoMainActivity();
	}

	@Override
	public void onRequestResult(int adNumber) {
		Log.d("ENJOY_AD", "KS SplashAd onRequestResult => " + adNumber);
	}

	/**
	 * 广告加载完毕
	 */
	@Override
	public void onSplashScreenAdLoad(KsSplashScreenAd splashScreenAd) {
		Log.d("ENJOY_AD", "KS SplashAd onSplashAdLoad");

		// Stops the superclass timeout on any load result, so from here only this class's
		// callbacks decide when to navigate.
		disableTimeOutHandler();
		// A finishing activity, a null ad or a null fragment all fall through to navigation.
		if (splashScreenAd != null && !mActivity.isFinishing()) {
			//显示广告
			Fragment fragment = splashScreenAd.getFragment(this);
			if (fragment != null) {
				//替换Fragment 展示开屏
				mActivity.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.splash_container, fragment)
						.commitAllowingStateLoss();
				return;
			}
		}

		gotoMainActivity();
	}

	// 广告点击回调
	@Override
	public void onAdClicked() {
		Log.d("ENJOY_AD", "KS SplashAd onAdClicked.");
		// A click usually sends the user away from the activity, so the flag makes the next resume
		// move on to the next activity.
		mGotoMainActivity = true;
		ADManager.getInstance()
				.onAdEvent(false,
						1,
						4,
						getId(),
						getAdId(),
						null);
	}

	// 广告展示错误
	@Override
	public void onAdShowError(int code, String msg) {
		Log.d("ENJOY_AD", "KS SplashAd onAdShowError => " + code + " : " + msg);
		gotoMainActivity();
	}

	// 广告展示结束
	@Override
	public void onAdShowEnd() {
		Log.d("ENJOY_AD", "KS SplashAd onAdShowEnd.");
		gotoMainActivity();
	}

	// 广告展示开始
	@Override
	public void onAdShowStart() {
		Log.d("ENJOY_AD", "KS SplashAd onAdShowStart.");
		ADManager.getInstance()
				.onAdEvent(false,
						1,
						3,
						getId(),
						getAdId(),
						null);
	}

	// skip按钮点击
	@Override
	public void onSkippedAd() {
		Log.d("ENJOY_AD", "KS SplashAd onAdSkip.");
		gotoMainActivity();
	}

	// 下载对话弹出框：显示
	@Override
	public void onDownloadTipsDialogShow() {
		Log.d("ENJOY_AD", "KS SplashAd onDownloadTipsDialogShow.");
	}

	// 下载对话弹出框：关闭
	@Override
	public void onDownloadTipsDialogDismiss() {
		Log.d("ENJOY_AD", "KS SplashAd onDownloadTipsDialogDismiss.");
	}

	//下载对话弹出框：取消操作
	@Override
	public void onDownloadTipsDialogCancel() {
		Log.d("ENJOY_AD", "KS SplashAd onDownloadTipsDialogCancel.");
	}

	@Override
	public void onActivityPause(FragmentActivity activity) {
		super.onActivityPause(activity);
		mIsPaused = true;
	}

	@Override
	public void onActivityResume(FragmentActivity activity) {
		super.onActivityResume(activity);

		mIsPaused = false;
		if (mGotoMainActivity) {
			gotoMainActivity();
		}
	}

	/**
	 * Navigating from a paused activity is avoided: while paused, only the flag is recorded and
	 * onActivityResume calls this method again.
	 */
	private void gotoMainActivity() {
		if (mIsPaused) {
			mGotoMainActivity = true;
		} else {
			toNextActivity(mActivity);
		}
	}

	@Override
	public boolean onActivityKeyDown(FragmentActivity activity, int keyCode, KeyEvent event) {
		// Reports Back and Home as handled, so those keys are consumed while the splash is shown.
		return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME;
	}
}
