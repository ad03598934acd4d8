package com.obravan;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ADProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Robolectric hosts it: the manifest's GameApplication is created before each
 * test; {@link #launch()} starts the launcher activity and follows it into GameActivity. Ad events
 * the game would hear are kept in {@link #events} as "type,event" strings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected final List<String> events = new ArrayList<>();
    protected final List<JSONObject> eventParams = new ArrayList<>();

    @Before
    public void listenToAdEvents() {
        ADManager.getInstance().setListener((adType, event, providerId, adId, params) -> {
            events.add(adType + "," + event);
            eventParams.add(params);
        });
    }

    @After
    public void resetStatics() throws Exception {
        Field config = ConfigManager.class.getDeclaredField("sConfig");
        config.setAccessible(true);
        config.set(null, null);
        ADManager.getInstance().setListener(null);
        GameActivity.s_uid = null;
    }

    /** The config entry of the plug-in whose class name ends with the name. */
    protected static JSONObject plugin(String name) {
        JSONArray plugins = ConfigManager.getConfig().optJSONArray("PLUGINS");
        for (int i = 0; i < plugins.length(); i++) {
            if (plugins.optJSONObject(i).optString("CLASS").endsWith(name)) {
                return plugins.optJSONObject(i);
            }
        }
        throw new AssertionError("no plug-in " + name);
    }

    /** Creates the application's plug-ins again from the (edited) config, as a new launch does. */
    protected static void restartApp() {
        GameApplication.getInstance().getPlugins().clear();
        GameApplication.getInstance().onCreate();
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper while waiting for work on other threads, then asserts it is done. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Shows the loaded ad of the type (3 interstitial, 7 reward) and loads the next one at once,
     * from a thread of its own as the game does, then runs the main looper.
     */
    protected void showThenLoadFromGameThread(ADProvider p, GameActivity a, int type) throws InterruptedException {
        events.clear();
        Thread t = new Thread(() -> {
            if (type == 3) {
                p.showInterstitialAd(a);
            } else {
                p.showRewardAd(a, null);
            }
            p.loadAd(a, type);
        });
        t.start();
        t.join();
        idle(100);
    }

    protected static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** The first view under root (root included) that matches. */
    protected static View findView(View root, Predicate<View> p) {
        if (p.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findView(((ViewGroup) root).getChildAt(i), p);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static View find(View root, String text) {
        return findView(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** Starts the launcher activity and follows the started activities into GameActivity. */
    protected static GameActivity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only activities started from here on are followed.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        for (int i = 0; i < 5; i++) {
            System.out.println(">>> Start " + intent.getComponent().getClassName());
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            if (activity instanceof GameActivity) {
                return (GameActivity) activity;
            }
            intent = null;
            for (int s = 0; s < 20 && intent == null; s++) {
                idle(1000);
                intent = shadowOf(activity).getNextStartedActivity();
                if (intent != null && intent.getComponent() == null) {
                    intent = null; // e.g. the system's permission request
                }
            }
            if (intent == null) {
                throw new AssertionError(type.getSimpleName() + " did not move on");
            }
        }
        throw new AssertionError("GameActivity not reached");
    }
}
