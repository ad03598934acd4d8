/*
 * Runs first at process start and keeps the process-wide state the rest of the SDK reads through
 * getInstance: the launch count, the debug flag and the plug-in list. ConfigManager opens its
 * asset through getInstance, so sInstance must be set before the config is read.
 */
package com.obravan.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.obravan.config.ConfigManager;
import com.obravan.plugins.Plugin;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ADProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the launch and creates the plug-ins the config lists under PLUGINS, each from its CLASS
 * and handed its own entry; ad providers go to ADManager.
 */
public class GameApplication extends Application {

    /**
     * Null until onCreate runs.
     */
    private static GameApplication sInstance;

    private final List<Plugin> mPlugins = new ArrayList<>();

    private int mLaunchCount;

    public static GameApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before ConfigManager.getConfig, which reaches the assets through getInstance.
        sInstance = this;

        SharedPreferences prefs = getSharedPreferences("game_sdk", MODE_PRIVATE);
        // Counted once per process start: the first run stores 1, the next 2, and so on.
        mLaunchCount = prefs.getInt("launch_count", 0) + 1;
        prefs.edit().putInt("launch_count", mLaunchCount).apply();

        JSONObject config = ConfigManager.getConfig();
        App.IS_DEBUG_MODE = config.optBoolean("DEBUG", false);
        Log.d("ENJOY_GAME", "GameApplication onCreate => launch " + mLaunchCount);

        List<ADProvider> adProviders = new ArrayList<>();
        // The list is handed over while still empty and filled by the loop, so ADManager sees
        // every provider added below through the same list.
        ADManager.getInstance().setProviders(adProviders);
        JSONArray plugins = config.optJSONArray("PLUGINS");
        for (int i = 0; plugins != null && i < plugins.length(); i++) {
            JSONObject entry = plugins.optJSONObject(i);
            try {
                // Needs a public no-arg constructor; a missing class, a failed cast or a
                // non-object item (null entry) throws, is logged, and that entry is skipped. If
                // onApplicationCreate throws, the plug-in has already been added to both lists and
                // stays there.
                Plugin plugin = (Plugin) Class.forName(entry.getString("CLASS")).newInstance();
                plugin.setConfig(entry);
                mPlugins.add(plugin);
                if (plugin instanceof ADProvider) {
                    adProviders.add((ADProvider) plugin);
                }
                plugin.onApplicationCreate(this);
            } catch (Exception e) {
                Log.e("ENJOY_GAME", "Plugin Create Error => " + entry + " : " + e, e);
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Plugin> getPlugins() {
        return mPlugins;
    }

    public int getLaunchCount() {
        return mLaunchCount;
    }
}
