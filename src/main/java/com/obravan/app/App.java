/*
 * Holds the process-wide debug flag and shows toasts from any thread.
 */
package com.obravan.app;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class App {

    /**
     * Set from the config's DEBUG when the application starts.
     */
    public static boolean IS_DEBUG_MODE = false;

    public static void showToast(final String msg, final boolean longTime) {
        // Posting to the main looper lets background threads show a toast, and the application
        // context means no activity is needed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GameApplication.getInstance(), msg, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
