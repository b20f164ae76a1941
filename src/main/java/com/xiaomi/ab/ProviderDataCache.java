/*
 * Keeps the last recommendation and device page replies as JSON strings in SharedPreferences.
 * Recommendation data goes under one of two keys chosen by the care-click flag and is stamped with
 * an expiry one hour ahead. Loading removes that stamp and treats a missing stamp, an expired one
 * or unparsable text as no entry. Device page data is stored and returned without any expiry.
 */
package com.xiaomi.ab;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderDataCache {

    private final SharedPreferences sp;

    private final String Recommend_Click = "Recommend_Click";

    private final String Recommend_Init = "Recommend_Init";

    private final String Expire_Time_Key = "expireTime";

    /**
     * One hour in seconds, matching the epoch-second stamps.
     */
    private final long Expire_Seconds_Distance = 60 * 60;

    private final String Device_Page = "Device_Page";

    public ProviderDataCache(SharedPreferences sharedPreferences) {
        this.sp = sharedPreferences;
    }

    public void setRecommend(JSONObject jsonObject, boolean miCareClick) {
        // A null object leaves the stored entry untouched.
        if (jsonObject == null) {
            return;
        }

        if (miCareClick) {
            saveJsonObject(Recommend_Click, jsonObject);
        } else {
            saveJsonObject(Recommend_Init, jsonObject);
        }
    }

    @Nullable
    public JSONObject getRecommend(boolean miCareClick) {
        if (miCareClick) {
            return loadJsonObject(Recommend_Click);
        } else {
            return loadJsonObject(Recommend_Init);
        }
    }

    private void saveJsonObject(String key, JSONObject jsonObject) {

        // The expiry is written into a copy of the object, in epoch seconds. For example, saved at
        // 1,700,000,000 it expires at 1,700,003,600. The caller's object stays as the server sent it.
        long expireTime = System.currentTimeMillis() / 1000 + Expire_Seconds_Distance;

        try {
            // If copying fails, the object is saved without expireTime, and loading then treats it
            // as missing. A server field of that name is overwritten here and removed on load.
            jsonObject = new JSONObject(jsonObject.toString()).put(Expire_Time_Key, expireTime);
        } catch (JSONException exception) {
        }

        sp.edit().putString(key, jsonObject.toString()).apply();
    }

    @Nullable
    private JSONObject loadJsonObject(String key) {
        String jsonString = sp.getString(key, null);
        if (jsonString == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            if (!jsonObject.has(Expire_Time_Key)) {
                return null;
            }

            long time = jsonObject.getLong(Expire_Time_Key);
            long nowTimeSeconds = System.currentTimeMillis() / 1000;

            // An entry stays valid through its expiry second: stamped 1,700,003,600, it is
            // returned at that second and dropped from 1,700,003,601.
            if (time < nowTimeSeconds) {
                return null;
            } else {
                // Removing the stamp hands callers the object in the shape the server sent.
                jsonObject.remove(Expire_Time_Key);
                return jsonObject;
            }
        } catch (JSONException exception) {
            return null;
        }
    }

    public void setDevicePage(JSONObject jsonObject) {
        // No null check; the callers here pass only non-null objects.
        sp.edit().putString(Device_Page, jsonObject.toString()).apply();
    }

    @Nullable
    public JSONObject getDevicePage() {
        String jsonString = sp.getString(Device_Page, null);
        if (jsonString == null) {
            return null;
        }

        try {
            return new JSONObject(jsonString);
        } catch (JSONException exception) {
            return null;
        }
    }
}
