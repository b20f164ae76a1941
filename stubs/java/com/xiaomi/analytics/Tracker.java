/*
 * Stand-in for the analytics SDK: a tracker that logs each action it is given.
 */
package com.xiaomi.analytics;

import android.util.Log;

public class Tracker {
    private final String mTrackerId;

    Tracker(String trackerId) {
        mTrackerId = trackerId;
    }

    public void track(Action action) {
        Log.i(Analytics.TAG, "track " + mTrackerId + " " + action);
    }
}
