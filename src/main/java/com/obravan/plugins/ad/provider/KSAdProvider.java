/*
 * Bridges the game's ad layer to KsAdSDK. At application start it reads the provider's "CONFIG"
 * block, lets values saved in SharedPreferences override the app id and splash id, and initialises
 * the SDK. initAd then applies extended per-type overrides that pass the profile rules and
 * persists the app id and splash settings for the next launch. It also creates at most one native,
 * one interstitial and one reward sub-provider. Later calls route by ad type code (5 native, 3
 * interstitial, 7 reward, 1 splash in getAdId) and return -1 when the SDK never initialised or no
 * sub-provider exists, so onApplicationCreate must succeed before anything else works.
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
import com.obravan.sdk.common.utils.StrUtils;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.SdkConfig;

import org.json.JSONObject;

public class KSAdProvider extends ADProvider {
    static final int providerId = 21;
    /**
     * Set only after KsAdSDK.init returns without throwing; every ad entry point below checks it
     * first.
     */
    static boolean isInit = false;
    /**
     * Resolved in order: CONFIG value, then a non-empty saved value, then a non-empty adConfig id
     * in initAd, which only takes effect at the next launch because the SDK is already initialised
     * by then.
     */
    private static String APP_ID = null;
    private GameActivity _activity;
    static long SPLASH_AD_ID = 0;
    /**
     * Comes from saved preferences, defaulting to SPLASH_AD_FLAG == 1 when nothing has been saved
     * yet.
     */
    static boolean SPLASH_AD_ENABLED = false;
    /**
     * Must be read from CONFIG before loadConfig runs, because it supplies the default for
     * SPLASH_AD_ENABLED.
     */
    private int SPLASH_AD_FLAG = 0;
    private long NATIVE_AD_ID = 0;
    private static long INTERSTITIAL_AD_ID = 0;
    private static int INTERSTITIAL_AD_WIDTH = 960;
    private static int INTERSTITIAL_AD_HEIGHT = 520;
    /**
     * 2 selects the V2 interstitial sub-provider, which takes only the id; 1 selects the older
     * one, which also takes the width and height below.
     */
    private static int INTERSTITIAL_AD_VERSION = 2;
    private static int NATIVE_AD_WIDTH = 720;
    private static int NATIVE_AD_HEIGHT = 420;
    private static long REWARD_AD_ID = 0;
    private KSNativeAdProvider mNativeAdProvider;
    private IKSInterstitialAdProvider mInterstitialAdProvider;
    private KSRewardAdProvider mRewardAdProvider;
    /**
     * Defaults; initAd replaces them with the ext config keys "emax" and "ereset" when present. 5
     * * 60 * 1000 is 300000 ms.
     */
    static int AD_ERROR_MAX = 3;
    static int AD_ERROR_RESET_INTERVAL_MS = 5 * 60 * 1000;  // ms

    /**
     * 25 * 60 * 1000 = 1500000 ms; initAd recomputes it from the configured expiry minutes.
     */
    static int AD_EXPIRE_MS = 25 * 60 * 1000;   //ms
    /**
     * Starts at construction time, so the first onUpdate that reaches the sub-providers comes at
     * least 60 s after the object is created.
     */
    private long lastCheckTimeStamp = System.currentTimeMillis();

    @Override
    public void onApplicationCreate(GameApplication application) {
        // Application.onCreate方法只有一次
        boolean isMainProcess = BaseUtils.isMainProcess(application);
        // Outside the main process the SDK is never initialised, so isInit stays false and every
        // later call there returns early.
        if (!isMainProcess) {
            return;
        }
        try {
            // getJSONObject and getString throw when "CONFIG" or "APP_ID" is missing; the catch
            // below then leaves isInit false.
            JSONObject config = getConfig().getJSONObject("CONFIG");
            APP_ID = config.getString("APP_ID");
            SPLASH_AD_ID = config.optLong("SPLASH_ID", 0);
            SPLASH_AD_FLAG = config.optInt("SPLASH_FLAG", 0);
            INTERSTITIAL_AD_ID= config.optLong("INTERSTITIAL_V2_ID", 0);
            // A positive V2 id wins; for example, with no "INTERSTITIAL_V2_ID" key the id is 0, so
            // "INTERSTITIAL_ID" is used with version 1.
            if (INTERSTITIAL_AD_ID > 0) {
                INTERSTITIAL_AD_VERSION = 2;
            } else {
                INTERSTITIAL_AD_ID= config.optLong("INTERSTITIAL_ID", 0);
                INTERSTITIAL_AD_VERSION = 1;
            }
            INTERSTITIAL_AD_WIDTH = config.optInt("INTERSTITIAL_WIDTH", INTERSTITIAL_AD_WIDTH);
            INTERSTITIAL_AD_HEIGHT = config.optInt("INTERSTITIAL_HEIGHT", INTERSTITIAL_AD_HEIGHT);
            NATIVE_AD_ID = config.optLong("NATIVE_ID", 0);
            NATIVE_AD_WIDTH = config.optInt("NATIVE_WIDTH", NATIVE_AD_WIDTH);
            NATIVE_AD_HEIGHT = config.optInt("NATIVE_HEIGHT", NATIVE_AD_HEIGHT);
            REWARD_AD_ID = config.optLong("REWARD_ID", 0);
            // Runs after CONFIG is parsed so that saved, non-empty values from an earlier initAd
            // override the packaged ones.
            loadConfig(application.getApplicationContext());
            Log.d("ENJOY_AD", "KS AD APP_ID => " + APP_ID);

            Log.d("ENJOY_AD", "KS AD SPLASH_AD_ID : " + SPLASH_AD_ID);
            KsAdSDK.init(application, new SdkConfig.Builder()
                    .appId(APP_ID)
                    .appName(BaseUtils.getAppName(application))
                    .showNotification(true)
                    .debug(isTestMode())
                    .build());
            isInit = true;
        } catch (Exception e) {
            Log.e("ENJOY_AD", "KS AD Config Error => " + e, e);
        }
    }

    @Override
    public void onActivityCreate(GameActivity activity, Bundle savedInstanceState) {
        _activity = activity;
    }

    @Override
    public int initAd(GameActivity activity, ADConfig adConfig) {
        // The base class is called before the isInit check, so it runs even when this provider
        // then returns 0.
        super.initAd(activity, adConfig);

        if (!isInit) {
            Log.e("ENJOY_AD", "KS Ad initAd => SDK not init");
            return 0;
        }

        _activity = activity;

        if (null == activity
                || TextUtils.isEmpty(APP_ID)
                || null == adConfig
        ) {
            return 0;
        }

        // 最大有效期
        AD_EXPIRE_MS = adConfig.getExpireMinutes() > 0 ? adConfig.getExpireMinutes() * 60 * 1000 : 25 * 60 * 1000;
        JSONObject configExt = adConfig.getExtConfig();
        if (null != configExt) {
            AD_ERROR_MAX = configExt.optInt("emax", AD_ERROR_MAX);
            // "ereset" is copied as-is, so the ext config must give it in milliseconds.
            AD_ERROR_RESET_INTERVAL_MS = configExt.optInt("ereset", AD_ERROR_RESET_INTERVAL_MS);
            if (App.IS_DEBUG_MODE) {
                Log.i("ENJOY_AD", "KS Ad AD_ERROR_MAX => " + AD_ERROR_MAX);
                Log.i("ENJOY_AD", "KS Ad AD_ERROR_RESET_INTERVAL_MS => " + AD_ERROR_RESET_INTERVAL_MS);
            }
            // Each ext block is applied only when getExtConfig accepts it for the current profile
            // and type. A parsed id of 0 or less keeps the current id, and a width or height of 0
            // or less keeps the current size.
            ADConfig splashConfig = getExtConfig(configExt.optJSONObject("s"), 1);
            if (null != splashConfig) {
                String adId = splashConfig.getAdId();
                long splashAdId = StrUtils.getLong(adId);
                if (splashAdId > 0) {
                    SPLASH_AD_ID = splashAdId;
                }
                if (App.IS_DEBUG_MODE) {
                    Log.i("ENJOY_AD", "KS AD SPLASH Switch to => " + splashConfig.toString());
                }
            }
            ADConfig nativeAdConfig = getExtConfig(configExt.optJSONObject("n"), 5);
            if (null != nativeAdConfig) {
                String adId = nativeAdConfig.getAdId();
                long nativeAdId = StrUtils.getLong(adId);
                if (nativeAdId > 0) {
                    NATIVE_AD_ID = nativeAdId;
                }
                NATIVE_AD_WIDTH = nativeAdConfig.getWidth() <= 0 ? NATIVE_AD_WIDTH : nativeAdConfig.getWidth();
                NATIVE_AD_HEIGHT = nativeAdConfig.getHeight() <= 0 ? NATIVE_AD_HEIGHT : nativeAdConfig.getHeight();
                if (App.IS_DEBUG_MODE) {
                    Log.i("ENJOY_AD", "KS AD NATIVE Switch to => " + nativeAdConfig.toString());
                }
            }
            // When an accepted "i2" block exists, the "i" block is never consulted and the
            // interstitial width and height stay unchanged. The version switches to 2 only if the
            // "i2" id parses to a positive number.
            ADConfig interstitialConfig = getExtConfig(configExt.optJSONObject("i2"), 3);
            if (null != interstitialConfig) {
                long interstitialAdId = StrUtils.getLong(interstitialConfig.getAdId());
                if (interstitialAdId > 0L) {
                    INTERSTITIAL_AD_ID = interstitialAdId;
                    INTERSTITIAL_AD_VERSION = 2;
                }
                if (App.IS_DEBUG_MODE) {
                    Log.i("ENJOY_AD", "KS AD INTERSTITIAL_V2 Switch to => " + interstitialConfig.toString());
                }
            } else {
                interstitialConfig = getExtConfig(configExt.optJSONObject("i"), 3);
                if (null != interstitialConfig) {
                    long interstitialAdId = StrUtils.getLong(interstitialConfig.getAdId());
                    if (interstitialAdId > 0L) {
                        INTERSTITIAL_AD_ID = interstitialAdId;
                        INTERSTITIAL_AD_VERSION = 1;
                    }
                    INTERSTITIAL_AD_WIDTH = interstitialConfig.getWidth() <= 0 ? INTERSTITIAL_AD_WIDTH : interstitialConfig.getWidth();
                    INTERSTITIAL_AD_HEIGHT = interstitialConfig.getHeight() <= 0 ? INTERSTITIAL_AD_HEIGHT : interstitialConfig.getHeight();
                    if (App.IS_DEBUG_MODE) {
                        Log.i("ENJOY_AD", "KS AD INTERSTITIAL Switch to => " + interstitialConfig.toString());
                    }
                }
            }
            ADConfig rewardConfig = getExtConfig(configExt.optJSONObject("r"), 7);
            if (null != rewardConfig) {
                long rewardAdId = StrUtils.getLong(rewardConfig.getAdId());
                if (rewardAdId > 0L) {
                    REWARD_AD_ID = rewardAdId;
                }
                if (App.IS_DEBUG_MODE) {
                    Log.i("ENJOY_AD", "KS AD REWARD Switch to => " + rewardConfig.toString());
                }
            }
        }
        // This id is not passed to the SDK in this run. saveConfig stores it, and loadConfig
        // restores it before KsAdSDK.init at the next start.
        if (!TextUtils.isEmpty(adConfig.getAdId())) {
            APP_ID = adConfig.getAdId();
        }
        saveConfig(activity);

        Log.d("ENJOY_AD", "KS AD NATIVE_AD_ID : " + NATIVE_AD_ID + " : " + NATIVE_AD_WIDTH + "," + NATIVE_AD_HEIGHT);
        Log.d("ENJOY_AD", "KS AD INTERSTITIAL_AD_ID : " + INTERSTITIAL_AD_ID + " : " + INTERSTITIAL_AD_WIDTH + "," + INTERSTITIAL_AD_HEIGHT);

        // The null check means sub-providers are built once. A later initAd with different ids or
        // sizes does not rebuild them. Each construction has its own catch, so one failure does
        // not stop the other types.
        if (isNativeEnabled() && NATIVE_AD_ID > 0 && null == mNativeAdProvider) {
            try {
                mNativeAdProvider = new KSNativeAdProvider(_activity, NATIVE_AD_ID, NATIVE_AD_WIDTH, NATIVE_AD_HEIGHT);
                Log.d("ENJOY_AD", "KS Native Ad Init => " + NATIVE_AD_ID);
            } catch (Exception e) {
                Log.e("ENJOY_AD", "KS Native Ad Init Exception => " + NATIVE_AD_ID + " : " + e, e);
            }
        }
        if (isInterstitialEnabled() && INTERSTITIAL_AD_ID > 0 && null == mInterstitialAdProvider) {
            try {
                // Only version 1 receives the width and height. Version 2 is built from the id
                // alone.
                if (INTERSTITIAL_AD_VERSION == 1) {
                    mInterstitialAdProvider = new KSInterstitialAdProvider(_activity, INTERSTITIAL_AD_ID, INTERSTITIAL_AD_WIDTH, INTERSTITIAL_AD_HEIGHT);
                } else {
                    mInterstitialAdProvider = new KSInterstitialV2AdProvider(_activity, INTERSTITIAL_AD_ID);
                }
                Log.d("ENJOY_AD", "KS Interstitial Ad Init => " + INTERSTITIAL_AD_ID + " v" + INTERSTITIAL_AD_VERSION);
            } catch (Exception e) {
                Log.e("ENJOY_AD", "KS Interstitial Ad Init Exception => " + INTERSTITIAL_AD_ID + " v" + INTERSTITIAL_AD_VERSION + " : " + e, e);
            }
        }
        if (isRewardEnabled() && REWARD_AD_ID > 0 && null == mRewardAdProvider) {
            try {
                mRewardAdProvider = new KSRewardAdProvider(_activity, REWARD_AD_ID);
                Log.d("ENJOY_AD", "KS Reward Ad Init => " + REWARD_AD_ID);
            } catch (Exception e) {
                Log.e("ENJOY_AD", "KS Reward Ad Init Exception => " + REWARD_AD_ID + " : " + e, e);
            }
        }

        // Returns 1 even when none of the three sub-providers was created.
        return 1;
    }

    @Override
    public int loadAd(GameActivity activity, int adType) {
        if (!isInit) {
            Log.e("ENJOY_AD", "KS Ad loadAd => SDK not Init");
            return -1;
        }
        if (adType == 5 && null != mNativeAdProvider) {
            return mNativeAdProvider.loadAd();
        }
        if (adType == 3 && null != mInterstitialAdProvider) {
            return mInterstitialAdProvider.loadAd();
        }
        if (adType == 7 && null != mRewardAdProvider) {
            return mRewardAdProvider.loadAd();
        }
        return -1;
    }

    /**
     * Returns null for a missing block, a block that fails ADHelper.checkAdConfigRules for the
     * current user profile, or any parse or rule exception, which is logged.
     */
    private ADConfig getExtConfig(JSONObject adConfigExtJson, int adType) {
        if (null == adConfigExtJson) return null;
        try {
            GameUserProfile userProfile = GameUserProfile.getCurrentProfile();
            ADConfig config = ADConfig.parse(adConfigExtJson);
            if (ADHelper.checkAdConfigRules(userProfile, adType, config)) {
                return config;
            }
        } catch (Exception e) {
            Log.e("ENJOY_AD", "KS Ad Ext getExtConfig Error => " + e, e);
        }
        return null;
    }

    private void saveConfig(Context context) {
        // The file name includes the app version code, so values saved by a different version are
        // not read after an upgrade.
        SharedPreferences sp = context.getSharedPreferences("ks_ad_config_" + BaseUtils.getVersionCode(context), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // A null id is stored as "", which loadConfig treats as absent.
        editor.putString("app_id", APP_ID == null ? "" : APP_ID);
        editor.putLong("splash_id", SPLASH_AD_ID);
        editor.putBoolean("splash_enabled", isSplashEnabled());
        editor.apply();
    }

    private void loadConfig(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ks_ad_config_" + BaseUtils.getVersionCode(context), Context.MODE_PRIVATE);
        String appId = sp.getString("app_id", null);
        long splashId = sp.getLong("splash_id", 0);
        // For example, with no saved file yet and SPLASH_FLAG 1 in CONFIG, the splash is enabled.
        // With a saved file, the stored flag wins.
        SPLASH_AD_ENABLED = sp.getBoolean("splash_enabled", SPLASH_AD_FLAG == 1);
        APP_ID = TextUtils.isEmpty(appId) ? APP_ID : appId;
        // A saved splash id of 0 or less, including a missing one, keeps the CONFIG value.
        SPLASH_AD_ID = splashId <= 0 ? SPLASH_AD_ID : splashId;
    }

    @Override
    public int onUpdate(GameActivity activity) {
        if (!isInit) {
            return 0;
        }
        // Throttles forwarding to once per 60 s. For example, with calls every frame, only the
        // first call after a full minute reaches the sub-providers and returns 1; the rest return
        // 0.
        if (System.currentTimeMillis() - lastCheckTimeStamp < 60 * 1000) {
            return 0;
        }
        lastCheckTimeStamp = System.currentTimeMillis();
        if (null != mInterstitialAdProvider) {
            mInterstitialAdProvider.onUpdate();
        }
        if (null != mNativeAdProvider) {
            mNativeAdProvider.onUpdate();
        }
        if (null != mRewardAdProvider) {
            mRewardAdProvider.onUpdate();
        }
        return 1;
    }

    @Override
    public String getNativeAdSize(GameActivity activity) {

        // _activity is overwritten before the checks, so a null activity is stored even though the
        // call then returns null.
        _activity = activity;
        if (!isInit) {
            return null;
        }
        if (null == activity) {
            return null;
        }

        if (null != mNativeAdProvider) {
            return mNativeAdProvider.getNativeAdSize();
        }

        return null;
    }

    @Override
    public int showNativeAd(GameActivity activity, int mode, int align, int x, int y, int width, int height, int tag) {
        _activity = activity;
        if (!isInit) {
            return -1;
        }
        if (null == activity) {
            return -1;
        }

        if (null != mNativeAdProvider) {
            // All layout arguments and the tag pass through unchanged; the result is the native
            // sub-provider's code.
            return mNativeAdProvider.showNativeAd(mode, align, x, y, width, height, tag);
        }

        return -1;
    }

    @Override
    public int closeNativeAd(GameActivity activity, int style) {
        _activity = activity;
        if (!isInit) {
            return -1;
        }
        if (null == activity) {
            return -1;
        }

        if (null != mNativeAdProvider) {
            return mNativeAdProvider.closeNativeAd();
        }

        return -1;
    }

    @Override
    public int showInterstitialAd(GameActivity activity) {
        if (!isInit) {
            Log.e("ENJOY_AD", "KS Ad showInterstitialAd => SDK not Init");
            return -1;
        }
        Log.d("ENJOY_AD", "KS Ad showInterstitialAd.");
        // As with the native calls, the activity is stored before the null check.
        _activity = activity;
        if (null == activity) {
            return -1;
        }

        if (null != mInterstitialAdProvider) {
            return mInterstitialAdProvider.showInterstitialAd();
        }

        return -1;
    }

    @Override
    public int showRewardAd(GameActivity activity, String params) {
        if (!isInit) {
            Log.e("ENJOY_AD", "KS Ad showRewardAd => SDK not Init");
            return -1;
        }
        Log.d("ENJOY_AD", "KS Ad showRewardAd.");
        _activity = activity;
        if (null == activity) {
            return -1;
        }

        if (null != mRewardAdProvider) {
            // params is handed to the reward sub-provider unchanged.
            return mRewardAdProvider.showRewardAd(params);
        }

        return -1;
    }

    @Override
    public int getAdStatus(GameActivity activity, int adType) {
        if (!isInit) {
            Log.e("ENJOY_AD", "KS Ad isAdAvailable => SDK not Init");
            return -1;
        }
        if (adType == 5 && null != mNativeAdProvider) {
            return mNativeAdProvider.getAdStatus();
        }
        if (adType == 3 && null != mInterstitialAdProvider) {
            return mInterstitialAdProvider.getAdStatus();
        }
        if (adType == 7 && null != mRewardAdProvider) {
            return mRewardAdProvider.getAdStatus();
        }
        Log.w("ENJOY_AD", "KS Ad getAdStatus Unsupported AdType => " + adType);
        return -1;
    }

    @Override
    public int isAdVisible(GameActivity activity, int adType, int style) {
        if (!isInit) {
            Log.e("ENJOY_AD", "KS Ad isAdVisible => SDK not Init");
            return -1;
        }
        if (adType == 5 && null != mNativeAdProvider) {
            // Only native ads report visibility here. The boolean is mapped to 1 or 0, and any
            // other case gives -1.
            boolean result = mNativeAdProvider.isAdVisible(style);
            Log.d("ENJOY_AD", "KS Ad Native isAdVisible => " + result);
            return result ? 1 : 0;
        }
        Log.w("ENJOY_AD", "KS Ad isAdVisible Unsupported AdType => " + adType + " : " + style);
        return -1;
    }

    @Override
    public SplashADProvider getSplashAdProvider(FragmentActivity activity) {
        // Creates a new splash provider on every call without checking isInit.
        return new KSSplashAdProvider(activity);
    }

    @Override
    public String getAdId(int adType) {
        switch (adType) {
            case 1:
                return String.valueOf(SPLASH_AD_ID);
            case 3:
                return String.valueOf(INTERSTITIAL_AD_ID);
            case 5:
                return String.valueOf(NATIVE_AD_ID);
            case 7:
                return String.valueOf(REWARD_AD_ID);
        }
        return null;
    }

    @Override
    public int getId() {
        // Returns the constant 21 held in providerId.
        return providerId;
    }
}
