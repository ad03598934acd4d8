/*
 * Builds small JSON parameter objects for ad events and wraps each report with the player id and a
 * timestamp before posting it through the shared OkHttp client. Sending is asynchronous and
 * fire-and-forget: a failed post is only logged and is not retried.
 */
package com.obravan.report;

import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.config.ConfigManager;
import com.obravan.sdk.common.net.OkHttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends reports to the collector at the config's REPORT_URL; with none set, it only logs them.
 */
public class Reporter {

    private static final String TAG = "ENJOY_GAME";

    /**
     * Media type of every report body.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public static JSONObject getAdEventParams(Integer adPosTag) {
        // Tag only; code and msg are left out.
        return getAdEventParams(adPosTag, null, null);
    }

    public static JSONObject getAdEventParams(Integer code, String msg) {
        return getAdEventParams(null, code, msg);
    }

    /**
     * The non-null values under "tag", "code" and "msg".
     */
    public static JSONObject getAdEventParams(Integer adPosTag, Integer code, String msg) {
        JSONObject params = new JSONObject();
        // e.g. getAdEventParams(3, null, "x") gives {"tag":3,"msg":"x"}, and an all-null call
        // gives {}.
        try {
            if (adPosTag != null) {
                params.put("tag", adPosTag);
            }
            if (code != null) {
                params.put("code", code);
            }
            if (msg != null) {
                params.put("msg", msg);
            }
        } catch (Exception e) {
            Log.e(TAG, "Reporter getAdEventParams Error => " + e, e);
        }
        return params;
    }

    /**
     * Sends {"type": type, "uid": ..., "ts": ..., "data": data} at once.
     */
    public static void reportNow(int type, JSONArray data) {
        String url = ConfigManager.getConfig().optString("REPORT_URL");
        JSONObject report = new JSONObject();
        try {
            report.put("type", type);
            // A null uid is sent as an empty string; it is read at send time, so reports made
            // before the game sets it carry no id.
            report.put("uid", GameActivity.s_uid == null ? "" : GameActivity.s_uid);
            // Milliseconds since the epoch.
            report.put("ts", System.currentTimeMillis());
            report.put("data", data);
        } catch (Exception e) {
            Log.e(TAG, "Reporter reportNow Error => " + e, e);
        }
        // Logged before the URL check, so every report appears in the log.
        Log.d(TAG, "Report => " + report);
        if (url.isEmpty()) {
            return;
        }
        Request request = new Request.Builder().url(url).post(RequestBody.create(report.toString(), JSON)).build();
        // Enqueued on OkHttp's dispatcher; the callbacks run on its threads, not the main thread.
        OkHttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "Report Fail => " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "Report Response => " + response.code());
                // Closing releases the connection; the body is not read.
                response.close();
            }
        });
    }
}
