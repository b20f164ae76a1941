/*
 * Stand-in for the analytics SDK: an event with its parameters.
 */
package com.xiaomi.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class Action {
    private final JSONObject mParams = new JSONObject();

    Action(String event) {
        addParam("event", event);
    }

    public Action addParam(String key, String value) {
        return put(key, value);
    }

    public Action addParam(String key, long value) {
        return put(key, value);
    }

    private Action put(String key, Object value) {
        try {
            mParams.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return mParams.toString();
    }
}
