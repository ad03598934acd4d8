/*
 * Reports a one-time install conversion to a remote endpoint when the game activity is created,
 * unless a stored flag says an earlier report already succeeded. onActivityCreate reads the client
 * id from the provider's config and checks the flag in shared preferences. If the flag is unset,
 * it starts a background thread that builds a GET query from MD5 hashes of the device id and a
 * hardware MAC address, plus the client id. Only a 200 response whose JSON message equals SUCCESS,
 * ignoring case, sets the flag, so a failed report is tried again on the next activity creation.
 * The helpers catch and log their own exceptions, returning empty strings or false instead.
 */
package com.obravan.account.provider;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.account.AccountProvider;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.IOUtils;
import com.obravan.sdk.common.utils.StrUtils;

import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;

import org.json.JSONObject;

public class SmartWIFIAccountProvider extends AccountProvider {

    private static final String TAG = "ENJOY_GAME";

    /**
     * Base of the request URL. It already ends with an empty idfa parameter and an ampersand, so
     * the remaining parameters are appended directly after it.
     */
    private static final String URL_PREFIX = "https://ocpc.gamewifi.net/api/v1/cp?idfa=&";

    /**
     * Assigned in onActivityCreate before doOCPCRequest starts the worker thread, so the thread
     * sees the loaded value.
     */
    private String _CLIENT_ID;

    @Override
    public void onActivityCreate(GameActivity activity, Bundle savedInstanceState) {
        super.onActivityCreate(activity, savedInstanceState);

        try {
            // A missing CONFIG object or CLIENT_ID key throws here, which skips both the flag
            // check and the report; the catch below only logs it.
            JSONObject json = getConfig().getJSONObject("CONFIG");
            _CLIENT_ID = json.getString("CLIENT_ID");
            // The flag is set only after a successful report, so a failed or unanswered request is
            // attempted again on every later activity creation.
            if (!isActive()) {
                doOCPCRequest();
            } else {
                Log.d(TAG, "SmartWifi Actived.");
            }
        } catch (Exception e) {
            Log.e(TAG, "SmartWifi onActivityCreate Error => " + e, e);
        }
    }

    private void doOCPCRequest() {
        Log.d(TAG, "SmartWifi Start OCPC Report.");
        // Network I/O runs on a new plain thread because Android forbids it on the main thread.
        // Nothing joins or cancels the thread, so its outcome is visible only through the stored
        // flag.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    StringBuilder builder = new StringBuilder();
                    builder.append(URL_PREFIX);

                    // Both identifiers pass through md5, so a missing value is sent as an empty
                    // parameter rather than a hash; for example, the query carries imei= with
                    // nothing after it when the phone-state permission is not granted.
                    String imeiMd5 = md5(getDeviceId());
                    builder.append("imei=").append(imeiMd5)
                            .append("&")
                            .append("mac=").append(md5(getLocalMac()))
                            .append("&")
                            .append("clientid=").append(_CLIENT_ID)
                            .append("&").append("event_type=1");

                    String url = builder.toString();
                    Log.d(TAG, "SmartWifi OCPC Url => " + url);

                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    // These timeouts bound the worker to at most 5 seconds to connect and 10
                    // seconds per read.
                    connection.setReadTimeout(10 * 1000);
                    connection.setConnectTimeout(5 * 1000);

                    int responseCode = connection.getResponseCode();
                    Log.d(TAG, "SmartWifi OCPC Url Response Code : " + responseCode);
                    // Non-200 codes are only logged. A 200 body that is not valid JSON throws into
                    // the catch. In neither case is the report marked done.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String result = StrUtils.readFrom(connection.getInputStream());
                        Log.d(TAG, "SmartWifi OCPC Url Response Content : " + result);
                        JSONObject jsonObject = new JSONObject(result);
                        String message = jsonObject.optString("message");
                        // optString returns an empty string when message is absent, so only an
                        // explicit success message, in any letter case, marks the device as
                        // reported.
                        if ("SUCCESS".equalsIgnoreCase(message)) {
                            Log.d(TAG, "SmartWifi OCPC Report Success.");
                            flagActive();
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "SmartWifi OCPC Url Request Error => " + e, e);
                } finally {
                    // Runs after both success and failure; connection may still be null here if
                    // building the URL or opening the connection failed.
                    IOUtils.disconnect(connection);
                }
            }
        }).start();
    }

    /**
     * Returns the telephony device id only when READ_PHONE_STATE is granted; otherwise, or on any
     * exception, the result stays empty. The service can also return null, which md5 treats the
     * same as empty.
     */
    private static String getDeviceId() {
        String deviceId = "";
        try {
            if (BaseUtils.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager tm = (TelephonyManager) GameApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
            }
        } catch (Exception e) {
            Log.e(TAG, "SmartWifi getDeviceId Error => " + e, e);
        }
        return deviceId;
    }

    /**
     * Takes the MAC from the current Wi-Fi connection info. When that equals the fixed
     * 02:00:00:00:00:00 value, it tries the wlan0 interface address instead. It keeps the original
     * value if that lookup yields nothing.
     */
    private static String getLocalMac() {
        String mac = "";
        try {
            WifiManager wifi = (WifiManager) GameApplication.getInstance().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null) {
                mac = info.getMacAddress();
                Log.d(TAG, "SmartWifi getLocalMac mac => " + mac);
                if (mac != null && TextUtils.equals(mac, "02:00:00:00:00:00")) {
                    String wlanMac = getMacAddress();
                    Log.d(TAG, "SmartWifi getLocalMac temp => " + wlanMac);
                    if (!TextUtils.isEmpty(wlanMac)) {
                        mac = wlanMac;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "SmartWifi getLocalMac Error => " + e, e);
        }
        return mac;
    }

    /**
     * Scans the network interfaces and formats each non-empty hardware address as upper-case,
     * colon-separated hex. It returns the address of the first interface named wlan0; other
     * interfaces are only logged. An empty string comes back if none matches or enumeration
     * throws.
     */
    private static String getMacAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface intf = interfaces.nextElement();
                byte[] hardwareAddress = intf.getHardwareAddress();
                if (hardwareAddress == null || hardwareAddress.length == 0) {
                    continue;
                }
                StringBuilder builder = new StringBuilder();
                for (byte b : hardwareAddress) {
                    // Each byte becomes two hex digits plus a colon; for example, bytes 0A and 1B
                    // build "0A:1B:" before the trailing colon is removed below.
                    builder.append(String.format(Locale.US, "%02X:", b));
                }
                if (builder.length() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                String mac = builder.toString();
                Log.d(TAG, "SmartWifi getMacAddress interfaceName=" + intf.getName() + ", mac=" + mac);
                if (TextUtils.equals(intf.getName(), "wlan0")) {
                    return mac;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "SmartWifi getMacAddress Error => " + e, e);
        }
        return "";
    }

    /**
     * Returns the MD5 digest as 32 upper-case hex characters. It returns an empty string for null
     * or empty input, or if the digest cannot be created.
     */
    private static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        } catch (Exception e) {
            Log.e(TAG, "SmartWifi md5 Error => " + e, e);
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // Masking with 0xFF maps negative bytes into 0..255. A single-digit result gets a
            // leading zero, so byte 0x05 becomes "05" rather than "5".
            String str = Integer.toHexString(b & 0xFF);
            if (str.length() == 1) {
                hex.append("0");
            }
            hex.append(str);
        }
        return hex.toString().toUpperCase();
    }

    /**
     * Writes the flag to the activity's private preferences file. apply updates the in-memory
     * value at once and writes it to disk asynchronously.
     */
    private void flagActive() {
        try {
            // 只验证一次
            SharedPreferences prefs = getActivity().getSharedPreferences("smart_wifi_ocpc", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("active", true);
            editor.apply();
        } catch (Throwable e) {
            Log.e(TAG, "SmartWifi flagActive Error => " + e, e);
        }
    }

    /**
     * Any failure while reading the preferences counts as not yet reported, which leads to another
     * request.
     */
    private boolean isActive() {
        try {
            // 只验证一次
            SharedPreferences prefs = getActivity().getSharedPreferences("smart_wifi_ocpc", Context.MODE_PRIVATE);
            return prefs.getBoolean("active", false);
        } catch (Throwable e) {
            Log.e(TAG, "SmartWifi isActive Error => " + e, e);
        }
        return false;
    }

}
