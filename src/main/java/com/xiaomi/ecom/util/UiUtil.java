/*
 * Shows a short toast of a string resource.
 */
package com.xiaomi.ecom.util;

import android.content.Context;
import android.widget.Toast;

public class UiUtil {
    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
