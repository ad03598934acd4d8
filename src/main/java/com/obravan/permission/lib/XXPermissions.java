/*
 * Each request is built with with(), then permission(), then request(). Only the latest callback
 * is kept, in a static field, so a second request made before the answer replaces the first one's
 * callback. Static helpers report which permissions are still missing and open the settings page
 * so the user can grant them by hand.
 */
package com.obravan.permission.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the system for runtime permissions. The activity hands the system's answer back through
 * {@link #onRequestPermissionsResult}, which calls the request's callback.
 */
public class XXPermissions {

    /**
     * Request codes for the permission dialog and the settings page; onRequestPermissionsResult
     * ignores every code but REQUEST_CODE.
     */
    public static final int REQUEST_CODE = 1025;
    public static final int SETTINGS_REQUEST_CODE = 1026;

    /**
     * Static so the answer, which arrives through the activity rather than this object, can find
     * it; cleared once delivered.
     */
    private static OnPermissionCallback sPendingCallback;

    private final Activity mActivity;
    /**
     * Empty until permission() is called; requesting with none set passes an empty array.
     */
    private String[] mPermissions = new String[0];

    private XXPermissions(Activity activity) {
        mActivity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    public void request(OnPermissionCallback callback) {
        // Overwrites any callback still waiting for an earlier answer.
        sPendingCallback = callback;
        ActivityCompat.requestPermissions(mActivity, mPermissions, REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        OnPermissionCallback callback = sPendingCallback;
        // Another request code, or an answer with no waiting callback, is ignored and leaves any
        // pending callback in place.
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        // Cleared before calling out, so a request gets one delivery even if the callback starts a
        // new request.
        sPendingCallback = null;
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no matching grant result counts as denied, e.g. two permissions
            // with results [GRANTED] give granted [p0] and denied [p1].
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // Both callbacks can fire for one answer: 2 granted and 1 denied calls
        // onGranted(all=false) then onDenied(all=false); all granted calls only
        // onGranted(all=true); an empty answer calls neither.
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callback.onDenied(denied, granted.isEmpty());
        }
    }

    public static List<String> getDenied(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            // Checks the current state without showing any prompt.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * An empty array counts as granted.
     */
    public static boolean isGranted(Context context, String[] permissions) {
        return getDenied(context, permissions).isEmpty();
    }

    /**
     * Opens the app's settings page; the activity hears of the return in onActivityResult.
     */
    public static void startPermissionActivity(Activity activity, String[] permissions) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        // The return arrives tagged with SETTINGS_REQUEST_CODE.
        activity.startActivityForResult(intent, SETTINGS_REQUEST_CODE);
    }
}
