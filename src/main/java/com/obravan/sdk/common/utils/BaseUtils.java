/*
 * Static helpers that read facts about the running app and device from a Context or from the
 * GameApplication singleton: process identity, label, version code, screen metrics, orientation,
 * target SDK, launch count and granted permissions. They keep no state. The methods that take no
 * Context reach GameApplication.getInstance(), so they need the application object to exist first.
 */
package com.obravan.sdk.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import com.obravan.app.GameApplication;

import java.util.List;

public class BaseUtils {

    /**
     * Looks up the entry whose pid is this process and compares its name with the package name, so
     * a secondary process named like "pkg:remote" gives false.
     */
    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager the process list is treated as unavailable.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == Process.myPid()) {
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        // When the list is null or holds no entry for this pid, the process counts as the main
        // one.
        return true;
    }

    public static String getAppName(Context context) {
        // loadLabel resolves the manifest label, whether it is a string resource or literal text.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 is returned if the package cannot be found, so callers that build keys from the
            // code get a "_0" suffix instead of an exception.
            return 0;
        }
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static int dpToPx(Context context, float dp) {
        // Math.round rounds half up; with density 2.75, 10 dp gives 27.5, which becomes 28 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(Context context, float px) {
        // The round trip is lossy: 28 px at density 2.75 gives 10.18, which becomes 10 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * 0 landscape, 1 portrait, as the game's configuration shows it.
     */
    public static int getGameOrientation() {
        int orientation = GameApplication.getInstance().getResources().getConfiguration().orientation;
        // Portrait, undefined and square configurations all give 1; only ORIENTATION_LANDSCAPE
        // maps to 0.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1;
    }

    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    public static int getLaunchCount() {
        return GameApplication.getInstance().getLaunchCount();
    }

    public static boolean hasPermission(String permission) {
        // Checks against the application context, so the answer does not depend on any activity.
        return ContextCompat.checkSelfPermission(GameApplication.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
    }
}
