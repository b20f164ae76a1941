/*
 * Exposes the analytics tracker to page JavaScript as a global object named "Analytics". Only
 * trackCustomAction carries @JavascriptInterface, so it is the only method pages can call.
 * setDebugOn can be used from Java only.
 */
package com.xiaomi.ecom.hybrid;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.xiaomi.analytics.Analytics;

import miui.ext.hybrid.HybridView;

public class HybridUtil {

    public static void addAnalytics(HybridView hybridView) {
        AnalyticsWrapper analytics = AnalyticsWrapper.newInstance(hybridView.getContext().getApplicationContext());
        // The bridge is added to the view before any page loads, which the base screens do in
        // their setup methods.
        hybridView.addJavascriptInterface(analytics, "Analytics");
    }

    private static class AnalyticsWrapper {

        private Analytics mAnalytics;

        private AnalyticsWrapper(Context context) {
            mAnalytics = Analytics.getInstance(context);
        }

        public static AnalyticsWrapper newInstance(Context context) {
            return new AnalyticsWrapper(context.getApplicationContext());
        }

        @JavascriptInterface
        public void trackCustomAction(String key, String value) {
            try {
                mAnalytics.trackCustomAction(key, value);
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from the tracker is logged along with the key and
                // value instead of propagating back into the JavaScript bridge call.
                Log.e("Analytics", "key = " + key + ", value = " + value);
            }
        }

        public void setDebugOn(boolean flag) {
            mAnalytics.setDebugOn(flag);
        }
    }
}
