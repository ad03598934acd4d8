/*
 * Works out which runtime permissions the app still lacks, requests them and reports how the
 * request went. It also routes APK installs through the system installer. The storage, phone and
 * location set comes from a config level. requestNecessaryPermissionsWithDescDialog shows a
 * description dialog on the first call after install and sends later calls to
 * requestNecessaryPermissions, which applies a per-version request limit. Both end in the private
 * requestPermissions, which asks only for denied permissions and runs the granted or denied
 * action. For installs, installApk can park a PermissionTask in the static PENDING_TASK before
 * opening settings, and the host activity must call onActivityResult afterwards to resume the
 * install.
 */
package com.obravan.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;
import com.obravan.permission.lib.OnPermissionCallback;
import com.obravan.permission.lib.XXPermissions;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.BaseUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionHelper {

    public static final String TAG = "ENJOY_GAME";

    /**
     * True only for mode 1, which is also what getNecessaryPermissionMode returns when the config
     * has no usable value.
     */
    public static boolean autoRequestNecessaryPermission() {
        return getNecessaryPermissionMode() == 1;
    }

    public static int getNecessaryPermissionMode() {
        JSONObject mConfig = ConfigManager.getConfig();
        return mConfig.optInt("NECESSARY_PERMISSION_MODE", 1);
    }

    /**
     * Cached target SDK of the app; 0 means it has not been read yet, and the first
     * needRequestPermission call fills it.
     */
    private static int TARGET_SDK_VERSION = 0;

    public static boolean needRequestPermission(Context context) {
        // The read and the version logging happen once, unless the stored value stays at 0 or
        // below, in which case every call reads again.
        if (TARGET_SDK_VERSION <=0) {
            TARGET_SDK_VERSION = BaseUtils.getTargetSdkVersion(context);
            Log.i(TAG, ">>> CURRENT_OS_VERSION => " + android.os.Build.VERSION.SDK_INT);
            Log.i(TAG, ">>> TARGET_SDK_VERSION => " + TARGET_SDK_VERSION);
        }

        // Runtime requests apply only when both the app target and the device are API 23 (M) or
        // newer; for example, a target of 22 on an API 30 device gives false.
        boolean needRequest = (TARGET_SDK_VERSION >= Build.VERSION_CODES.M) && (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);

        Log.d(TAG, ">>> needRequestPermission => " + needRequest);
        return needRequest;
    }

    /**
     * Each level above 1 drops one more permission: level 2 drops fine location, 3 drops coarse
     * location, and 4 drops phone state. Any other value, including 0, 1 or a negative, gets the
     * full five-entry list.
     */
    private static String[] getNecessaryPermission(int necessaryPermissionLevel) {
        String[] permissionsL1 = new String[]{
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION",
        };
        String[] permissionsL2 = new String[]{
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_COARSE_LOCATION",
        };
        String[] permissionsL3 = new String[]{
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE",
        };
        String[] permissionsL4 = new String[]{
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
        };

        if (necessaryPermissionLevel == 2) {
            return permissionsL2;
        } else if (necessaryPermissionLevel == 3) {
            return permissionsL3;
        } else if (necessaryPermissionLevel == 4) {
            return permissionsL4;
        } else {
            return permissionsL1;
        }
    }

    public static void requestNecessaryPermissionsWithDescDialog(
            Activity activity, Action<List<String>> grantedAction, Action<List<String>> deniedAction) {

        int necessaryPermissionLevel = 1;
        // Stays false if reading the preferences throws, so an error sends the call down the
        // first-run dialog path, with the level possibly still at its default of 1.
        boolean hadShown = false;

        try {
            JSONObject mConfig = ConfigManager.getConfig();
            necessaryPermissionLevel = mConfig.optInt("NECESSARY_PERMISSION_LEVEL", 1);
            SharedPreferences permissionAlerted = activity.getSharedPreferences("permission_desc", Context.MODE_PRIVATE);
            hadShown = permissionAlerted.getBoolean("hadshown", false);
            SharedPreferences.Editor editor = permissionAlerted.edit();
            // The flag is written before the dialog is shown or any check is made, so the dialog
            // path runs at most once per install, even if the user never confirms it.
            editor.putBoolean("hadshown", true);
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "requestNecessaryPermissionsWithDescDialog Error => " + e, e);
        }

        //app首次安装第一次打开后
        if (hadShown) {
            requestNecessaryPermissions(activity, grantedAction, deniedAction);
            return;
        }

        // Only permissions that are still denied are listed in the dialog and requested.
        String[] necessaryPermissions = checkPermissions(getNecessaryPermission(necessaryPermissionLevel));

        if (necessaryPermissions.length < 1) {
            Log.d(TAG, "PermissionHelper.requestNecessaryPermissionsWithDescDialog => All Permissions is granted.");

            if(grantedAction != null){
                // When nothing is missing, the granted action gets null rather than an empty list.
                grantedAction.onAction(null);
            }
            return;
        }

        // The request starts only when the user confirms in the dialog, and then step 2 is
        // reported; step 1 below is reported as soon as the dialog is shown.
        new PermissionDialog(activity, necessaryPermissions, (view) -> {
            requestPermissions(activity, necessaryPermissions, grantedAction, deniedAction, true);
            reportPermissionRequestEvent(2, null, false);
        }).show();

        reportPermissionRequestEvent(1, null, false);
    }

    /**
     * Requests the missing permissions for the configured level without a dialog, subject to
     * NECESSARY_PERMISSION_REQ_LIMIT.
     */
    public static void requestNecessaryPermissions(
            Activity activity, Action<List<String>> grantedAction, Action<List<String>> deniedAction) {

        try {
            JSONObject mConfig = ConfigManager.getConfig();
            int necessaryPermissionLevel = mConfig.optInt("NECESSARY_PERMISSION_LEVEL", 1);

            String[] necessaryPermissions = checkPermissions(getNecessaryPermission(necessaryPermissionLevel));

            if (necessaryPermissions.length < 1) {
                Log.d(TAG, "PermissionHelper.requestNecessaryPermissions => All Permissions is granted.");

                if (grantedAction != null) {
                    grantedAction.onAction(null);
                }

                return;
            }

            // -1 (the default) means no limit, 0 means never request, and a positive value caps
            // how many requests this app version may make.
            int requestTimeLimit = mConfig.optInt("NECESSARY_PERMISSION_REQ_LIMIT", -1);
            Log.d(TAG, "Necessary Permission Config => " + necessaryPermissionLevel + " : " + requestTimeLimit);
            // With a limit of 0, the granted action runs with null even though permissions are
            // missing; the denied action runs only when no granted action was given.
            if (requestTimeLimit == 0) {
                if (grantedAction != null) {
                    grantedAction.onAction(null);
                }
                else if (deniedAction != null) {
                    deniedAction.onAction(null);
                }

                return;
            }

            if (requestTimeLimit > 0) {
                // The count lives in a preference file named after the version code, so an update
                // starts counting from 0 again. For example, with a limit of 2, the first two
                // calls request and the third takes the early-return branch below.
                SharedPreferences permissionAlerted = activity.getSharedPreferences("necessary_permission_" + BaseUtils.getVersionCode(activity), Context.MODE_PRIVATE);
                int reqTimeCount = permissionAlerted.getInt("req_count", 0);

                if (reqTimeCount >= requestTimeLimit) {
                    Log.w(TAG, "Necessary Permission Request count out of limit : " + reqTimeCount + " >= " + requestTimeLimit);
                    if (grantedAction != null) {
                        grantedAction.onAction(null);
                    }
                    else if (deniedAction != null) {
                        deniedAction.onAction(null);
                    }

                    return;
                }

                SharedPreferences.Editor editor = permissionAlerted.edit();
                // The count goes up before the result is known, so a request the user dismisses
                // still counts toward the limit.
                editor.putInt("req_count", reqTimeCount + 1);
                editor.apply();
            }

            // Passing true makes the grant and deny outcomes report as steps 3 and 4.
            requestPermissions(activity, necessaryPermissions, grantedAction, deniedAction, true);
        } catch (Exception e) {
            // Any exception from the config, the preferences or the request setup is logged here,
            // and neither action runs.
            Log.e(TAG, "requestNecessaryPermissions Exception => " + e, e);
        }
    }

    /**
     * Public entry for arbitrary permissions; it never sends report events.
     */
    public static void requestPermissions(Activity activity, String[] permissions, Action<List<String>> grantedAction, Action<List<String>> deniedAction) {
        requestPermissions(activity, permissions, grantedAction, deniedAction, false);
    }

    private static void requestPermissions(Activity activity, String[] permissions, Action<List<String>> grantedAction, Action<List<String>> deniedAction, boolean needReport) {
        // Checked again here, so callers may pass permissions that are already granted; those are
        // never requested.
        final String[] deniedPermissions = checkPermissions(permissions);

        if (deniedPermissions.length < 1) {
            Log.d(TAG, "PermissionHelper.requestPermissions => All Permissions is granted.");

            if (grantedAction != null) {
                grantedAction.onAction(null);
            }

            return;
        }

        for (int i=0,len=deniedPermissions.length; i<len; i++) {
            Log.d(TAG, "Request Permissions => " + deniedPermissions[i]);
        }

        // The request is posted to the UI thread, so this method returns before any result and the
        // actions run later from the callback.
        activity.runOnUiThread(() -> {
            try {
                Log.d(TAG, "Start Request Permissions.");

                XXPermissions.with(activity)
                        .permission(deniedPermissions)
                        .request(new OnPermissionCallback() {

                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                if (App.IS_DEBUG_MODE) {
                                    Log.d(TAG, "Permission All Granted : " + all);
                                    for (String s : permissions) {
                                        Log.d(TAG, "Permission Granted : " + s);
                                    }
                                }

                                if (grantedAction != null) {
                                    Log.d(TAG, "Execute Permission Granted Action.");
                                    // The list received from the callback is passed unchanged to
                                    // the caller's granted action.
                                    grantedAction.onAction(permissions);
                                }

                                if (needReport) {
                                    reportPermissionRequestEvent(3, permissions, all);
                                }
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean all) {
                                if (App.IS_DEBUG_MODE) {
                                    Log.d(TAG, "Permission All Denied : " + all);
                                    for (String s : permissions) {
                                        Log.w(TAG, "Permission Denied : " + s);
                                    }
                                }

                                if (deniedAction != null) {
                                    Log.d(TAG, "Execute Permission Denied Action.");
                                    deniedAction.onAction(permissions);
                                }

                                if (needReport) {
                                    reportPermissionRequestEvent(4, permissions, all);
                                }
                            }
                        });

            } catch (Exception e) {
                Log.e(TAG, "requestPermissions Exception => " + e, e);

                // Shows a failure toast, and the denied action then gets null instead of a list.
                App.showToast("权限申请失败.", true);

                if (deniedAction != null) {
                    deniedAction.onAction(null);
                }
            }
        });
    }

    /**
     * Sends event type 3 to Reporter with the step: 1 for dialog shown, 2 for dialog confirmed, 3
     * for granted, 4 for denied. It returns early once the launch count is above 1, so only the
     * first launch reports.
     */
    private static void reportPermissionRequestEvent(int step, List<String> resultPermissions, boolean all) {
        if (BaseUtils.getLaunchCount() > 1) return;

        // Without a result list, the payload is just [step].
        if (resultPermissions==null || resultPermissions.size()<1) {
            JSONArray data = new JSONArray();
            data.put(step);
            Reporter.reportNow(3, data);
        }
        else {
            // Storage permissions collapse to S, location to L and phone to P, while any other
            // permission keeps its upper-cased name without the android.permission. prefix. The
            // set removes duplicates: READ_ and WRITE_EXTERNAL_STORAGE plus ACCESS_FINE_LOCATION
            // at step 3 with all true become [3,1,"S","L"], with the letters in HashSet order.
            Set<String> permissions = new HashSet<>();
            for (String s : resultPermissions) {
                s = s.replace("android.permission.", "").toUpperCase(Locale.ROOT);
                if (s.contains("EXTERNAL_STORAGE")) s = "S";
                else if (s.endsWith("_LOCATION")) s = "L";
                else if (s.endsWith("PHONE_STATE")) s = "P";
                permissions.add(s);
            }
            JSONArray data = new JSONArray();
            data.put(step);
            data.put(all ? 1 : 0);
            for (String s : permissions) {
                data.put(s);
            }
            Reporter.reportNow(3, data);
        }
    }

    /**
     * Returns the entries of the input that are not granted yet. It checks against the application
     * context, so it does not depend on any activity being alive.
     */
    private static String[] checkPermissions(String[] permissions) {
        List<String> deniedPermissions = XXPermissions.getDenied(GameApplication.getInstance().getApplicationContext(), permissions);
        return deniedPermissions.toArray(new String[0]);
    }

    //判断权限申请是否全部被用户允许
    public static boolean isGranted(String[] permissions) {
        // True only when every listed permission is granted.
        return XXPermissions.isGranted(GameApplication.getInstance().getApplicationContext(), permissions);
    }

    //======================================================== 安装未知应用的权限需要处理 ==============================
    public static Uri getFileUri(Context context, File file) {
        // On API 24 (N) and newer the file is shared through FileProvider with the authority
        // packageName + ".file.path.share", which must match a provider the app declares; older
        // versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName()+".file.path.share", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Opens the system package installer for the file. The read and write grant flags let the
     * installer open the content URI that getFileUri returns on newer versions.
     */
    private static void launchInstallIntent(Activity activity, File newPackage) {
        Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri packageUri = getFileUri(activity, newPackage);
        if (App.IS_DEBUG_MODE) Log.i(PermissionHelper.TAG, "Install Uri => " + packageUri);
        installIntent.setDataAndType(packageUri, "application/vnd.android.package-archive");
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        installIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivity(installIntent);
    }

    public static void installApk(Activity activity, File newPackage) {

        // Below API 23 the rationale check is skipped and the install starts directly.
        boolean notUnkownAppLaunch = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && activity.shouldShowRequestPermissionRationale(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        Log.d(TAG, "PermissionHelper installApk shouldShowRationale => "+notUnkownAppLaunch);

        if (notUnkownAppLaunch) {
            // Type 1 and the file make up the task that onActivityResult resumes; the dialog title
            // asks the user to grant install permission for the update.
            showPermissionSettingActivity(activity, "请授予应用安装权限，以进行版本更新。", new PermissionTask(1, newPackage, Manifest.permission.REQUEST_INSTALL_PACKAGES));
        }
        else {
            launchInstallIntent(activity, newPackage);
        }
    }

    /**
     * Single static slot for the task awaiting a return from settings; storing a new task replaces
     * any earlier one, and onActivityResult clears it.
     */
    public static PermissionTask PENDING_TASK;

    /**
     * Does nothing if activity, title or task is missing. The dialog has one confirm item and can
     * be cancelled; cancelling leaves PENDING_TASK untouched. Confirming stores the task only when
     * its type is above 0, then opens the settings page for its permissions.
     */
    private static void showPermissionSettingActivity(Activity activity, String title, PermissionTask t) {
        if (activity == null || TextUtils.isEmpty(title) || t == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            final String[] items = { "确定" };
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setCancelable(true);
            builder.setItems(items, (dialog, which) -> {
                if (t.type > 0) {
                    PENDING_TASK = t;
                }
                XXPermissions.startPermissionActivity(activity, t.permissions);
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        });
    }

    /**
     * To be called by the host activity after settings returns. The slot is cleared before any
     * check, so a task runs at most once, and a task whose permissions are still denied is dropped
     * until installApk is called again.
     */
    public static void onActivityResult(Activity activity) {
        final PermissionTask task = PENDING_TASK;
        if (task == null) {
            Log.d(TAG, "PermissionHelper onActivityResult : no pending request");
            return;
        }
        PENDING_TASK = null;

        try {
            if (task.permissions!=null && task.permissions.length>0 && !XXPermissions.isGranted(activity.getApplicationContext(), task.permissions)) {
                Log.e(TAG, "PermissionHelper onActivityResult Permissions still denied => " + Arrays.toString(task.permissions));
                return;
            }

            // type 1: pending APK install
            if (task.type == 1) {
                // The install resumes only if the parameter is still an existing, readable regular
                // file.
                if (task.param instanceof File) {
                    File file = (File) task.param;
                    if(file.exists() && file.isFile() && file.canRead()){
                        Log.d(TAG, "PermissionHelper onActivityResult, process pending install request");
                        launchInstallIntent(activity, file);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "PermissionHelper onActivityResult Error => " + e, e);
        }
    }

}
