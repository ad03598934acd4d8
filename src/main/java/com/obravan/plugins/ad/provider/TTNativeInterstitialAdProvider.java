/*
 * Loads, shows and tears down one native express interstitial ad from the openadsdk library,
 * drawing it centred over the game in a dimmed full-screen overlay with a close button. The
 * adStatus integer, shared by every method, drives the cycle: loadAd sets loading,
 * onNativeExpressAdLoad sets ready, showInterstitialAd sets showing and calls render, and
 * onRenderSuccess builds the overlay. Closing or any failure then moves the status on. The host
 * must call onUpdate periodically, or an expired ready ad and a failure-blocked provider never
 * return to status 1. Each outcome is reported to ADManager with a numeric event code.
 */
package com.obravan.plugins.ad.provider;

import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.tt.R;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.BaseUtils;

import java.util.List;

/**
 * One instance is both the load listener and the interaction listener, so load results (onError,
 * onNativeExpressAdLoad) and render, show and click callbacks all update the same status and ad
 * fields.
 */
public class TTNativeInterstitialAdProvider implements ITTInterstitialAdProvider, TTAdNative.NativeExpressAdListener, TTNativeExpressAd.ExpressAdInteractionListener {
	private static final String TAG = "ENJOY_AD" ;

	private final GameActivity _activity;
	private final String _adId;
	private final int _adWidthDesign;
	private final int _adHeightDesign;

	private final int _screenWidth;
	private final int _screenHeight;
	/**
	 * These are the design size scaled to the screen height, in pixels; the DP pair is the same
	 * size in dp, and only _adWidthDP is sent in the slot request.
	 */
	private final int _adWidth;
	private final int _adHeight;
	private final int _adWidthDP;
	private final int _adHeightDP;
	private TTAdNative mAdNative;
	/** 广告加载时间戳 **/
	private long adLoadTimestamp = System.currentTimeMillis() ;
	/** 最后一次失败的时间戳 **/
	private long failTimestamp = 0 ;
	/** 失败计数，用来防止无限制重试 **/
	private int failCount = 0 ;
	/** 0 广告加载失败 1 初始化  2 加载中 3 加载成功 4 显示中 5 已关闭 **/
	private int adStatus = 1 ;
	/** 广告对象 **/
	private TTNativeExpressAd mTTAd;
	/** 广告层 **/
	private RelativeLayout _adLayout = null ;

	/**
	 * Example: with a screen height of 1500 the scale is exactly 2.0, so a 300x250 design becomes
	 * 600x500 px before the dp conversion.
	 */
	TTNativeInterstitialAdProvider(GameActivity activity , String adId , int adWidthDesign , int adHeightDesign) {
		this._activity = activity ;
		this._adId = adId ;
		this._adWidthDesign = adWidthDesign ;
		this._adHeightDesign = adHeightDesign ;

		Point point = BaseUtils.getScreenSize(activity) ;
		// 以设计图750为基准，根据屏幕高度算出应该拉伸的比例
		float scale = point.y / 750.0f;
		this._screenWidth = point.x ;
		this._screenHeight = point.y ;
		this._adWidth = (int)Math.ceil(_adWidthDesign * scale) ;
		this._adHeight = (int)Math.ceil(_adHeightDesign * scale) ;
		this._adWidthDP = BaseUtils.pxToDp(activity , _adWidth) ;
		this._adHeightDP = BaseUtils.pxToDp(activity , _adHeight) ;
	}

	/**
	 * Returns 2 while a load is in flight, 0 while failures block loading, and 1 once a request is
	 * queued. The status is set to 2 before posting to the UI thread, so a second call in between
	 * returns 2.
	 */
	public int loadAd()  {
		if ( adStatus == 2 ) {
			Log.w(TAG , "TT NativeInterstitialAd is in Loading") ;
			return 2 ;
		}
		// Status 0 blocks loading until onUpdate resets it.
		if ( adStatus == 0 ) {
			return 0 ;
		}
		adStatus = 2 ;

		// Discards the currently held ad before asking for a new one.
		this.destroyAd();
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG , "TT NativeInterstitialAd Loading Ad => " + _adId) ;

				if (App.IS_DEBUG_MODE) {
					Log.i(TAG , "TT NativeInterstitialAd Size => " +
							"design : ( " + _adWidthDesign + ", " + _adHeightDesign +
							" ) display : ( " + _adWidth + ", " + _adHeight +
							" ) DP : ( " + _adWidthDP + ", " +  _adHeightDP + " )");
				}

				// Only the width is fixed in the request; the size actually used for the overlay
				// is the one later passed to onRenderSuccess.
				try {//原生模板广告，使用模板渲染的方式
					AdSlot adSlot = new AdSlot.Builder()
							.setCodeId(_adId) //广告位id
							.setAdCount(1)//请求1条广告
							.setExpressViewAcceptedSize(_adWidthDP , 0) //期望模板广告view的size,单位dp
							.setImageAcceptedSize(_adWidthDesign,_adHeightDesign)//期望图片尺寸
							.setAdLoadType(TTAdLoadType.PRELOAD)//预加载
							.build();

					// The native loader is created lazily on the first load and reused for later
					// requests.
					if ( mAdNative == null ) {
						mAdNative = TTAdSdk.getAdManager().createAdNative(_activity);
					}

					mAdNative.loadNativeExpressAd(adSlot, TTNativeInterstitialAdProvider.this);

					// Expiry in onUpdate is measured from when the request was sent, not from when
					// the ad arrived.
					adLoadTimestamp = System.currentTimeMillis() ;
				} catch (Exception e) {
					Log.e(TAG , "TT NativeInterstitialAd loadNativeExpressAd Error => "  + e , e) ;
					onFail();
				}
			}
		});

		return 1 ;
	}

	/**
	 * Only statuses 3 and 0 change here. A ready ad older than AD_EXPIRE_MS drops back to 1, so
	 * the caller reloads it. A blocked provider is unblocked once AD_ERROR_RESET_INTERVAL_MS has
	 * passed since the last failure.
	 */
	public void onUpdate() {
		/** 广告已失效，则需要重新加载 **/
		if ( adStatus == 3
				&& (System.currentTimeMillis() - adLoadTimestamp) > TTAdProvider.AD_EXPIRE_MS ) {
			Log.w(TAG , "TT NativeInterstitialAd Expired => "
					+ (System.currentTimeMillis() - adLoadTimestamp) + " > " + (TTAdProvider.AD_EXPIRE_MS / 1000)) ;
			adStatus = 1 ;

		/** 广告失败，需要根据失败时间判断是否需要重置广告加载 **/
		} else if ( adStatus == 0) {
			if ( (System.currentTimeMillis() - failTimestamp) > TTAdProvider.AD_ERROR_RESET_INTERVAL_MS ) {
				Log.w(TAG, "TT NativeInterstitialAd Error Reset => "
						+ (System.currentTimeMillis() - failTimestamp) / 1000 + " > " + (TTAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000));
				/** 清除失败次数再初始化 **/
				failCount = 0 ;
				adStatus = 1;
			}
		}
	}

	private void onFail() {
		onFail(null , null);
	}
	/**
	 * Status 1 allows an immediate retry until failCount exceeds AD_ERROR_MAX. With a limit of 3,
	 * the fourth consecutive failure sets 0, and loadAd refuses until onUpdate resets it. Code and
	 * message are null when called through the no-argument form.
	 */
	private void onFail(Integer code , String message) {
		Log.e(TAG , "TT NativeInterstitialAd onFail => " + failCount) ;
		failCount++ ;
		failTimestamp = System.currentTimeMillis() ;
		adStatus = failCount > TTAdProvider.AD_ERROR_MAX ? 0 : 1 ;

		ADManager.getInstance().onAdEvent(
				3 ,
				1 ,
				TTAdProvider.providerId ,
				_adId ,
				Reporter.getAdEventParams(null , code , message));
	}

	/**
	 * The field is cleared at once, so a later load or show never reaches the old ad; the destroy
	 * call itself runs on the UI thread.
	 */
	private void destroyAd() {
		final TTNativeExpressAd oldAd = mTTAd ;
		if ( oldAd == null ) return ;

		mTTAd = null ;
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					oldAd.destroy();
				} catch (Exception e) {
					Log.e(TAG , "TT NativeInterstitialAd destroy error => " + e , e) ;
				}
			}
		});
	}

	@Override
	public int showInterstitialAd() {
		// Only a ready ad can be shown. Status 4 is set before rendering, and the overlay appears
		// only in onRenderSuccess; render failures arrive through onRenderFail or the catch below.
		if (adStatus != 3) {
			Log.w(TAG , "TT NativeInterstitialAd is not ready.");
			return 0 ;
		}
		adStatus = 4 ;

		//渲染广告，渲染成功后再加入浮层容器
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG , "TT NativeInterstitialAd showInterstitialAd.");
				try {
					mTTAd.render();
				} catch (Exception e) {
					Log.e(TAG , "TT NativeInterstitialAd showInterstitialAd Error => " + e , e) ;
					onFail();
				}
			}
		});
		return 1 ;
	}

	/**
	 * clearAdLayout reports whether the overlay was visible before clearing, so the close event is
	 * sent once even when close runs again after a render failure.
	 */
	private void closeInterstitialAd() {
		Log.d(TAG , "TT NativeInterstitialAd closeInterstitialAd.");
		/** 数据监控 **/
		if ( clearAdLayout(true) ) {
			ADManager.getInstance().onAdEvent(
					3 ,
					5 ,
					TTAdProvider.providerId ,
					_adId , null);
		}
		// Status 5 is not 3, so showInterstitialAd refuses until a new load succeeds. A load
		// started while it showed keeps its own status.
		if ( adStatus == 4 ) {
			adStatus = 5 ;
		}
	}

	/**
	 * Runs on the UI thread, called from onRenderSuccess, which is why the overlay is cleared
	 * inline here rather than posted.
	 */
	private RelativeLayout getAdContainer(final GameActivity activity , float adWidthDP , float adHeightDP) {
		clearAdLayout(false);
		RelativeLayout adLayout = getAdLayout(activity) ;
		adLayout.removeAllViews();

		/** 从layout中加载广告布局 **/
		RelativeLayout adView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.enjoy_tt_interstitial_ad_layout, adLayout , false);

		/** 广告布局背景透明 **/
		adView.setBackgroundColor(Color.TRANSPARENT);

		int adWidthPX = BaseUtils.dpToPx(activity , adWidthDP);
		int adHeightPX = BaseUtils.dpToPx(activity , adHeightDP);
		Log.d(TAG , "TT NativeInterstitialAd adContainer size => " + adWidthPX + " , " + adHeightPX) ;

		/** 广告宽高 **/
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(adWidthPX, adHeightPX);
		// Centring uses left and bottom margins against the parent's bottom edge. Example: on a
		// 1920x1080 screen a 600x400 px ad gets left 660 and bottom 340.
		adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		/** 设置居中 **/
		int left = _screenWidth / 2 - adWidthPX / 2 ;
		int bottom = _screenHeight / 2 - adHeightPX / 2 ;
		adParams.setMargins(left, 0 , 0 , bottom);
		adView.setLayoutParams(adParams);

		adLayout.addView(adView) ;

		/** 加载关闭按钮 **/
		final int BUTTON_SIZE_DP = 24 ;
		final int BUTTON_OFFSET_DP = 56 ;
		final int BUTTON_SIZE_PX = BaseUtils.dpToPx(activity , BUTTON_SIZE_DP) ;
		final int BUTTON_OFFSET_PX = BaseUtils.dpToPx(activity , BUTTON_OFFSET_DP) ;

		ImageView closeButton = new ImageView(activity);
		closeButton.setImageResource(R.drawable.enjoy_tt_button_close);

		// 按钮位置应该随广告容器的位置变化
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(BUTTON_SIZE_PX, BUTTON_SIZE_PX);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The button's left edge sits at the ad's right edge, 1260 in the example. Its bottom
		// margin is the ad's top minus BUTTON_OFFSET_PX, so it hangs just right of the ad's top
		// corner.
		buttonParams.setMargins(left + adWidthPX, 0 , 0 , bottom + adHeightPX - BUTTON_OFFSET_PX);

		closeButton.setLayoutParams(buttonParams);
		// 拉伸图片
		closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					view.playSoundEffect(SoundEffectConstants.CLICK);
				} catch (Exception e) {

				}
	            // The click sound is best-effort; closing proceeds whether or not it succeeds.
	            closeInterstitialAd() ;
			}
		});
		adLayout.addView(closeButton) ;

		adLayout.setVisibility(View.VISIBLE);
		return adView ;
	}

	/**
	 * The overlay is created once and attached to the activity's frame layout. It stays hidden
	 * until getAdContainer shows it. Being clickable, it keeps touches from reaching the game
	 * beneath.
	 */
	private RelativeLayout getAdLayout(GameActivity activity) {
		if ( _adLayout == null ) {
			_adLayout = new RelativeLayout(activity) ;
			_adLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			/** 半透明背景 **/
			_adLayout.setBackgroundColor(Color.argb(180 , 0 , 0 , 0));
			_adLayout.setClickable(true);

			/** 隐藏广告布局 **/
			_adLayout.setVisibility(View.GONE);
			activity.getFrameLayout().addView(_adLayout);
		}
		return _adLayout ;
	}

	/**
	 * Visibility is read before clearing, so the return value reflects the state at call time even
	 * when the clearing itself is posted to the UI thread.
	 */
	private boolean clearAdLayout(boolean onUI) {
		if ( _adLayout == null ) return false ;

		final boolean wasShow = _adLayout.getVisibility() == View.VISIBLE ;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					_adLayout.removeAllViews();
					_adLayout.setTag(null);
					_adLayout.setVisibility(View.GONE);
				} catch (Exception e) {
					Log.e(TAG , "TT NativeInterstitialAd clearAdLayout Error => " + e , e) ;
				}
			}
		} ;

		if ( onUI ) {
			_activity.runOnUiThread(runnable);
		} else {
			runnable.run();
		}
		return wasShow ;
	}

	/**
	 * Load failure callback: hides any overlay, then counts the failure and logs it separately as
	 * an error.
	 */
	@Override
	public void onError(int code, String message) {
		Log.e(TAG , "TT NativeInterstitialAd onError => " + code + " : " + message) ;
		clearAdLayout(true);

		onFail(code , message);

		ADManager.getInstance().logAdError(
				3 ,
				TTAdProvider.providerId ,
				_adId,
				1,
				code,
				message);
	}

	/**
	 * Only the first ad of the list is kept, since the request asks for one. A successful load
	 * clears the failure count.
	 */
	@Override
	public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
		Log.d(TAG , "TT NativeInterstitialAd onNativeExpressAdLoad");
		if (ads == null || ads.size() < 1) {
			Log.w(TAG , "TT NativeInterstitialAd No Ad");
			onFail();
			return;
		}
		failCount = 0 ;

		/** 销毁之前加载的广告 **/
		destroyAd();
		mTTAd = ads.get(0);
		mTTAd.setExpressInteractionListener(TTNativeInterstitialAdProvider.this);
		mTTAd.setVideoAdListener(new TTNativeExpressAd.ExpressVideoAdListener() {
			@Override
			public void onVideoLoad() {
				Log.d(TAG, "TT NativeInterstitialAd onVideoLoad");
			}

			@Override
			public void onVideoError(int errorCode, int extraCode) {
				Log.e(TAG , "TT NativeInterstitialAd onVideoError => " + errorCode + " : " + extraCode) ;
				ADManager.getInstance().logAdError(
						3 ,
						TTAdProvider.providerId ,
						_adId,
						3,
						errorCode,
						String.valueOf(extraCode));
			}

			@Override
			public void onVideoAdStartPlay() {
				Log.d(TAG, "TT NativeInterstitialAd onVideoAdStartPlay");
			}

			@Override
			public void onVideoAdPaused() {
				Log.d(TAG, "TT NativeInterstitialAd onVideoAdPaused");
			}

			@Override
			public void onVideoAdContinuePlay() {
				Log.d(TAG, "TT NativeInterstitialAd onVideoAdContinuePlay");
			}

			@Override
			public void onProgressUpdate(long current, long duration) {
				if (App.IS_DEBUG_MODE) {
					Log.d(TAG, "TT NativeInterstitialAd onProgressUpdate => " + current + " / " + duration);
				}
			}

			@Override
			public void onVideoAdComplete() {
				Log.d(TAG, "TT NativeInterstitialAd onVideoAdComplete");
				ADManager.getInstance().onAdEvent(
						3 ,
						7 ,
						TTAdProvider.providerId ,
						_adId , null);
			}

			@Override
			public void onClickRetry() {
				Log.d(TAG, "TT NativeInterstitialAd onClickRetry");
			}
		});
		// Marked ready only after both listeners are attached, so a show can't render an ad that
		// has no callbacks.
		adStatus = 3 ;
		ADManager.getInstance().onAdEvent(
				3 ,
				2 ,
				TTAdProvider.providerId ,
				_adId , null);
	}

	@Override
	public void onAdShow(View view, int type) {
		Log.d(TAG, "TT NativeInterstitialAd onAdShow => " + type);
		ADManager.getInstance().onAdEvent(
				3 ,
				3 ,
				TTAdProvider.providerId ,
				_adId , null);
	}

	@Override
	public void onAdClicked(View view, int type) {
		Log.d(TAG, "TT NativeInterstitialAd onAdClicked => " + type);
		ADManager.getInstance().onAdEvent(
				3 ,
				4 ,
				TTAdProvider.providerId ,
				_adId , null);
	}

	/**
	 * closeInterstitialAd moves status 4 to 5, but onFail then overwrites it with 1 or 0, so a
	 * render failure counts toward the retry limit.
	 */
	@Override
	public void onRenderFail(View view, String msg, int code) {
		Log.e(TAG  , "TT NativeInterstitialAd onRenderFail => " + code + " : " + msg) ;
		closeInterstitialAd();

		onFail(code , msg);
	}

	@Override
	public void onRenderSuccess(final View view, final float width, final float height) {
		Log.d(TAG, "TT NativeInterstitialAd onRenderSuccess => " + width + " : " + height);
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG , "TT NativeInterstitialAd show => " + _adId);
					getAdContainer(_activity , width , height).addView(view);
				} catch (Exception e) {
					Log.e(TAG , "TT NativeInterstitialAd show exception => " + e , e) ;
					closeInterstitialAd();
					onFail();
				}
			}
		});
	}
	/**
	 * Returns the raw status code listed on adStatus, from 0 to 5.
	 */
	public int getAdStatus() {
		return adStatus ;
	}

}
