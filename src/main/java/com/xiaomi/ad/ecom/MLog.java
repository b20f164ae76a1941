/*
 * Static pass-throughs that send debug and warning messages to android.util.Log.
 */
package com.xiaomi.ad.ecom;

import android.util.Log;

public class MLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
