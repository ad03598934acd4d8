// Stand-in for the TT ad SDK (which cannot be had here), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;

public class TTAdSdk {
    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    private static final TTAdManager AD_MANAGER = new TTAdManager();

    /** Answers at once, on the caller's (main) thread: success, or fail when the app id is empty. */
    public static void init(Context context, TTAdConfig config, InitCallback callback) {
        if (TextUtils.isEmpty(config.getAppId())) {
            callback.fail(-1, "app id is empty");
        } else {
            callback.success();
        }
    }

    /** Available before init. */
    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }
}
