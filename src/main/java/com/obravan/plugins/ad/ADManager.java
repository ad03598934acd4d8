/*
 * A single process-wide instance: GameApplication installs the provider list, and GameActivity
 * calls initAd on create, then resume, the periodic update and destroy. Every ad event and error
 * becomes a JSON array posted through Reporter. Events may also go to the game's one listener.
 */
package com.obravan.plugins.ad;

import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.report.Reporter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the ad providers in config order, hands them out to the game by id, fans the activity's
 * lifecycle out to them, and reports their ad events to the collector and to the game.
 */
public class ADManager {

    /** Report types sent through Reporter.reportNow. */
    public static final int REPORT_AD_EVENT = 1;
    public static final int REPORT_AD_ERROR = 2;

    public interface ADEventListener {
        /**
         * params and adId may be null here, though the report sends an empty string in place of a
         * null adId.
         */
        void onAdEvent(int adType, int event, int providerId, String adId, JSONObject params);
    }

    private static final ADManager sInstance = new ADManager();

    /**
     * Starts empty, so lifecycle calls made before setProviders do nothing.
     */
    private List<ADProvider> mProviders = new ArrayList<>();

    private ADEventListener mListener;

    public static ADManager getInstance() {
        return sInstance;
    }

    /**
     * The application's providers, in config order; they replace any held before.
     */
    public void setProviders(List<ADProvider> providers) {
        // The list is kept, not copied, so entries the caller adds later show up here.
        mProviders = providers;
    }

    public List<ADProvider> getProviders() {
        return mProviders;
    }

    public ADProvider getProvider(int providerId) {
        for (ADProvider provider : mProviders) {
            // The first provider with that id wins; the base getId returns -1, so asking for -1
            // matches any provider that doesn't override it.
            if (provider.getId() == providerId) {
                return provider;
            }
        }
        // Null when no provider has the id.
        return null;
    }

    /**
     * The game's one listener; a new one replaces the old.
     */
    public void setListener(ADEventListener listener) {
        mListener = listener;
    }

    public void initAd(GameActivity activity) {
        for (ADProvider provider : mProviders) {
            // Each provider gets its own AD_CONFIG entry; when that is absent, ADConfig.parse
            // gives an empty block, which enables every ad type.
            provider.initAd(activity, ADConfig.parse(provider.getConfig().optJSONObject("AD_CONFIG")));
        }
    }

    public void onActivityResume(GameActivity activity) {
        for (ADProvider provider : mProviders) {
            provider.onActivityResume(activity);
        }
    }

    public void onActivityDestroy(GameActivity activity) {
        for (ADProvider provider : mProviders) {
            provider.onActivityDestroy(activity);
        }
    }

    public void onUpdate(GameActivity activity) {
        for (ADProvider provider : mProviders) {
            provider.onUpdate(activity);
        }
    }

    public void onAdEvent(int adType, int event, int providerId, String adId, JSONObject params) {
        // This short form always notifies the game's listener as well.
        onAdEvent(true, adType, event, providerId, adId, params);
    }

    public void onAdEvent(boolean notifyGame, int adType, int event, int providerId, String adId, JSONObject params) {
        if (App.IS_DEBUG_MODE) {
            Log.d("ENJOY_AD", "AD Event => " + adType + " : " + event + " : " + providerId + " : " + adId + " : " + params);
        }
        JSONArray data = new JSONArray();
        // Report layout: [adType, event, providerId, adId or "", params if given], e.g. adType 4,
        // event 2, provider 3, adId "x" and no params gives [4, 2, 3, "x"].
        data.put(adType).put(event).put(providerId).put(adId == null ? "" : adId);
        if (params != null) {
            data.put(params);
        }
        // The collector hears of every event, even when notifyGame is false.
        Reporter.reportNow(REPORT_AD_EVENT, data);

        if (notifyGame && mListener != null) {
            mListener.onAdEvent(adType, event, providerId, adId, params);
        }
    }

    public void logAdError(int adType, int providerId, String adId, int stage, int code, String msg) {
        // Logged whatever the debug flag says, unlike events.
        Log.w("ENJOY_AD", "AD Error => " + adType + " : " + providerId + " : " + adId + " : " + stage + " : " + code + " : " + msg);
        JSONArray data = new JSONArray();
        // Error layout: [adType, providerId, adId or "", stage, code, msg or ""].
        data.put(adType).put(providerId).put(adId == null ? "" : adId).put(stage).put(code).put(msg == null ? "" : msg);
        Reporter.reportNow(REPORT_AD_ERROR, data);
    }
}
