/*
 * Connects the game's generic ad calls to GDTAdSdk. onApplicationCreate reads the packaged
 * "CONFIG" block and lets non-empty values saved by an earlier run win over it. It then
 * initializes the SDK and sets isInit. initAd applies per-session ADConfig overrides and ext
 * rules, saves the app and splash ids, and builds banner, native, interstitial and reward
 * sub-providers. Every later call routes by ad type number to the matching sub-provider, so
 * onApplicationCreate must run first and initAd before any load or show can succeed.
 */
package com.obravan.plugins.ad.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.account.GameUserProfile;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.compat.FragmentActivity;
import com.obravan.plugins.ad.ADConfig;
import com.obravan.plugins.ad.ADHelper;
import com.obravan.plugins.ad.ADProvider;
import com.obravan.plugins.ad.SplashADProvider;
import com.obravan.sdk.common.utils.BaseUtils;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import org.json.JSONObject;

public class QQAdProvider extends ADProvider {

	/**
	 * Returned by getId.
	 */
	static final int providerId = 3;

	/**
	 * Static and set true only after GDTAdSdk.init returns without throwing; public entry points
	 * check it before touching any sub-provider.
	 */
	static boolean isInit = false;

	// 广点通广告配置
	private int SPLASH_AD_FLAG = 0;
	/**
	 * Starts from CONFIG and is replaced by a non-empty saved value in loadConfig. initAd can also
	 * replace it, but by then the SDK is already initialized, so that value only reaches the SDK
	 * on the next launch through saveConfig and loadConfig.
	 */
	private String APP_ID;
	private String BANNER_AD_ID;
	private String NATIVE_AD_ID;
	/**
	 * 2 makes initAd build QQNativeAdProviderV2; any other value builds QQNativeAdProvider.
	 */
	private int NATIVE_AD_VERSION = 1;
	private String INTERSTITIAL_AD_ID;
	/**
	 * Passed unchanged to the QQInterstitialAdProvider constructor.
	 */
	private int INTERSTITIAL_AD_MODE = 0;
	private String REWARD_AD_ID;

	// for dynamic config
	static boolean SPLASH_AD_ENABLED;
	/**
	 * SPLASH_AD_ENABLED is assigned only in loadConfig, from the saved flag or else from
	 * SPLASH_FLAG == 1; SPLASH_AD_ID can change in onApplicationCreate, loadConfig and initAd.
	 */
	static String SPLASH_AD_ID;

	// 广告服务商
	private GameActivity _activity;
	/**
	 * The four sub-providers stay null until initAd builds them, and every routing method checks
	 * for null before delegating.
	 */
	private QQBannerAdProvider mBannerAdProvider;
	private IQQInterstitialAdProvider mInterstitialAdProvider;
	private IQQNativeAdProvider mNativeAdProvider;
	private IQQRewardAdProvider mRewardAdProvider;

	// 广告异常统计
	static int AD_ERROR_MAX = 3;
	/**
	 * 5 * 60 * 1000 = 300000 ms; both this and AD_ERROR_MAX can be replaced by the ext keys "emax"
	 * and "ereset" in initAd.
	 */
	static int AD_ERROR_RESET_INTERVAL_MS = 5 * 60 * 1000; // 5分钟计数重置
	// 广告过期时间
	static int AD_EXPIRE_MS = 25 * 60 * 1000;
	/**
	 * Defaults of 640x100 for banner and 720x480 for native come from the optInt fallbacks in
	 * onApplicationCreate.
	 */
	private static int BANNER_AD_WIDTH;
	private static int BANNER_AD_HEIGHT;
	private static int NATIVE_AD_WIDTH;
	private static int NATIVE_AD_HEIGHT;
	/**
	 * Starts at construction time, so the first onUpdate fan-out happens at least 60 s after the
	 * object is created.
	 */
	private long lastCheckTimeStamp = System.currentTimeMillis();

	@Override
	public void onApplicationCreate(GameApplication application) {
		// Other processes skip config and SDK init, so isInit stays false there and every ad call
		// returns 0 or -1.
		if (!BaseUtils.isMainProcess(application)) {
			return;
		}
		try {
			// getJSONObject and getString throw when "CONFIG" or "APP_ID" is missing; the catch
			// below then leaves isInit false.
			JSONObject config = getConfig().getJSONObject("CONFIG");
			// 初始化广点通SDK
			APP_ID = config.getString("APP_ID");
			SPLASH_AD_ID = config.optString("SPLASH_ID");
			SPLASH_AD_FLAG = config.optInt("SPLASH_FLAG", 0);

			BANNER_AD_ID = config.optString("BANNER_ID");
			BANNER_AD_WIDTH = config.optInt("BANNER_WIDTH", 640);
			BANNER_AD_HEIGHT = config.optInt("BANNER_HEIGHT", 100);
			NATIVE_AD_ID = config.optString("NATIVE_V2_ID");
			// NATIVE_V2_ID wins when present. For example, with only NATIVE_ID set, the next block
			// takes that id and sets version 1.
			if (!TextUtils.isEmpty(NATIVE_AD_ID)) {
				NATIVE_AD_VERSION = 2;
			}
			if (TextUtils.isEmpty(NATIVE_AD_ID)) {
				NATIVE_AD_ID = config.optString("NATIVE_ID");
				NATIVE_AD_VERSION = 1;
			}
			NATIVE_AD_WIDTH = config.optInt("NATIVE_WIDTH", 720);
			NATIVE_AD_HEIGHT = config.optInt("NATIVE_HEIGHT", 480);
			INTERSTITIAL_AD_MODE = config.optInt("INTERSTITIAL_MODE", 0);
			INTERSTITIAL_AD_ID = config.optString("INTERSTITIAL_ID");
			REWARD_AD_ID = config.optString("REWARD_ID");
			// Runs after the CONFIG reads, so saved non-empty values override packaged ones, and
			// before GDTAdSdk.init, so the SDK gets the saved APP_ID.
			loadConfig(application.getApplicationContext());
			Log.d("ENJOY_AD", "QQ AD APP_ID => " + APP_ID);
			Log.d("ENJOY_AD", "QQ AD SPLASH_AD_ID : " + SPLASH_AD_ID);

			GDTAdSdk.init(application.getApplicationContext(), APP_ID);
			isInit = true;
		} catch (Exception e) {
			Log.e("ENJOY_AD", "QQ AD Config Error => " + e, e);
		}
	}

	/**
	 * Returns true for error code 5004, or for code 6000 whose message contains any of the six
	 * listed substrings; a null error or an empty message gives false.
	 */
	static boolean isForbiddenError(AdError error) {
		if (error == null) {
			return false;
		}
		int errorCode = error.getErrorCode();
		if (errorCode == 5004) {
			return true;
		}
		String msg = error.getErrorMsg();
		if (errorCode == 6000
				&& !TextUtils.isEmpty(msg)
				&& (TextUtils.indexOf(msg, "102006") >= 0
						|| TextUtils.indexOf(msg, "112001") >= 0
						|| TextUtils.indexOf(msg, "100133") >= 0
						|| TextUtils.indexOf(msg, "100135") >= 0
						|| TextUtils.indexOf(msg, "106001") >= 0
						|| TextUtils.indexOf(msg, "107000") >= 0
				)) {
			return true;
		}
		return false;
	}

	@Override
	public void onActivityCreate(GameActivity activity, Bundle savedInstanceState) {
		_activity = activity;
	}

	@Override
	public void onActivityResume(GameActivity activity) {
		if (mNativeAdProvider != null) {
			mNativeAdProvider.onActivityResume();
		}
	}

	@Override
	public void onActivityDestroy(GameActivity activity) {
		if (mBannerAdProvider != null) {
			mBannerAdProvider.onActivityDestroy();
		}
		if (mInterstitialAdProvider != null) {
			mInterstitialAdProvider.onActivityDestroy();
		}
		if (mNativeAdProvider != null) {
			mNativeAdProvider.onActivityDestroy();
		}
	}

	@Override
	public int initAd(GameActivity activity, ADConfig adConfig) {
		// The base class runs first even when this method then returns 0. _activity is stored
		// before the null check, so a null activity clears it.
		super.initAd(activity, adConfig);
		if (!isInit) {
			Log.e("ENJOY_AD", "QQ Ad initAd => SDK not init");
			return 0;
		}
		_activity = activity;
		if (activity == null || TextUtils.isEmpty(APP_ID) || adConfig == null) {
			return 0;
		}
		// A positive expiry in minutes becomes milliseconds, e.g. 10 gives 600000; zero or
		// negative restores 25 minutes (1500000).
		AD_EXPIRE_MS = adConfig.getExpireMinutes() > 0 ? adConfig.getExpireMinutes() * 60 * 1000 : (25 * 60 * 1000);
		// These tuning numbers start from the top-level config. An accepted ext entry replaces
		// them wholesale, even with zeros.
		int iECPM = adConfig.getiECPM();
		int nECPM = adConfig.getnECPM();
		int rECPM = adConfig.getrECPM();
		int iMinVD = adConfig.getiMinVD();
		int iMaxVD = adConfig.getiMaxVD();
		int nMinVD = adConfig.getnMinVD();
		int nMaxVD = adConfig.getnMaxVD();
		// ext
		JSONObject ext = adConfig.getExtConfig();
		if (ext != null) {
			AD_ERROR_MAX = ext.optInt("emax", AD_ERROR_MAX);
			AD_ERROR_RESET_INTERVAL_MS = ext.optInt("ereset", AD_ERROR_RESET_INTERVAL_MS);
			if (App.IS_DEBUG_MODE) {
				Log.i("ENJOY_AD", "TT AD AD_ERROR_MAX => " + AD_ERROR_MAX);
				Log.i("ENJOY_AD", "TT AD AD_ERROR_RESET_INTERVAL_MS => " + AD_ERROR_RESET_INTERVAL_MS);
			}
			// getExtConfig returns null when the key is missing or the rule check rejects it, so
			// each ad type keeps its earlier values; for splash only the id can change.
			ADConfig splash = getExtConfig(ext.optJSONObject("s"), 1);
			if (splash != null && !TextUtils.isEmpty(splash.getAdId())) {
				SPLASH_AD_ID = splash.getAdId();
				if (App.IS_DEBUG_MODE) {
					Log.i("ENJOY_AD", "QQ AD SPLASH Switch to => " + splash.toString());
				}
			}
			// banner
			ADConfig banner = getExtConfig(ext.optJSONObject("b"), 4);
			if (banner != null) {
				// An empty id or a non-positive size keeps the value set in onApplicationCreate.
				BANNER_AD_ID = TextUtils.isEmpty(banner.getAdId()) ? BANNER_AD_ID : banner.getAdId();
				BANNER_AD_WIDTH = banner.getWidth() <= 0 ? BANNER_AD_WIDTH : banner.getWidth();
				BANNER_AD_HEIGHT = banner.getHeight() <= 0 ? BANNER_AD_HEIGHT : banner.getHeight();
				if (App.IS_DEBUG_MODE) {
					Log.i("ENJOY_AD", "QQ AD BANNER Switch to => " + banner.toString());
				}
			}
			// interstitial
			ADConfig interstitial = getExtConfig(ext.optJSONObject("i2"), 3);
			// "i2" is tried first; "i" is only consulted when "i2" is absent or rejected. Reward
			// does the same with "r2" and "r".
			if (interstitial == null) {
				interstitial = getExtConfig(ext.optJSONObject("i"), 3);
			}
			if (interstitial != null) {
				if (!TextUtils.isEmpty(interstitial.getAdId())) {
					INTERSTITIAL_AD_ID = interstitial.getAdId();
				}
				iECPM = interstitial.getiECPM();
				iMinVD = interstitial.getiMinVD();
				iMaxVD = interstitial.getiMaxVD();
				JSONObject json = interstitial.getJson();
				if (json != null) {
					// optInt defaults to 0, so an ext entry whose JSON lacks "mode" resets a mode
					// that CONFIG had set.
					INTERSTITIAL_AD_MODE = json.optInt("mode", 0);
				}
				if (App.IS_DEBUG_MODE) {
					Log.i("ENJOY_AD", "QQ AD INTERSTITIAL Switch to => " + interstitial.toString());
				}
			}
			// native
			ADConfig nativeAd = getExtConfig(ext.optJSONObject("n2"), 5);
			// An accepted "n2" forces version 2; "n" is only consulted otherwise and forces
			// version 1.
			if (nativeAd != null) {
				NATIVE_AD_VERSION = 2;
				NATIVE_AD_ID = TextUtils.isEmpty(nativeAd.getAdId()) ? NATIVE_AD_ID : nativeAd.getAdId();
				NATIVE_AD_WIDTH = nativeAd.getWidth() <= 0 ? NATIVE_AD_WIDTH : nativeAd.getWidth();
				NATIVE_AD_HEIGHT = nativeAd.getHeight() <= 0 ? NATIVE_AD_HEIGHT : nativeAd.getHeight();
				nECPM = nativeAd.getnECPM();
				nMinVD = nativeAd.getnMinVD();
				nMaxVD = nativeAd.getnMaxVD();
				if (App.IS_DEBUG_MODE) {
					Log.i("ENJOY_AD", "QQ AD NATIVE Switch to => " + nativeAd.toString());
				}
			} else {
				ADConfig _nativeAd = getExtConfig(ext.optJSONObject("n"), 5);
				if (_nativeAd != null) {
					NATIVE_AD_VERSION = 1;
					NATIVE_AD_ID = TextUtils.isEmpty(_nativeAd.getAdId()) ? NATIVE_AD_ID : _nativeAd.getAdId();
					NATIVE_AD_WIDTH = _nativeAd.getWidth() <= 0 ? NATIVE_AD_WIDTH : _nativeAd.getWidth();
					NATIVE_AD_HEIGHT = _nativeAd.getHeight() <= 0 ? NATIVE_AD_HEIGHT : _nativeAd.getHeight();
					nECPM = _nativeAd.getnECPM();
					nMinVD = _nativeAd.getnMinVD();
					nMaxVD = _nativeAd.getnMaxVD();
					if (App.IS_DEBUG_MODE) {
						Log.i("ENJOY_AD", "QQ AD NATIVE Switch to => " + _nativeAd.toString());
					}
				}
			}
			ADConfig reward = getExtConfig(ext.optJSONObject("r2"), 7);
			if (reward == null) {
				reward = getExtConfig(ext.optJSONObject("r"), 7);
			}
			if (reward != null) {
				if (!TextUtils.isEmpty(reward.getAdId())) {
					REWARD_AD_ID = reward.getAdId();
				}
				rECPM = reward.getrECPM();
				if (App.IS_DEBUG_MODE) {
					Log.i("ENJOY_AD", "QQ AD REWARD Switch to => " + reward.toString());
				}
			}
		}
		// This runs after the SDK was initialized, so the new APP_ID only affects what saveConfig
		// stores.
		if (!TextUtils.isEmpty(adConfig.getAdId())) {
			APP_ID = adConfig.getAdId();
		}
		// Persists the app id, splash id and splash-enabled flag for loadConfig on the next
		// launch.
		saveConfig(activity);
		Log.d("ENJOY_AD", "QQ AD BANNER_AD_ID : " + BANNER_AD_ID + " : " + BANNER_AD_WIDTH + "," + BANNER_AD_HEIGHT);
		Log.d("ENJOY_AD", "QQ AD NATIVE_AD_ID : " + NATIVE_AD_ID + " v" + NATIVE_AD_VERSION + " : " + NATIVE_AD_WIDTH + "," + NATIVE_AD_HEIGHT);
		Log.d("ENJOY_AD",
				"QQ AD INTERSTITIAL_AD_ID : " + INTERSTITIAL_AD_ID + " mode : " + INTERSTITIAL_AD_MODE);
		Log.d("ENJOY_AD", "QQ AD REWARD_AD_ID : " + REWARD_AD_ID);
		// The null guard means a repeated initAd never rebuilds or replaces an existing provider,
		// even if ids changed. A constructor exception is logged and leaves the field null, so
		// later calls for that type return -1.
		if (isBannerEnabled() && !TextUtils.isEmpty(BANNER_AD_ID) && mBannerAdProvider == null) {
			try {
				mBannerAdProvider = new QQBannerAdProvider(_activity, BANNER_AD_ID, BANNER_AD_WIDTH, BANNER_AD_HEIGHT);
			} catch (Exception e) {
				Log.e("ENJOY_AD", "QQ AD Banner Ad Init Exception => " + BANNER_AD_ID + " : " + e, e);
			}
		}
		if (isNativeEnabled() && !TextUtils.isEmpty(NATIVE_AD_ID) && mNativeAdProvider == null) {
			try {
				if (NATIVE_AD_VERSION == 2) {
					mNativeAdProvider = new QQNativeAdProviderV2(_activity, NATIVE_AD_ID, NATIVE_AD_WIDTH,
							NATIVE_AD_HEIGHT, nECPM, nMinVD, nMaxVD);
				} else {
					mNativeAdProvider = new QQNativeAdProvider(_activity, NATIVE_AD_ID, NATIVE_AD_WIDTH,
							NATIVE_AD_HEIGHT, nECPM, nMinVD, nMaxVD);
				}
			} catch (Exception e) {
				Log.e("ENJOY_AD", "QQ AD Native Ad Init Exception => " + NATIVE_AD_ID + " : " + e, e);
			}
		}
		if (isInterstitialEnabled() && !TextUtils.isEmpty(INTERSTITIAL_AD_ID) && mInterstitialAdProvider == null) {
			try {
				mInterstitialAdProvider = new QQInterstitialAdProvider(_activity, INTERSTITIAL_AD_ID, iECPM, iMinVD,
						iMaxVD, INTERSTITIAL_AD_MODE);
			} catch (Exception e) {
				Log.e("ENJOY_AD", "QQ AD Interstitial Ad Init Exception => " + INTERSTITIAL_AD_ID + " : " + e, e);
			}
		}
		if (isRewardEnabled() && !TextUtils.isEmpty(REWARD_AD_ID) && mRewardAdProvider == null) {
			try {
				mRewardAdProvider = new QQRewardAdProvider(_activity, REWARD_AD_ID, rECPM);
			} catch (Exception e) {
				Log.e("ENJOY_AD", "QQ AD Reward Ad Init Exception => " + REWARD_AD_ID + " : " + e, e);
			}
		}
		// Returns 1 even when no sub-provider could be built.
		return 1;
	}

	@Override
	public int loadAd(GameActivity activity, int adType) {
		if (!isInit) {
			Log.e("ENJOY_AD", "QQ AD getAdStatus => SDK not Init");
			return -1;
		}
		if (adType == 4 && mBannerAdProvider != null) {
			return mBannerAdProvider.loadAd();
		}
		if (adType == 5 && mNativeAdProvider != null) {
			return mNativeAdProvider.loadAd();
		}
		if (adType == 3 && mInterstitialAdProvider != null) {
			return mInterstitialAdProvider.loadAd();
		}
		if (adType == 7 && mRewardAdProvider != null) {
			return mRewardAdProvider.loadAd();
		}
		Log.w("ENJOY_AD", "QQ AD loadAd Unsupported AdType => " + adType);
		return -1;
	}

	/**
	 * Parses the JSON and accepts it only if ADHelper's rule check passes for the current user
	 * profile; a parse or rule exception also yields null.
	 */
	private ADConfig getExtConfig(JSONObject config, int adType) {
		if (config == null) {
			return null;
		}
		try {
			GameUserProfile profile = GameUserProfile.getCurrentProfile();
			ADConfig item = ADConfig.parse(config);
			if (ADHelper.checkAdConfigRules(profile, adType, item)) {
				return item;
			}
		} catch (Exception e) {
			Log.e("ENJOY_AD", "QQ AD Ext getExtConfig Error => " + e, e);
		}
		return null;
	}

	private void saveConfig(Context context) {
		// Including the version code makes each app version start with an empty file, e.g. version
		// 12 uses "qq_ad_config_12".
		String prefs_name = "qq_ad_config_" + BaseUtils.getVersionCode(context);
		SharedPreferences prefs = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Null ids are written as empty strings, and loadConfig treats an empty value as absent.
		editor.putString("app_id", APP_ID == null ? "" : APP_ID);
		editor.putString("splash_id", SPLASH_AD_ID == null ? "" : SPLASH_AD_ID);
		// isSplashEnabled comes from the base class; its value returns as SPLASH_AD_ENABLED on the
		// next launch.
		editor.putBoolean("splash_enabled", this.isSplashEnabled());
		editor.apply();
	}

	private void loadConfig(Context context) {
		String prefs_name = "qq_ad_config_" + BaseUtils.getVersionCode(context);
		SharedPreferences prefs = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
		String appId = prefs.getString("app_id", null);
		String splashId = prefs.getString("splash_id", null);
		// Without a saved flag, splash is enabled only when SPLASH_FLAG in CONFIG equals 1.
		SPLASH_AD_ENABLED = prefs.getBoolean("splash_enabled", SPLASH_AD_FLAG == 1);
		APP_ID = TextUtils.isEmpty(appId) ? APP_ID : appId;
		SPLASH_AD_ID = TextUtils.isEmpty(splashId) ? SPLASH_AD_ID : splashId;
	}

	@Override
	public int onUpdate(GameActivity activity) {
		if (!isInit) {
			return 0;
		}
		// Fans out at most once per 60 s: returns 0 when skipped and 1 after forwarding onUpdate
		// to every built sub-provider.
		if (System.currentTimeMillis() - lastCheckTimeStamp < 60 * 1000) {
			return 0;
		}
		lastCheckTimeStamp = System.currentTimeMillis();
		if (mBannerAdProvider != null) {
			mBannerAdProvider.onUpdate();
		}
		if (mInterstitialAdProvider != null) {
			mInterstitialAdProvider.onUpdate();
		}
		if (mNativeAdProvider != null) {
			mNativeAdProvider.onUpdate();
		}
		if (mRewardAdProvider != null) {
			mRewardAdProvider.onUpdate();
		}
		return 1;
	}

	@Override
	public String getBannerAdSize(GameActivity activity) {
		// _activity is updated on every call, even when the method then returns early.
		_activity = activity;
		if (!isInit || activity == null) {
			return null;
		}
		if (mBannerAdProvider != null) {
			return mBannerAdProvider.getBannerAdSize();
		}
		return null;
	}

	@Override
	public int showBannerAd(GameActivity activity, int mode, int align, int x, int y, int width,
			int height, int tag) {
		_activity = activity;
		if (!isInit || activity == null) {
			return -1;
		}
		if (mBannerAdProvider != null) {
			// The banner sub-provider receives the activity, while the native one below does not.
			return mBannerAdProvider.showBannerAd(activity, mode, align, x, y, width, height, tag);
		}
		return -1;
	}

	@Override
	public int closeBannerAd(GameActivity activity, int adType) {
		_activity = activity;
		if (!isInit || activity == null) {
			return -1;
		}
		if (mBannerAdProvider != null) {
			return mBannerAdProvider.closeBannerAd();
		}
		return -1;
	}

	@Override
	public String getNativeAdSize(GameActivity activity) {
		_activity = activity;
		if (!isInit || activity == null) {
			return null;
		}
		if (mNativeAdProvider != null) {
			return mNativeAdProvider.getNativeAdSize();
		}
		return null;
	}

	@Override
	public int showNativeAd(GameActivity activity, int mode, int align, int x, int y, int width,
			int height, int tag) {
		_activity = activity;
		if (!isInit || activity == null) {
			return -1;
		}
		if (mNativeAdProvider != null) {
			return mNativeAdProvider.showNativeAd(mode, align, x, y, width, height, tag);
		}
		return -1;
	}

	@Override
	public int closeNativeAd(GameActivity activity, int adType) {
		_activity = activity;
		if (!isInit || activity == null) {
			return -1;
		}
		if (mNativeAdProvider != null) {
			return mNativeAdProvider.closeNativeAd();
		}
		return -1;
	}

	@Override
	public int showInterstitialAd(GameActivity activity) {
		_activity = activity;
		if (!isInit || activity == null) {
			return -1;
		}
		if (mInterstitialAdProvider != null) {
			return mInterstitialAdProvider.showInterstitialAd();
		}
		return -1;
	}

	@Override
	public int showRewardAd(GameActivity activity, String options) {
		_activity = activity;
		Log.d("ENJOY_AD", "QQ InterstitialAd showRewardAd.");
		// Checks the field, which was just set from the parameter, so a null activity returns -1.
		if (!isInit || _activity == null) {
			return -1;
		}
		if (mRewardAdProvider != null) {
			return mRewardAdProvider.showRewardAd(options);
		}
		return -1;
	}

	@Override
	public int getAdStatus(GameActivity activity, int adType) {
		// Checks the stored _activity rather than the parameter, so this depends on an earlier
		// call having stored a non-null activity.
		if (!isInit || _activity == null) {
			return -1;
		}
		if (adType == 4 && mBannerAdProvider != null) {
			return mBannerAdProvider.getAdStatus();
		}
		if (adType == 5 && mNativeAdProvider != null) {
			return mNativeAdProvider.getAdStatus();
		}
		if (adType == 3 && mInterstitialAdProvider != null) {
			return mInterstitialAdProvider.getAdStatus();
		}
		if (adType == 7 && mRewardAdProvider != null) {
			return mRewardAdProvider.getAdStatus();
		}
		return -1;
	}

	@Override
	public int isAdVisible(GameActivity activity, int adType, int adIndex) {
		if (!isInit || _activity == null) {
			return -1;
		}
		// Only banner and native report visibility, converted to 1 or 0; every other type logs a
		// warning and returns -1.
		if (adType == 4 && mBannerAdProvider != null) {
			boolean ret = mBannerAdProvider.isAdVisible(adIndex);
			Log.d("ENJOY_AD", "QQ Ad Banner isAdVisible => " + ret);
			return ret ? 1 : 0;
		}
		if (adType == 5 && mNativeAdProvider != null) {
			boolean ret = mNativeAdProvider.isAdVisible(adIndex);
			Log.d("ENJOY_AD", "QQ Ad Native isAdVisible => " + ret);
			return ret ? 1 : 0;
		}
		Log.w("ENJOY_AD", "QQ Ad isAdVisible Unsupported AdType => " + adType + " : " + adIndex);
		return -1;
	}

	@Override
	public int getId() {
		return providerId;
	}

	@Override
	public SplashADProvider getSplashAdProvider(FragmentActivity activity) {
		// Builds a new splash provider on each call instead of keeping one in a field.
		return new QQSplashAdProvider(activity);
	}

	@Override
	public String getAdId(int adType) {
		// Uses the same type numbers as the routing methods, plus 1 for splash; unknown types
		// return null.
		switch (adType) {
		case 1:
			return SPLASH_AD_ID;
		case 3:
			return INTERSTITIAL_AD_ID;
		case 5:
			return NATIVE_AD_ID;
		case 4:
			return BANNER_AD_ID;
		case 7:
			return REWARD_AD_ID;
		}
		return null;
	}

}
