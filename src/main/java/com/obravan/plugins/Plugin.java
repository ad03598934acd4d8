package com.obravan.plugins;

import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;

/**
 * A plug-in listed in the config. GameApplication creates it by class name and hands it its own
 * config entry.
 */
public abstract class Plugin {

    private JSONObject mConfig = new JSONObject();

    public JSONObject getConfig() {
        return mConfig;
    }

    public void setConfig(JSONObject config) {
        mConfig = config == null ? new JSONObject() : config;
    }

    public void onApplicationCreate(GameApplication application) {
    }

    public void onActivityCreate(GameActivity activity, Bundle savedInstanceState) {
    }
}
