package com.obravan.app;

import com.obravan.AppTestCase;

import org.junit.Test;

/**
 * The README's start, not a test: does the host's part under Robolectric. It launches the
 * manifest's launcher activity, runs its looper, follows the started activity into GameActivity
 * and prints the log (run with -Drobolectric.logging=stdout).
 */
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        launch();
        idle(15000);
    }
}
