package com.obravan.permission;

/**
 * A task waiting on permissions the user grants in the settings page: type 1 installs the APK
 * file in param.
 */
public class PermissionTask {

    public final int type;
    public final Object param;
    public final String[] permissions;

    public PermissionTask(int type, Object param, String... permissions) {
        this.type = type;
        this.param = param;
        this.permissions = permissions;
    }
}
