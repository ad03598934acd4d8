/*
 * Launches the app through the manifest's launcher activity. It checks that each registered ad
 * provider reports status 1 for every ad type it serves, and -1 for a type it lacks. It also
 * checks that GameActivity's frame layout ends up attached to the window.
 */
package com.obravan.app;

import com.obravan.AppTestCase;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ADProvider;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppLaunchTest extends AppTestCase {

    @Test
    public void launcherReachesGameActivityWithEverySdkAndSubProvider() throws Exception {
        GameActivity activity = launch();

        // TT 11 and QQ 3: banner, native, interstitial, reward; KS 21: all but banner. Status 1 =
        // idle: the sub-provider exists and the SDK is initialised.
        int[][] expected = {{11, 4, 5, 3, 7}, {3, 4, 5, 3, 7}, {21, 5, 3, 7}};
        for (int[] row : expected) {
            ADProvider provider = ADManager.getInstance().getProvider(row[0]);
            for (int i = 1; i < row.length; i++) {
                // The message names the provider and type, so a failure shows which pair was not
                // idle.
                assertEquals("provider " + row[0] + " type " + row[i], 1, provider.getAdStatus(activity, row[i]));
            }
        }
        // KS has no banner sub-provider, so asking for type 4 gives -1 rather than an idle status.
        assertEquals(-1, ADManager.getInstance().getProvider(21).getAdStatus(activity, 4));
        assertTrue(activity.getFrameLayout().isAttachedToWindow());
    }
}
