/*
 * Stand-in for the analytics SDK: trackers log what they are given instead of sending it.
 * A custom action with an empty key or a null value is rejected, as the SDK rejects bad input.
 */
package com.xiaomi.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Analytics {
    static final String TAG = "Analytics";
    private static Analytics sInstance;
    private final Map<String, Tracker> mTrackers = new HashMap<>();
    private boolean mDebug;

    public static synchronized Analytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Analytics();
        }
        return sInstance;
    }

    public synchronized Tracker getTracker(String trackerId) {
        Tracker tracker = mTrackers.get(trackerId);
        if (tracker == null) {
            tracker = new Tracker(trackerId);
            mTrackers.put(trackerId, tracker);
        }
        return tracker;
    }

    public void trackCustomAction(String key, String value) {
        if (TextUtils.isEmpty(key) || value == null) {
            throw new IllegalArgumentException("invalid custom action");
        }
        Log.i(TAG, "custom " + key + "=" + value + (mDebug ? " (debug)" : ""));
    }

    public void setDebugOn(boolean on) {
        mDebug = on;
    }
}
