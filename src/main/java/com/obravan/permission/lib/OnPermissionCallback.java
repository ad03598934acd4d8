package com.obravan.permission.lib;

import java.util.List;

public interface OnPermissionCallback {

    /**
     * @param all whether every requested permission was granted
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * @param all whether every requested permission was denied
     */
    void onDenied(List<String> permissions, boolean all);
}
