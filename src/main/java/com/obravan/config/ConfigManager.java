/*
 * Parses the asset file on the first call and returns the same object on every later call;
 * synchronized so concurrent first calls parse it only once.
 */
package com.obravan.config;

import android.util.Log;

import com.obravan.app.GameApplication;
import com.obravan.sdk.common.utils.StrUtils;

import org.json.JSONObject;

import java.io.InputStream;

/**
 * The SDK's config, shipped in assets as JSON and read once.
 */
public class ConfigManager {

    public static final String CONFIG_FILE = "gamesdk_config.json";

    private static JSONObject sConfig;

    public static synchronized JSONObject getConfig() {
        if (sConfig == null) {
            try (InputStream in = GameApplication.getInstance().getAssets().open(CONFIG_FILE)) {
                sConfig = new JSONObject(StrUtils.readFrom(in));
            } catch (Exception e) {
                Log.e("ENJOY_GAME", "ConfigManager read " + CONFIG_FILE + " Error => " + e, e);
                sConfig = new JSONObject();
            }
        }
        return sConfig;
    }
}
