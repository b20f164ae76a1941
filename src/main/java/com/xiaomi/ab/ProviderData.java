/*
 * Fetches two JSON payloads for the provider, recommendation banner data and device page data,
 * each by POSTing the device IMEI and keeping the reply's data object in ProviderDataCache. A
 * fetch that finds cached data returns it at once and refreshes it with an asynchronous call. Only
 * a miss waits for a synchronous call bounded by an OkHttp call timeout. Without an IMEI, fetches
 * return null before any request. One preferences file holds both the cache and the two click
 * flags, and the care flag is sent with the recommendation request and selects its cache slot.
 */
package com.xiaomi.ab;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderData {

    private final String TAG = "ProviderData";
    private final String URL_MAIN = "https://store-backend.example";
    private final Context context;
    private final OkHttpClient httpClient;
    private final SharedPreferences sharedPreferences;
    private final ProviderDataCache cache;
    /**
     * Set once in the constructor; null when the read fails.
     */
    private String imei;

    public ProviderData(Context context) {
        this.context = context;
        this.httpClient = okHttpClient(context);
        this.sharedPreferences = context.getSharedPreferences("ProviderData", Context.MODE_PRIVATE);
        this.cache = new ProviderDataCache(sharedPreferences);
        // Must come after context is assigned, since getImei uses it.
        this.imei = getImei();
    }

    private static OkHttpClient okHttpClient(Context context) {
        File httpCacheDirectory = new File(context.getCacheDir(), "http_cache");
        // The disk cache is capped at 5 * 1024 * 1024 bytes, 5 MiB, under the app cache directory.
        Cache cache = new Cache(httpCacheDirectory, 5 * 1024 * 1024);
        return new OkHttpClient.Builder().cache(cache).build();
    }

    @Nullable
    public JSONObject fetchRecommend() {

        if (imei == null || imei.isEmpty()) {
            Log.d(TAG, "empty imei");
            return null;
        }

        // Read once so that the request body and the cache slot agree. For example, after a care
        // click the request sends miCareClick true and the reply is read from and stored in the
        // Recommend_Click slot.
        boolean miCareClicked = getMiCareClick();

        Request request = buildRecommendRequest(imei, miCareClicked);
        JSONObject recommend = cache.getRecommend(miCareClicked);

        // 如果有缓存，使用缓存，并在后台更新缓存
        if (recommend != null) {
            // The caller gets the cached object now; the refreshed reply shows up only on a later
            // query.
            this.updateRecommendCacheInBackground(request, miCareClicked);
            return recommend;
        }

        // 如果没有缓存，尝试快速获取数据，并获取数据后更新缓存
        JSONObject data = quickFetchRecommend(request, miCareClicked);

        if (data != null) {
            return data;
        } else {
            // quickFetchRecommend already caches a success, so this runs only after it failed or
            // timed out, giving the next query a chance of a cache hit.
            this.updateRecommendCacheInBackground(request, miCareClicked);
            return null;
        }
    }

    @NonNull
    private Request buildRecommendRequest(String imei, boolean miCareClick) {
        Map<String, Object> body = new HashMap<>();
        body.put("imei", imei);
        body.put("miCareClick", miCareClick);

        // formatRequestParam wraps the object into a one-element JSON array, such as
        // [{"miCareClick":false,"imei":...}]; HashMap key order is not fixed.
        RequestBody requestBody = RequestBody.create(
                ProviderUtils.formatRequestParam(new JSONObject(body).toString()),
                MediaType.parse("application/json; charset=utf-8"));

        return new Request.Builder()
                .url(URL_MAIN + "/mtop/miui/getRecommend")
                .post(requestBody)
                .build();
    }

    private void updateRecommendCacheInBackground(Request request, boolean miCareClick) {
        // The callback runs on OkHttp's own threads. A failure or a bad reply leaves the cache as
        // it was, and miCareClick is captured from the request, so the reply lands in the matching
        // slot.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {

                JSONObject data = parseResponse(response);
                if (data != null) {
                    Log.d(TAG, "update Recommend Cache success");
                    cache.setRecommend(data, miCareClick);
                }
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
            }
        });
    }

    /**
     * 同步获取
     */
    @Nullable
    private JSONObject quickFetchRecommend(Request request, boolean miCareClick) {

        // A 400 ms call timeout covers the whole call; on timeout executeRequest returns null, and
        // so does this method.
        String responseString = executeRequest(httpClient, request, 400);
        if (responseString == null || responseString.isEmpty()) return null;

        try {
            JSONObject responseJson = new JSONObject(responseString);

            // The reply is an envelope: code 0 with a data entry is success, anything else logs
            // message. If code or message is absent, get throws JSONException and the catch
            // returns null.
            int code = (int) responseJson.get("code");
            if (code == 0 && responseJson.has("data")) {
                JSONObject data = (JSONObject) responseJson.get("data");
                cache.setRecommend(data, miCareClick);
                return data;
            } else {
                Log.d(TAG, "error:" + responseJson.get("message"));
                return null;
            }
        } catch (JSONException exception) {
            return null;
        }
    }

    @Nullable
    private JSONObject parseResponse(Response response) {
        // Used by both background refreshes. The HTTP status is not checked here; only the
        // envelope code decides.
        if (response == null) return null;

        if (response.body() == null) return null;

        String json = null;
        try {
            // If the body cannot be read, json stays null and the method returns null.
            json = response.body().string();
        } catch (IOException ignored) {
        }

        if (json == null || json.isEmpty()) return null;

        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = (int) jsonObject.get("code");
            if (code == 0 && jsonObject.has("data")) {
                return (JSONObject) jsonObject.get("data");
            } else {
                Log.d(TAG, "error:" + jsonObject.get("message"));
                return null;
            }
        } catch (JSONException exception) {
            return null;
        }
    }

    @Nullable
    public JSONObject fetchDevicePage() {

        // Device page entries carry no expiry, so once one is stored every call returns it and
        // refreshes only in the background.
        JSONObject cacheDevicePage = cache.getDevicePage();

        if (cacheDevicePage != null) {
            updateDevicePageCacheInBackground();
            return cacheDevicePage;
        }

        // 如果没有缓存，且从网络获取数据成功，则更新缓存为网络数据
        JSONObject data = requestDevicePage();
        if (data != null) cache.setDevicePage(data);

        return data;
    }

    @Nullable
    private JSONObject requestDevicePage() {

        if (imei == null || imei.isEmpty()) {
            Log.d(TAG, "empty imei");
            return null;
        }

        Map<String, Object> body = new HashMap<>();
        body.put("imei", imei);

        RequestBody requestBody = RequestBody.create(
                ProviderUtils.formatRequestParam(new JSONObject(body).toString()),
                MediaType.parse("application/json; charset=utf-8"));

        Request request = new Request.Builder()
                .url(URL_MAIN + "/mtop/miui/getRepairEndTime")
                .post(requestBody)
                .build();

        // The device page call gets 800 ms, twice the recommendation's timeout.
        String responseString = executeRequest(httpClient, request, 800);
        if (responseString == null || responseString.isEmpty()) return null;

        try {
            JSONObject responseJson = new JSONObject(responseString);
            int code = (int) responseJson.get("code");
            if (code == 0 && responseJson.has("data")) {
                return (JSONObject) responseJson.get("data");
            } else {
                Log.d(TAG, "fetchDevicePage:" + responseJson.get("message"));
                return null;
            }
        } catch (JSONException exception) {
            return null;
        }
    }

    /**
     * Builds the same getRepairEndTime request as requestDevicePage but enqueues it, so the query
     * does not wait for it.
     */
    private void updateDevicePageCacheInBackground() {
        if (imei == null || imei.isEmpty()) {
            Log.d(TAG, "empty imei");
            return;
        }

        Map<String, Object> body = new HashMap<>();
        body.put("imei", imei);

        RequestBody requestBody = RequestBody.create(
                ProviderUtils.formatRequestParam(new JSONObject(body).toString()),
                MediaType.parse("application/json; charset=utf-8"));

        Request request = new Request.Builder()
                .url(URL_MAIN + "/mtop/miui/getRepairEndTime")
                .post(requestBody)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                JSONObject data = parseResponse(response);
                if (data != null) {
                    Log.d(TAG, "update Device Page Cache success");
                    cache.setDevicePage(data);
                }
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
            }
        });
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so the next query
     * already sees the flag.
     */
    public void setMiCareClick() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("mi_care_clicked", true);
        editor.apply();
    }

    private boolean getMiCareClick() {
        return sharedPreferences.getBoolean("mi_care_clicked", false);
    }

    public void setMiMoreClick() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("mi_more_clicked", true);
        editor.apply();
    }

    /**
     * The provider checks this first; true makes the banner query return null.
     */
    public boolean getMiMoreClick() {
        return sharedPreferences.getBoolean("mi_more_clicked", false);
    }

    @Nullable
    private String executeRequest(OkHttpClient okHttpClient, Request request, int timeoutMs) {

        // The call runs on a fresh single-thread executor while the caller blocks in future.get;
        // the wait is bounded by the OkHttp call timeout, not by get.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<String> future = executor.submit(() -> {
                try {
                    Call call = okHttpClient.newCall(request);

                    // A timeout of zero or less keeps the client's default timeouts.
                    if (timeoutMs > 0) {
                        call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS);
                    }

                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        return response.body() != null ? response.body().string() : null;
                    }
                    // A non-2xx response is closed and yields null, so callers treat it like a
                    // network failure.
                    response.close();

                } catch (IOException e) {
                }

                return null;
            });

            String json = future.get();
            executor.shutdown();

            return json;

        } catch (Exception e) {
        }

        // Interruption or a failure inside get also ends in null.
        return null;
    }

    @Nullable
    private String getImei() {
        String imei = null;
        // getImei can throw, for example a SecurityException when the app lacks the required phone
        // permission; it is logged and null returned, which stops every fetch.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            imei = telephonyManager.getImei();
        } catch (Exception exception) {
            Log.d(TAG, exception.toString());
        }
        return imei;
    }
}
