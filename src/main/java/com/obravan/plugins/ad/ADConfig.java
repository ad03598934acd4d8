package com.obravan.plugins.ad;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ad config block: the one a provider's initAd gets from the config, or one of its ext blocks
 * ("s", "b", "n", "i", "r", ...). Keys: id, w, h, orientation, expire (minutes), ext, types (the
 * ad types the block enables or is meant for; none named: all), rule (see ADHelper), iECPM,
 * nECPM, rECPM, iMinVD, iMaxVD, nMinVD, nMaxVD (absent: -1 = off).
 */
public class ADConfig {

    private final JSONObject mJson;

    private ADConfig(JSONObject json) {
        mJson = json;
    }

    public static ADConfig parse(JSONObject json) {
        return new ADConfig(json == null ? new JSONObject() : json);
    }

    public JSONObject getJson() {
        return mJson;
    }

    public String getAdId() {
        return mJson.optString("id");
    }

    public int getWidth() {
        return mJson.optInt("w", 0);
    }

    public int getHeight() {
        return mJson.optInt("h", 0);
    }

    public int getScreenOrientation() {
        return mJson.optInt("orientation", 0);
    }

    public int getExpireMinutes() {
        return mJson.optInt("expire", 0);
    }

    public JSONObject getExtConfig() {
        return mJson.optJSONObject("ext");
    }

    public JSONObject getRule() {
        return mJson.optJSONObject("rule");
    }

    /**
     * True when the block names no ad types, or names this one.
     */
    public boolean isAdTypeEnabled(int adType) {
        JSONArray types = mJson.optJSONArray("types");
        if (types == null || types.length() == 0) {
            return true;
        }
        for (int i = 0; i < types.length(); i++) {
            if (types.optInt(i) == adType) {
                return true;
            }
        }
        return false;
    }

    public int getiECPM() {
        return mJson.optInt("iECPM", -1);
    }

    public int getnECPM() {
        return mJson.optInt("nECPM", -1);
    }

    public int getrECPM() {
        return mJson.optInt("rECPM", -1);
    }

    public int getiMinVD() {
        return mJson.optInt("iMinVD", -1);
    }

    public int getiMaxVD() {
        return mJson.optInt("iMaxVD", -1);
    }

    public int getnMinVD() {
        return mJson.optInt("nMinVD", -1);
    }

    public int getnMaxVD() {
        return mJson.optInt("nMaxVD", -1);
    }

    @Override
    public String toString() {
        return "ADConfig" + mJson;
    }
}
