// Stand-in for the QQ (GDT) ad SDK, which cannot be had here; written for this project from its callers.
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTAdSdk {

    private static String appId;

    /** Only records the app id. */
    public static void init(Context context, String appId) {
        GDTAdSdk.appId = appId;
    }
}
