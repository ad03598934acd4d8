// Stand-in for the QQ (GDT) ad SDK, which cannot be had here; written for this project from its callers.
package com.qq.e.comm.util;

public enum VideoAdValidity {
    VALID, OVERDUE, SHOWED
}
