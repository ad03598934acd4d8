package com.obravan.permission.lib;

import java.util.List;

public interface OnPermissionCallback {

    /**
     * @param all whether every requested permission was granted
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * @param never whether one of them was denied for good (the system will not ask again)
     */
    void onDenied(List<String> permissions, boolean never);
}
