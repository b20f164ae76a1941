/*
 * Gives access to the app-private SharedPreferences file named "web_res"; the private constructor
 * keeps the class static-only.
 */
package com.xiaomi.ecom.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    private PreferenceUtil() {
    }

    public static final String PREFERENCES_WEB_RES = "web_res";

    public static SharedPreferences getWebResPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_WEB_RES, Context.MODE_PRIVATE);
    }
}
