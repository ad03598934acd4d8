// Stand-in for the TT ad SDK (which cannot be had here), written for this project from its callers.
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    PRELOAD,
    LOAD
}
