package com.xiaomi.ecom.util;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionUtil {
    /**
     * Asks for the permission unless it is granted already; returns whether it was granted.
     */
    public static boolean checkAndRequestPermission(Activity activity, String permission, int requestCode) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }
}
