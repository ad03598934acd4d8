package com.obravan.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start, not a test: does the host's part under Robolectric. It launches the
 * manifest's launcher activity, runs its looper, follows the started activity into GameActivity
 * and prints the log (run with -Drobolectric.logging=stdout).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        for (int i = 0; i < 5 && intent != null; i++) {
            System.out.println(">>> Start " + intent.getComponent().getClassName());
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            intent = null;
            for (int s = 0; s < 15 && intent == null; s++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }
}
