/*
 * Connects the game's generic ad interface to the TTAdSdk ad SDK. At application start it reads ad
 * unit ids and sizes from the provider's "CONFIG" object, lets values cached in SharedPreferences
 * override them, and starts the SDK, whose asynchronous callback sets the shared isInit flag. When
 * an activity calls initAd, per-user extension settings may replace ids and sizes, the app and
 * splash settings are written back to the cache, and one sub-provider per enabled ad format is
 * built once. Later load, show, close, status and visibility calls are routed by numeric type (4
 * banner, 5 native, 3 interstitial, 7 reward) to those sub-providers and return -1 until the SDK
 * reports success.
 */
package com.obravan.plugins.ad.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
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

import org.json.JSONObject;

/**
 * Most settings are static fields, so values read in onApplicationCreate are still present when a
 * later initAd call reads or overrides them.
 */
public class TTAdProvider extends ADProvider {
    static final int providerId = 11;
    /**
     * Set only by the TTAdSdk.init callbacks: true after success, false after failure. Every load,
     * show, status, visibility and update entry point checks it first, so until the callback fires
     * they return -1, 0 or null.
     */
    static boolean isInit = false;

    /**
     * Default limit of 3; initAd may replace it with the "emax" extension value.
     */
    static int AD_ERROR_MAX = 3;
    /**
     * Default window is 5 × 60 × 1000 = 300000 ms; initAd may replace it with the "ereset"
     * extension value, read as milliseconds.
     */
    static int AD_ERROR_RESET_INTERVAL_MS = 5 * 60 * 1000;

    /**
     * initAd sets this to expireMinutes × 60000, so 10 minutes gives 600000 ms. It falls back to
     * 1500000 ms when the value is not positive.
     */
    static int AD_EXPIRE_MS = 25 * 60 * 1000; // 25分钟

    // Splash ID
    static String SPLASH_AD_ID;
    static int SPLASH_AD_WIDTH;
    static int SPLASH_AD_HEIGHT;
    /**
     * Set only by loadConfig, from the cached "splash_enabled" value or, when nothing is cached,
     * from SPLASH_FLAG being 1.
     */
    static boolean SPLASH_AD_ENABLED = false;

    // Interstitial ID
    private static String INTERSTITIAL_AD_ID;
    private static int INTERSTITIAL_AD_WIDTH;
    private static int INTERSTITIAL_AD_HEIGHT;
    /**
     * Chooses which interstitial sub-provider initAd builds: 3 for express, 2 for native, and any
     * other value for the plain one.
     */
    private static int INTERSTITIAL_AD_VERSION = 1;

    // Banner ID
    private static String BANNER_AD_ID;
    private static int BANNER_AD_WIDTH;
    private static int BANNER_AD_HEIGHT;

    // Native ID
    private String NATIVE_AD_ID;
    private static int NATIVE_AD_WIDTH;
    private static int NATIVE_AD_HEIGHT;

    // Reward ID
    private static String REWARD_AD_ID;
    private static int REWARD_AD_WIDTH;
    private static int REWARD_AD_HEIGHT;
    /**
     * Passed to TTRewardAdProvider; an extension orientation of 0 or below keeps the current
     * value.
     */
    private static int REWARD_AD_ORIENTATION = 1;

    // App ID
    private static String APP_ID;
    /**
     * Read once in onApplicationCreate; 0 makes isLandscape true, which swaps the default widths
     * and heights.
     */
    private static int SCREEN_ORIENTATION;
    /**
     * Starts true. It can then be changed by "USE_TEXTURE_VIEW" in the config, by the cached
     * value, and later by the "utv" extension key, whose value saveConfig caches for the next
     * launch.
     */
    private static boolean USE_TEXTURE_VIEW = true;

    /**
     * Holds the last activity passed to any entry point; each sub-provider receives it when initAd
     * constructs it.
     */
    private GameActivity _activity;

    /**
     * Each sub-provider field is null when its format is disabled, has no id, or its constructor
     * threw. Every routing method checks for null before delegating.
     */
    private TTBannerAdProvider mBannerAdProvider;
    /**
     * Holds one of three interstitial implementations, chosen by INTERSTITIAL_AD_VERSION.
     */
    private ITTInterstitialAdProvider mInterstitialAdProvider;
    private TTNativeAdProvider mNativeAdProvider;
    private TTRewardAdProvider mRewardAdProvider;

    /**
     * Read from "SPLASH_FLAG" just before loadConfig. It is used only as the default for
     * SPLASH_AD_ENABLED when no cached value exists.
     */
    private int SPLASH_AD_FLAG = 0;

    @Override
    public int getId() {
        return providerId;
    }

    @Override
    public void onApplicationCreate(GameApplication application) {
        // Only the main process reads the config and starts the SDK, so other processes keep
        // isInit false.
        if (!BaseUtils.isMainProcess(application)) {
            return;
        }
        try {
            // getJSONObject here and getString for "APP_ID" throw when the key is missing. The
            // catch then logs the error and skips SDK init, so isInit stays false.
            JSONObject config = getConfig().getJSONObject("CONFIG");
            // Must be set before the isLandscape() calls below, which pick the default sizes.
            SCREEN_ORIENTATION = BaseUtils.getGameOrientation();
            USE_TEXTURE_VIEW = config.optBoolean("USE_TEXTURE_VIEW", USE_TEXTURE_VIEW);

            APP_ID = config.getString("APP_ID");
            SPLASH_AD_ID = config.optString("SPLASH_ID");
            SPLASH_AD_FLAG = config.optInt("SPLASH_FLAG", 0);
            SPLASH_AD_WIDTH = config.optInt("SPLASH_WIDTH", 1080);
            SPLASH_AD_HEIGHT = config.optInt("SPLASH_HEIGHT", 1920);

            // 支持Interstitial V3 +> Interstitial V2 +> Interstitial
            INTERSTITIAL_AD_ID = config.optString("INTERSTITIAL_V3_ID");
            if (!TextUtils.isEmpty(INTERSTITIAL_AD_ID)) {
                INTERSTITIAL_AD_VERSION = 3;
            }
            // Example: with only INTERSTITIAL_V2_ID set, the V3 lookup gives an empty string. This
            // block then picks the V2 id and sets version 2, and the next block is skipped.
            if (TextUtils.isEmpty(INTERSTITIAL_AD_ID)) {
                INTERSTITIAL_AD_ID = config.optString("INTERSTITIAL_V2_ID");
                if (!TextUtils.isEmpty(INTERSTITIAL_AD_ID)) {
                    INTERSTITIAL_AD_VERSION = 2;
                }
            }
            // With none of the three ids set, the id ends up empty and the version is 1, so initAd
            // builds no interstitial provider.
            if (TextUtils.isEmpty(INTERSTITIAL_AD_ID)) {
                INTERSTITIAL_AD_ID = config.optString("INTERSTITIAL_ID");
                INTERSTITIAL_AD_VERSION = 1;
            }

            // Defaults flip with orientation: landscape gives 960×640 and portrait gives 640×960.
            // The same swap applies to the native and reward defaults.
            INTERSTITIAL_AD_WIDTH = config.optInt("INTERSTITIAL_WIDTH", isLandscape() ? 960 : 640);
            INTERSTITIAL_AD_HEIGHT = config.optInt("INTERSTITIAL_HEIGHT", isLandscape() ? 640 : 960);

            NATIVE_AD_ID = config.optString("NATIVE_ID");
            NATIVE_AD_WIDTH = config.optInt("NATIVE_WIDTH", isLandscape() ? 720 : 405);
            NATIVE_AD_HEIGHT = config.optInt("NATIVE_HEIGHT", isLandscape() ? 405 : 720);

            BANNER_AD_ID = config.optString("BANNER_ID");
            BANNER_AD_WIDTH = config.optInt("BANNER_WIDTH", 640);
            BANNER_AD_HEIGHT = config.optInt("BANNER_HEIGHT", 100);

            REWARD_AD_ID = config.optString("REWARD_ID");
            REWARD_AD_WIDTH = config.optInt("REWARD_WIDTH", isLandscape() ? 1920 : 1080);
            REWARD_AD_HEIGHT = config.optInt("REWARD_HEIGHT", isLandscape() ? 1080 : 1920);
            REWARD_AD_ORIENTATION = config.optInt("REWARD_ORIENTATION", 1);

            // 缓存的配置优先
            loadConfig(application.getApplicationContext());

            Log.d("ENJOY_AD", "TT AD SDK Version => " + TTAdSdk.getAdManager().getSDKVersion());
            Log.d("ENJOY_AD", "TT AD APP_ID => " + APP_ID);
            Log.d("ENJOY_AD", "TT AD SPLASH_AD_ID : " + SPLASH_AD_ID + " : " + SPLASH_AD_WIDTH + "," + SPLASH_AD_HEIGHT);
            Log.d("ENJOY_AD", "TT AD USE_TEXTURE_VIEW : " + USE_TEXTURE_VIEW);

            // 穿山甲广告SDK初始化
            TTAdSdk.init(application, new TTAdConfig.Builder()
                            .appId(APP_ID)
                            .appName(BaseUtils.getAppName(application))
                            .useTextureView(USE_TEXTURE_VIEW)
                            .allowShowNotify(true)
                            .directDownloadNetworkType(4, 1, 5, 3)
                            .supportMultiProcess(false)
                            .build(),
                    new TTAdSdk.InitCallback() {
                        @Override
                        public void success() {
                            Log.d("ENJOY_AD", "TT AD Init Success!");
                            // Runs asynchronously after init has been requested, so callers can
                            // reach the entry points below before this flag turns true.
                            isInit = true;
                        }

                        @Override
                        public void fail(int i, String s) {
                            Log.e("ENJOY_AD", "TT AD Init Fail => " + i + " : " + s);
                            // After a failure no call in this class repeats init, so ads stay
                            // unavailable for the rest of the process.
                            isInit = false;
                        }
                    }
            );
        } catch (Exception e) {
            // Any JSON or SDK exception ends setup here; fields assigned before the throw keep
            // their new values.
            Log.e("ENJOY_AD", "TT AD Config Error => " + e, e);
        }
    }


    @Override
    public void onActivityCreate(final GameActivity activity, final Bundle savedInstanceState) {
        // Only records the activity; the sub-providers are built later in initAd.
        _activity = activity;
    }

    @Override
    public int initAd(GameActivity activity, ADConfig extInfo) {
        // Called before the early return, so the base class receives the config even when this
        // method returns 0. isBannerEnabled and the similar checks below are inherited.
        super.initAd(activity, extInfo);

        _activity = activity;
        // Returns 0 without building anything when there is no activity, no APP_ID from
        // application setup, or no config object.
        if (activity == null || TextUtils.isEmpty(APP_ID) || extInfo == null) {
            return 0;
        }

        AD_EXPIRE_MS = extInfo.getExpireMinutes() > 0 ? extInfo.getExpireMinutes() * 60 * 1000 : 25 * 60 * 1000;

        // Init扩展配置
        ADConfig adConfig;
        // 额外的参数
        JSONObject ext = extInfo.getExtConfig();
        // Extension values only override. Each block below keeps the current id when the new one
        // is empty, and the current size when the new one is 0 or below.
        if (ext != null) {
            USE_TEXTURE_VIEW = ext.optBoolean("utv", USE_TEXTURE_VIEW);
            AD_ERROR_MAX = ext.optInt("emax", AD_ERROR_MAX);
            AD_ERROR_RESET_INTERVAL_MS = ext.optInt("ereset", AD_ERROR_RESET_INTERVAL_MS);
            if (App.IS_DEBUG_MODE) {
                Log.i("ENJOY_AD", "TT AD USE_TEXTURE_VIEW => " + USE_TEXTURE_VIEW);
                Log.i("ENJOY_AD", "TT AD AD_ERROR_MAX => " + AD_ERROR_MAX);
                Log.i("ENJOY_AD", "TT AD AD_ERROR_RESET_INTERVAL_MS => " + AD_ERROR_RESET_INTERVAL_MS);
            }

            // Each getExtConfig call passes the format's type code (1 splash, 4 banner, 5 native,
            // 3 interstitial, 7 reward). If the per-user rules reject the config, it returns null
            // and that format is left unchanged.
            adConfig = getExtConfig(ext.optJSONObject("s"), 1);
            if (adConfig != null) {
                // Splash values changed here are written by saveConfig below and read back by
                // loadConfig on the next application start.
                SPLASH_AD_ID = TextUtils.isEmpty(adConfig.getAdId()) ? SPLASH_AD_ID : adConfig.getAdId();
                SPLASH_AD_WIDTH = adConfig.getWidth() <= 0 ? SPLASH_AD_WIDTH : adConfig.getWidth();
                SPLASH_AD_HEIGHT = adConfig.getHeight() <= 0 ? SPLASH_AD_HEIGHT : adConfig.getHeight();
                if (App.IS_DEBUG_MODE) {
                    Log.i("ENJOY_AD", "TT AD SPLASH Switch to => " + adConfig.toString());
                }
            }

            adConfig = getExtConfig(ext.optJSONObject("b"), 4);
            if (adConfig != null) {
                BANNER_AD_ID = TextUtils.isEmpty(adConfig.getAdId()) ? BANNER_AD_ID : adConfig.getAdId();
                BANNER_AD_WIDTH = adConfig.getWidth() <= 0 ? BANNER_AD_WIDTH : adConfig.getWidth();
                BANNER_AD_HEIGHT = adConfig.getHeight() <= 0 ? BANNER_AD_HEIGHT : adConfig.getHeight();
                if (App.IS_DEBUG_MODE) {
                    Log.i("ENJOY_AD", "TT AD BANNER Switch to => " + adConfig.toString());
                }
            }

            adConfig = getExtConfig(ext.optJSONObject("n"), 5);
            if (adConfig != null) {
                NATIVE_AD_ID = TextUtils.isEmpty(adConfig.getAdId()) ? NATIVE_AD_ID : adConfig.getAdId();
                NATIVE_AD_WIDTH = adConfig.getWidth() <= 0 ? NATIVE_AD_WIDTH : adConfig.getWidth();
                NATIVE_AD_HEIGHT = adConfig.getHeight() <= 0 ? NATIVE_AD_HEIGHT : adConfig.getHeight();
                if (App.IS_DEBUG_MODE) {
                    Log.i("ENJOY_AD", "TT AD NATIVE Switch to => " + adConfig.toString());
                }
            }

            // Interstitial keys are tried in order: "i3" gives version 3, "ni" or "i2" gives
            // version 2, and "i" gives version 1. The first one that passes the rules wins.
            adConfig = getExtConfig(ext.optJSONObject("i3"), 3);
            if (adConfig != null) {
                INTERSTITIAL_AD_VERSION = 3;
                INTERSTITIAL_AD_ID = TextUtils.isEmpty(adConfig.getAdId()) ? INTERSTITIAL_AD_ID : adConfig.getAdId();
                INTERSTITIAL_AD_WIDTH = adConfig.getWidth() <= 0 ? INTERSTITIAL_AD_WIDTH : adConfig.getWidth();
                INTERSTITIAL_AD_HEIGHT = adConfig.getHeight() <= 0 ? INTERSTITIAL_AD_HEIGHT : adConfig.getHeight();
                if (App.IS_DEBUG_MODE) {
                    Log.i("ENJOY_AD", "TT AD NATIVE INTERSTITIAL Switch to => " + adConfig.toString());
                }
            }
            // adConfig here holds the "i3" result, not the native one, because the line above
            // reassigned it. Example: with no "i3" object but a passing "i2", the "ni" lookup
            // gives null, "i2" sets version 2, and the "i" block below is skipped because adConfig
            // is no longer null.
            if (adConfig == null) {
                adConfig = getExtConfig(ext.optJSONObject("ni"), 3);
                if (adConfig == null) {
                    adConfig = getExtConfig(ext.optJSONObject("i2"), 3);
                }
                if (adConfig != null) {
                    INTERSTITIAL_AD_VERSION = 2;
                    INTERSTITIAL_AD_ID = TextUtils.isEmpty(adConfig.getAdId()) ? INTERSTITIAL_AD_ID : adConfig.getAdId();
                    INTERSTITIAL_AD_WIDTH = adConfig.getWidth() <= 0 ? INTERSTITIAL_AD_WIDTH : adConfig.getWidth();
                    INTERSTITIAL_AD_HEIGHT = adConfig.getHeight() <= 0 ? INTERSTITIAL_AD_HEIGHT : adConfig.getHeight();
                    if (App.IS_DEBUG_MODE) {
                        Log.i("ENJOY_AD", "TT AD NATIVE INTERSTITIAL Switch to => " + adConfig.toString());
                    }
                }
            }
            if (adConfig == null) {
                adConfig = getExtConfig(ext.optJSONObject("i"), 3);
                if (adConfig != null) {
                    INTERSTITIAL_AD_VERSION = 1;
                    INTERSTITIAL_AD_ID = TextUtils.isEmpty(adConfig.getAdId()) ? INTERSTITIAL_AD_ID : adConfig.getAdId();
                    INTERSTITIAL_AD_WIDTH = adConfig.getWidth() <= 0 ? INTERSTITIAL_AD_WIDTH : adConfig.getWidth();
                    INTERSTITIAL_AD_HEIGHT = adConfig.getHeight() <= 0 ? INTERSTITIAL_AD_HEIGHT : adConfig.getHeight();
                    if (App.IS_DEBUG_MODE) {
                        Log.i("ENJOY_AD", "TT AD INTERSTITIAL Switch to => " + adConfig.toString());
                    }
                }
            }

            // Reward is the only format whose extension can also change orientation.
            adConfig = getExtConfig(ext.optJSONObject("r"), 7);
            if (adConfig != null) {
                REWARD_AD_ID = TextUtils.isEmpty(adConfig.getAdId()) ? REWARD_AD_ID : adConfig.getAdId();
                REWARD_AD_WIDTH = adConfig.getWidth() <= 0 ? REWARD_AD_WIDTH : adConfig.getWidth();
                REWARD_AD_HEIGHT = adConfig.getHeight() <= 0 ? REWARD_AD_HEIGHT : adConfig.getHeight();
                REWARD_AD_ORIENTATION = adConfig.getScreenOrientation() <= 0 ? REWARD_AD_ORIENTATION : adConfig.getScreenOrientation();
                if (App.IS_DEBUG_MODE) {
                    Log.i("ENJOY_AD", "TT AD REWARD Switch to => " + adConfig.toString());
                }
            }
        }

        // 如果有设置AdId, 使用AdId
        if (!TextUtils.isEmpty(extInfo.getAdId())) {
            // The app id passed to initAd replaces the configured one. In this class TTAdSdk.init
            // runs only in onApplicationCreate, so the new id reaches the SDK through saveConfig
            // and loadConfig at a later application start.
            APP_ID = extInfo.getAdId();
        }

        // 如果配置参数和缓存保存不一致，进行更新
        saveConfig(activity);

        Log.d("ENJOY_AD", "TT AD BANNER_AD_ID : " + BANNER_AD_ID + " : " + BANNER_AD_WIDTH + "," + BANNER_AD_HEIGHT);
        Log.d("ENJOY_AD", "TT AD NATIVE_AD_ID : " + NATIVE_AD_ID + " : " + NATIVE_AD_WIDTH + "," + NATIVE_AD_HEIGHT);
        Log.d("ENJOY_AD", "TT AD INTERSTITIAL_AD_ID : " + INTERSTITIAL_AD_ID + " : " + INTERSTITIAL_AD_WIDTH + "," + INTERSTITIAL_AD_HEIGHT);
        Log.d("ENJOY_AD", "TT AD REWARD_AD_ID : " + REWARD_AD_ID + " : " + REWARD_AD_WIDTH + "," + REWARD_AD_HEIGHT + "," + REWARD_AD_ORIENTATION);

        // A format is built only when the base class enables it, its id is set and no provider
        // exists yet. Repeated initAd calls therefore keep the first instance even if the id has
        // changed. A constructor exception leaves the field null, so the next initAd call tries
        // again.
        if (isBannerEnabled() && !TextUtils.isEmpty(BANNER_AD_ID) && mBannerAdProvider == null) {
            try {
                mBannerAdProvider = new TTBannerAdProvider(_activity, BANNER_AD_ID, BANNER_AD_WIDTH, BANNER_AD_HEIGHT);
                Log.d("ENJOY_AD", "TT Banner Ad Init => " + BANNER_AD_ID);
            } catch (Exception e) {
                Log.e("ENJOY_AD", "TT Banner Ad Init Exception => " + BANNER_AD_ID + " : " + e, e);
            }
        }

        if (isNativeEnabled() && !TextUtils.isEmpty(NATIVE_AD_ID) && mNativeAdProvider == null) {
            try {
                mNativeAdProvider = new TTNativeAdProvider(_activity, NATIVE_AD_ID, NATIVE_AD_WIDTH, NATIVE_AD_HEIGHT);
                Log.d("ENJOY_AD", "TT Native Ad Init => " + NATIVE_AD_ID);
            } catch (Exception e) {
                Log.e("ENJOY_AD", "TT Native Ad Init Exception => " + NATIVE_AD_ID + " : " + e, e);
            }
        }

        if (isInterstitialEnabled() && !TextUtils.isEmpty(INTERSTITIAL_AD_ID) && mInterstitialAdProvider == null) {
            try {
                // Version 3 is built without a size; versions 2 and 1 receive the configured width
                // and height.
                if (INTERSTITIAL_AD_VERSION == 3) {
                    mInterstitialAdProvider = new TTExpressInterstitialAdProvider(_activity, INTERSTITIAL_AD_ID);
                } else if (INTERSTITIAL_AD_VERSION == 2) {
                    mInterstitialAdProvider = new TTNativeInterstitialAdProvider(_activity, INTERSTITIAL_AD_ID, INTERSTITIAL_AD_WIDTH, INTERSTITIAL_AD_HEIGHT);
                } else {
                    mInterstitialAdProvider = new TTInterstitialAdProvider(_activity, INTERSTITIAL_AD_ID, INTERSTITIAL_AD_WIDTH, INTERSTITIAL_AD_HEIGHT);
                }
                Log.d("ENJOY_AD", "TT Interstitial Ad Init => " + INTERSTITIAL_AD_ID + " v" + INTERSTITIAL_AD_VERSION);
            } catch (Exception e) {
                Log.e("ENJOY_AD", "TT Interstitial Ad Init Exception => " + INTERSTITIAL_AD_ID + " : " + e, e);
            }
        }

        if (isRewardEnabled() && !TextUtils.isEmpty(REWARD_AD_ID) && mRewardAdProvider == null) {
            try {
                mRewardAdProvider = new TTRewardAdProvider(_activity, REWARD_AD_ID, REWARD_AD_WIDTH, REWARD_AD_HEIGHT, REWARD_AD_ORIENTATION);
                Log.d("ENJOY_AD", "TT Reward Ad Init => " + REWARD_AD_ID);
            } catch (Exception e) {
                Log.e("ENJOY_AD", "TT Reward Ad Init Exception => " + REWARD_AD_ID + " : " + e, e);
            }
        }

        // Returns 1 even when no sub-provider could be built.
        return 1;
    }

    @Override
    public int loadAd(GameActivity activity, int type) {
        if (!isInit) {
            Log.e("ENJOY_AD", "TT Ad loadAd => SDK not Init");
            return -1;
        }

        // Unknown types, or types whose provider was not built, reach the warning and return -1.
        // Otherwise the sub-provider's own result is passed through.
        int result = -1;
        if (type == 4 && mBannerAdProvider != null) {
            result = mBannerAdProvider.loadAd();
        } else if (type == 5 && mNativeAdProvider != null) {
            result = mNativeAdProvider.loadAd();
        } else if (type == 3 && mInterstitialAdProvider != null) {
            result = mInterstitialAdProvider.loadAd();
        } else if (type == 7 && mRewardAdProvider != null) {
            result = mRewardAdProvider.loadAd();
        } else {
            Log.w("ENJOY_AD", "TT Ad loadAd Unsupported AdType => " + type);
        }
        return result;
    }

    /**
     * Returns the parsed config only when ADHelper.checkAdConfigRules accepts it for the current
     * user profile and this type code. A null input, a rejection, or an exception while parsing or
     * reading the profile all give null.
     */
    private ADConfig getExtConfig(JSONObject config, int type) {
        if (config == null) {
            return null;
        }
        try {
            GameUserProfile userProfile = GameUserProfile.getCurrentProfile();
            ADConfig adConfig = ADConfig.parse(config);
            if (ADHelper.checkAdConfigRules(userProfile, type, adConfig)) {
                return adConfig;
            }
        } catch (Exception e) {
            Log.e("ENJOY_AD", "AD Ext getExtConfig Error => " + e, e);
        }
        return null;
    }

    // 记录AD Config
    private void saveConfig(Context context) {
        // The preferences file name includes the version code, so each new app version starts with
        // an empty cache and falls back to the "CONFIG" values.
        SharedPreferences preferences = context.getSharedPreferences("tt_ad_config_" + BaseUtils.getVersionCode(context), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Null ids are stored as empty strings, which loadConfig treats as absent.
        editor.putString("app_id", APP_ID == null ? "" : APP_ID);
        editor.putString("splash_id", SPLASH_AD_ID == null ? "" : SPLASH_AD_ID);
        // Stores the inherited splash setting, which loadConfig later turns into
        // SPLASH_AD_ENABLED.
        editor.putBoolean("splash_enabled", isSplashEnabled());
        editor.putInt("splash_width", SPLASH_AD_WIDTH);
        editor.putInt("splash_height", SPLASH_AD_HEIGHT);
        editor.putBoolean("use_texture_view", USE_TEXTURE_VIEW);
        // apply writes asynchronously. In this class the values are read back only by loadConfig
        // when the application next starts.
        editor.apply();
    }

    /**
     * Overlays cached values on those just read from "CONFIG": a cached id wins when non-empty,
     * and a cached size wins when positive. For example, a cached splash_width of 720 replaces
     * 1080, but the -1 default for a missing key keeps 1080.
     */
    private void loadConfig(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("tt_ad_config_" + BaseUtils.getVersionCode(context), Context.MODE_PRIVATE);
        String app_id = preferences.getString("app_id", null);
        String splash_id = preferences.getString("splash_id", null);
        // SPLASH_AD_FLAG must already be read, because it is the fallback when no enabled value
        // was cached.
        SPLASH_AD_ENABLED = preferences.getBoolean("splash_enabled", SPLASH_AD_FLAG == 1);
        int splash_width = preferences.getInt("splash_width", -1);
        int splash_height = preferences.getInt("splash_height", -1);

        // Unlike the ids, a cached texture-view setting always wins once it has been stored.
        USE_TEXTURE_VIEW = preferences.getBoolean("use_texture_view", USE_TEXTURE_VIEW);

        APP_ID = TextUtils.isEmpty(app_id) ? APP_ID : app_id;
        SPLASH_AD_ID = TextUtils.isEmpty(splash_id) ? SPLASH_AD_ID : splash_id;
        SPLASH_AD_WIDTH = splash_width <= 0 ? SPLASH_AD_WIDTH : splash_width;
        SPLASH_AD_HEIGHT = splash_height <= 0 ? SPLASH_AD_HEIGHT : splash_height;
    }

    /**
     * Starts at construction time, so the first sub-provider update happens at least one minute
     * after this provider is created.
     */
    private long lastCheckTimeStamp = System.currentTimeMillis();

    @Override
    public int onUpdate(GameActivity activity) {
        if (!isInit) {
            return 0;
        }

        // Throttles updates to once per 60000 ms. A call 30 s after the last check returns 0; a
        // call at 61 s updates every built sub-provider and returns 1.
        if (System.currentTimeMillis() - lastCheckTimeStamp < 1 * 60 * 1000) {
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
        // The banner and native entry points record the activity before the init check, even when
        // they then return early.
        _activity = activity;
        if (!isInit || activity == null) {
            return null;
        }
        if (mBannerAdProvider != null) {
            // Returns whatever size string the banner sub-provider reports, and null when no
            // banner provider was built.
            return mBannerAdProvider.getBannerAdSize();
        }
        return null;
    }

    @Override
    public int showBannerAd(GameActivity activity, int mode, int align, int x, int y, int width, int height, int tag) {
        _activity = activity;
        if (!isInit || activity == null) {
            return -1;
        }
        if (mBannerAdProvider != null) {
            // The position and size arguments pass unchanged to the banner sub-provider, whose
            // result is returned.
            return mBannerAdProvider.showBannerAd(mode, align, x, y, width, height, tag);
        }
        return -1;
    }

    @Override
    public int closeBannerAd(GameActivity activity, int adId) {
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
            // Returns null when no native provider was built, matching the banner size behaviour.
            return mNativeAdProvider.getNativeAdSize();
        }
        return null;
    }

    @Override
    public int showNativeAd(GameActivity activity, int mode, int align, int x, int y, int width, int height, int tag) {
        _activity = activity;
        if (!isInit || activity == null) {
            return -1;
        }
        if (mNativeAdProvider != null) {
            // The position and size arguments pass unchanged to the native sub-provider, whose
            // result is returned.
            return mNativeAdProvider.showNativeAd(mode, align, x, y, width, height, tag);
        }
        return -1;
    }

    @Override
    public int closeNativeAd(GameActivity activity, int adId) {
        _activity = activity;
        if (!isInit || activity == null) {
            return -1;
        }
        if (mNativeAdProvider != null) {
            return mNativeAdProvider.closeNativeAd();
        }
        return -1;
    }

    /**
     * Unlike the banner and native methods, the activity is stored only after the init check
     * passes.
     */
    @Override
    public int showInterstitialAd(final GameActivity activity) {
        if (!isInit) {
            Log.e("ENJOY_AD", "TT Ad showInterstitialAd => SDK not Init");
            return -1;
        }
        Log.d("ENJOY_AD", "TT Ad showInterstitialAd.");
        _activity = activity;
        if (activity != null && mInterstitialAdProvider != null) {
            // Returns the interstitial sub-provider's result, whichever of the three versions was
            // built.
            return mInterstitialAdProvider.showInterstitialAd();
        }
        return -1;
    }

    @Override
    public int showRewardAd(GameActivity activity, final String params) {
        if (!isInit) {
            Log.e("ENJOY_AD", "TT Ad showRewardAd => SDK not Init");
            return -1;
        }
        Log.d("ENJOY_AD", "TT Ad showRewardAd.");
        _activity = activity;
        if (activity != null && mRewardAdProvider != null) {
            // The params string is forwarded unchanged to the reward sub-provider.
            return mRewardAdProvider.showRewardAd(params);
        }
        return -1;
    }

    @Override
    public int getAdStatus(final GameActivity activity, int type) {
        if (!isInit) {
            Log.e("ENJOY_AD", "TT Ad getAdStatus => SDK not Init");
            return -1;
        }

        // Stays -1 for unknown types or types whose provider was not built; otherwise it is the
        // sub-provider's status code.
        int status = -1;
        if (type == 4 && mBannerAdProvider != null) {
            status = mBannerAdProvider.getAdStatus();
        } else if (type == 5 && mNativeAdProvider != null) {
            status = mNativeAdProvider.getAdStatus();
        } else if (type == 3 && mInterstitialAdProvider != null) {
            status = mInterstitialAdProvider.getAdStatus();
        } else if (type == 7 && mRewardAdProvider != null) {
            status = mRewardAdProvider.getAdStatus();
        }
        return status;
    }

    @Override
    public int isAdVisible(GameActivity activity, int type, int adId) {
        if (!isInit) {
            Log.e("ENJOY_AD", "TT Ad isAdVisible => SDK not Init");
            return -1;
        }
        // Only banner and native report visibility: 1 means visible and 0 means not. Other types,
        // a missing provider or an uninitialized SDK give -1.
        int code = -1;
        if (type == 4 && mBannerAdProvider != null) {
            code = mBannerAdProvider.isAdVisible(adId) ? 1 : 0;
            Log.d("ENJOY_AD", "TT Ad Banner isAdVisible => " + (code == 1));
        } else if (type == 5 && mNativeAdProvider != null) {
            code = mNativeAdProvider.isAdVisible(adId) ? 1 : 0;
            Log.d("ENJOY_AD", "TT Ad Native isAdVisible => " + (code == 1));
        } else {
            Log.w("ENJOY_AD", "TT Ad isAdVisible Unsupported AdType => " + type + " : " + adId);
        }
        return code;
    }

    @Override
    public SplashADProvider getSplashAdProvider(FragmentActivity activity) {
        // Builds a new splash provider on every call, whether or not SDK init has finished.
        return new TTSplashAdProvider(activity);
    }

    @Override
    public String getAdId(int adType) {
        // Uses the same type codes as the routing methods, plus 1 for splash; any other type gives
        // null.
        switch (adType) {
            case 1:
                return SPLASH_AD_ID;
            case 4:
                return BANNER_AD_ID;
            case 3:
                return INTERSTITIAL_AD_ID;
            case 5:
                return NATIVE_AD_ID;
            case 7:
                return REWARD_AD_ID;
        }
        return null;
    }

    static boolean isLandscape() {
        // An orientation value of 0 counts as landscape, and any other value as portrait.
        return SCREEN_ORIENTATION == 0;
    }


}
