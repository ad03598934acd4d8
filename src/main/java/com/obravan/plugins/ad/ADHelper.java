package com.obravan.plugins.ad;

import com.obravan.account.GameUserProfile;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADHelper {

    /**
     * True when the block is meant for the ad type and the profile meets the block's rule, if it
     * has one: "minLaunch" / "maxLaunch" bound the launch count (0: no bound), "uids" lists the
     * user ids it is meant for.
     */
    public static boolean checkAdConfigRules(GameUserProfile profile, int adType, ADConfig config) {
        if (config == null || !config.isAdTypeEnabled(adType)) {
            return false;
        }
        JSONObject rule = config.getRule();
        if (rule == null) {
            return true;
        }
        int launchCount = profile == null ? 0 : profile.getLaunchCount();
        int minLaunch = rule.optInt("minLaunch", 0);
        int maxLaunch = rule.optInt("maxLaunch", 0);
        if ((minLaunch > 0 && launchCount < minLaunch) || (maxLaunch > 0 && launchCount > maxLaunch)) {
            return false;
        }
        JSONArray uids = rule.optJSONArray("uids");
        if (uids != null) {
            String uid = profile == null ? null : profile.getUid();
            for (int i = 0; i < uids.length(); i++) {
                if (uids.optString(i).equals(uid)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
