/*
 * Hosts the game and drives the SDK's per-activity work. On create it builds the root layout, lets
 * every plug-in see the activity, initialises the ad providers and may ask for the necessary
 * permissions. Resume and destroy go to ADManager. Permission answers and returns from other
 * activities are routed back to the permission helpers.
 */
package com.obravan.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obravan.permission.PermissionHelper;
import com.obravan.permission.lib.XXPermissions;
import com.obravan.plugins.Plugin;
import com.obravan.plugins.ad.ADManager;

/**
 * The game's activity. Its root FrameLayout takes the ad overlays; while it is resumed a
 * main-thread tick calls the ad providers' onUpdate.
 */
public class GameActivity extends Activity {

    private static final String TAG = "ENJOY_GAME";

    /**
     * Milliseconds between ad update ticks: the first tick runs right after the activity resumes,
     * then one runs every 5 seconds.
     */
    static final int UPDATE_INTERVAL_MS = 5000;

    /**
     * The player's id, set by the game.
     */
    public static String s_uid;

    private FrameLayout mFrameLayout;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mUpdateTick = new Runnable() {
        @Override
        public void run() {
            ADManager.getInstance().onUpdate(GameActivity.this);
            // Re-posting itself keeps the tick running until onPause removes it.
            mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "GameActivity onCreate.");
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);

        // Every plug-in, ad providers included, receives onActivityCreate before ADManager.initAd
        // runs.
        for (Plugin plugin : GameApplication.getInstance().getPlugins()) {
            plugin.onActivityCreate(this, savedInstanceState);
        }
        ADManager.getInstance().initAd(this);

        // Permissions are requested only when both helper checks pass; the system's answer comes
        // back through onRequestPermissionsResult below.
        if (PermissionHelper.autoRequestNecessaryPermission() && PermissionHelper.needRequestPermission(this)) {
            PermissionHelper.requestNecessaryPermissionsWithDescDialog(this,
                    granted -> Log.d(TAG, "Necessary Permissions Granted => " + granted),
                    denied -> Log.w(TAG, "Necessary Permissions Denied => " + denied));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ADManager.getInstance().onActivityResume(this);
        // Posting rather than calling run directly makes the first tick happen after onResume
        // returns.
        mHandler.post(mUpdateTick);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause so no tick runs while paused; the next onResume posts it
        // afresh, so two ticks never run side by side.
        mHandler.removeCallbacks(mUpdateTick);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ADManager.getInstance().onActivityDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result lets the permission helper recheck; requestCode is not inspected,
        // so a return from the settings page is covered too.
        PermissionHelper.onActivityResult(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // XXPermissions calls its waiting callback only for its own request code.
        XXPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns null before onCreate has run.
     */
    public ViewGroup getFrameLayout() {
        return mFrameLayout;
    }
}
