/*
 * Drives PermissionHelper through full launches. It covers the first-run dialog that lists denied
 * permissions, the configured level of necessary permissions, the request limit, direct requests
 * and APK installs. Answers are simulated by granting in the shadow application and then calling
 * answer(), which hands the current grant state back to the activity. Outcomes are read from
 * ENJOY_GAME log lines, including the type 3 reports logged there. Config values go into
 * ConfigManager's loaded config before a launch, and clearing named preferences makes a launch
 * show the dialog again.
 */
package com.obravan.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obravan.AppTestCase;
import com.obravan.app.GameActivity;
import com.obravan.config.ConfigManager;
import com.obravan.gamesdk.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PermissionHelperTest extends AppTestCase {

    /**
     * Granted up front in the first test, so only the phone and location permissions are left to
     * list.
     */
    private static final String[] STORAGE = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};

    private static void grant(String... p) {
        // Grants through the shadow application, so checkSelfPermission on any activity sees the
        // grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p);
    }

    /** The system's answer to the last request, handed back as Android does. */
    private static void answer(Activity a) {
        // Results mirror the grant state at the moment of the call, so whatever was granted before
        // answer() decides which permissions count as granted or denied.
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = a.checkSelfPermission(r.requestedPermissions[i]);
        }
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }

    private static List<String> requested(Activity a) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // null means the activity has made no request at all, which the tests use to assert that
        // nothing was asked.
        return r == null ? null : Arrays.asList(r.requestedPermissions);
    }

    /** Log lines of the tag ENJOY_GAME from the prefix on, without it. */
    private static List<String> logs(String prefix) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ENJOY_GAME")) {
            // A line such as "Necessary Permissions Granted => [x]" with that prefix yields "[x]".
            if (item.msg.startsWith(prefix)) out.add(item.msg.substring(prefix.length()));
        }
        return out;
    }

    /** The data of the permission reports (type 3). */
    private static List<String> reports() throws Exception {
        List<String> out = new ArrayList<>();
        for (String s : logs("Report => ")) {
            JSONObject report = new JSONObject(s);
            // Other report types are skipped, and the data array is compared in JSONArray's
            // compact text, for example [3,0,"P"].
            if (report.getInt("type") == 3) out.add(report.getJSONArray("data").toString());
        }
        return out;
    }

    private static void config(String key, int value) throws Exception {
        // The change only takes effect on the next launch, when the helper reads the config again.
        ConfigManager.getConfig().put(key, value);
    }

    private static void clearPrefs(String name) {
        // commit writes synchronously, so the next launch in the same test already sees the
        // cleared preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences(name, 0).edit().clear().commit();
    }

    @Test
    public void firstRunDialogListsDeniedAndConfirmRequests() throws Exception {
        grant(STORAGE);
        // Nothing is requested until the dialog is confirmed.
        GameActivity activity = launch();

        PermissionDialog dialog = (PermissionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup list = dialog.findViewById(R.id.layout_list);
        // Expected row texts in dialog order: the phone row first, then the location row.
        String[] titles = {"电话权限", "位置权限"};
        String[] infos = {"用于识别设备，保障账号安全", "用于推荐附近的活动和内容"};
        int[] icons = {R.drawable.permission_icon_phone, R.drawable.permission_icon_location};
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText());
            assertEquals(infos[i], ((TextView) list.getChildAt(i).findViewById(R.id.item_info)).getText());
            ImageView icon = list.getChildAt(i).findViewById(R.id.item_img);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertNull(requested(activity));

        // Confirming dismisses the dialog and then asks for all three denied permissions in one
        // request.
        dialog.findViewById(R.id.dialog_confirm_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(READ_PHONE_STATE, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), requested(activity));
        // Only the phone permission is granted before the answer, so the log splits it from the
        // two location permissions.
        grant(READ_PHONE_STATE);
        answer(activity);
        assertEquals(Arrays.asList("[" + READ_PHONE_STATE + "]"), logs("Necessary Permissions Granted => "));
        assertEquals(Arrays.asList("[" + ACCESS_COARSE_LOCATION + ", " + ACCESS_FINE_LOCATION + "]"),
                logs("Necessary Permissions Denied => "));
        assertEquals(Arrays.asList("[1]", "[2]", "[3,0,\"P\"]", "[4,0,\"L\"]"), reports());
    }

    @Test
    public void levelsNothingDeniedAndReportsOnlyOnFirstLaunch() throws Exception {
        // This first launch shows the dialog and makes the launch's first report.
        launch();
        String[][] levels = {
                {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, ACCESS_COARSE_LOCATION},
                {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE},
                STORAGE};
        GameActivity activity = null;
        // Each level maps to a shorter list: level 2 asks for storage, phone and coarse location;
        // level 3 drops location; level 4 asks for storage only.
        for (int level = 2; level <= 4; level++) {
            config("NECESSARY_PERMISSION_LEVEL", level);
            activity = launch();
            assertEquals(Arrays.asList(levels[level - 2]), requested(activity));
        }
        grant(STORAGE);
        // Answers the level 4 request, with storage now granted.
        answer(activity);
        // Only two type 3 reports exist, so the launches at levels 2 and 3 added none.
        assertEquals(Arrays.asList("[1]", "[3,1,\"S\"]"), reports());

        // launch 2 of a fresh install: at level 4 all granted, so no dialog and the granted
        // action; at level 1 the dialog, but no report
        restartApp();
        clearPrefs("permission_desc");
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        // At level 4 everything is already granted, so no new dialog is shown, and the second
        // granted log carries null because nothing had to be asked.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals("null", logs("Necessary Permissions Granted => ").get(1));
        clearPrefs("permission_desc");
        config("NECESSARY_PERMISSION_LEVEL", 1);
        launch();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionDialog);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // The dialog on this later launch adds no report; the count stays at the two from before.
        assertEquals(2, reports().size());
    }

    @Test
    public void laterRunsAskWithinLimitPerVersion() throws Exception {
        // Allows one request beyond the first launch's dialog.
        config("NECESSARY_PERMISSION_REQ_LIMIT", 1);
        launch();
        int shown = ShadowDialog.getShownDialogs().size();
        // The first later launch asks; the next is over the limit and asks nothing.
        assertNotNull(requested(launch()));
        assertNull(requested(launch()));
        // The stored req_count shows the single counted request.
        assertEquals(1, RuntimeEnvironment.getApplication()
                .getSharedPreferences("necessary_permission_1", 0).getInt("req_count", 0));
        // Only the launch that skipped the request logs "Granted => null"; the one that asked got
        // no answer, so it logged nothing.
        assertEquals(Arrays.asList("null"), logs("Necessary Permissions Granted => "));

        // -1 lifts the limit, and the request is made again without any new dialog.
        config("NECESSARY_PERMISSION_REQ_LIMIT", -1);
        assertNotNull(requested(launch()));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // 0 turns the request off: the launch logs a second "Granted => null" and asks nothing.
        config("NECESSARY_PERMISSION_REQ_LIMIT", 0);
        GameActivity activity = launch();
        assertNull(requested(activity));
        assertEquals(2, logs("Necessary Permissions Granted => null").size());
        List<Object> denied = new ArrayList<>();
        // The same 0 limit on a direct call hands null to the denied callback instead of the
        // granted one, again without a request.
        PermissionHelper.requestNecessaryPermissions(activity, null, denied::add);
        assertEquals(Arrays.asList((Object) null), denied);
        assertNull(requested(activity));
    }

    @Test
    public void requestsOnlyDeniedGivenPermissions() throws Exception {
        // With NECESSARY_PERMISSION_MODE 0 no type 3 report is made by the launch or by these
        // direct calls.
        config("NECESSARY_PERMISSION_MODE", 0);
        GameActivity activity = launch();
        grant(READ_PHONE_STATE);
        String[] perms = {READ_PHONE_STATE, ACCESS_FINE_LOCATION};
        List<Object> granted = new ArrayList<>();
        List<Object> denied = new ArrayList<>();
        // Phone is already granted, so only fine location is requested.
        PermissionHelper.requestPermissions(activity, perms, granted::add, denied::add);
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION), requested(activity));
        answer(activity);
        // The denied callback receives the list of still-denied permissions; the granted callback
        // is not called.
        assertEquals(Arrays.asList((Object) Arrays.asList(ACCESS_FINE_LOCATION)), denied);
        assertTrue(granted.isEmpty());
        // isGranted needs every given permission, so one missing permission makes it false.
        assertFalse(PermissionHelper.isGranted(perms));

        grant(ACCESS_FINE_LOCATION);
        assertTrue(PermissionHelper.isGranted(perms));
        // With everything granted no request is made, and the granted callback receives null.
        PermissionHelper.requestPermissions(activity, perms, granted::add, denied::add);
        assertEquals(Arrays.asList((Object) null), granted);
        assertEquals(1, denied.size());
        assertTrue(reports().isEmpty());
    }

    @Test
    public void installApkDirectlyOrAfterSettings() throws Exception {
        // PENDING_TASK is static and would otherwise carry over from an earlier test.
        PermissionHelper.PENDING_TASK = null;
        GameActivity activity = launch();
        File apk = new File(activity.getFilesDir(), "update.apk");
        assertTrue(apk.createNewFile());
        PermissionHelper.installApk(activity, apk);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The file is shared through a content URI built from the provider authority and the files
        // path, not as a file path.
        assertEquals(Uri.parse("content://com.obravan.gamesdk.file.path.share/files/update.apk"), install.getData());
        // The read grant lets the installer open that content URI.
        assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // back from settings: still denied -> dropped; granted -> installed once; file gone -> dropped
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(REQUEST_INSTALL_PACKAGES, true);
        // Once a rationale is to be shown, installApk starts nothing itself; it shows an alert
        // dialog whose first item opens the app's settings page and parks the install in
        // PENDING_TASK.
        for (int round = 0; round < 3; round++) {
            PermissionHelper.installApk(activity, apk);
            assertNull(shadowOf(activity).getNextStartedActivity());
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            assertNotNull(PermissionHelper.PENDING_TASK);
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            if (round == 1) grant(REQUEST_INSTALL_PACKAGES);
            if (round == 2) assertTrue(apk.delete());
            // The result code is RESULT_CANCELED in every round, so only the permission and the
            // file decide what happens. The pending task is cleared in each round.
            shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
            assertNull(PermissionHelper.PENDING_TASK);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only in the round where permission was granted does the same install intent start,
            // and it starts exactly once.
            if (round == 1) assertTrue(install.filterEquals(next));
            assertNull(shadowOf(activity).getNextStartedActivity());
            if (round != 1) assertNull(next);
        }
    }
}
