/*
 * Serves one-row cursors to other apps. An empty path yields a recommendation banner and the path
 * /device yields device service details, both built from JSON that ProviderData fetches or caches.
 * call receives click reports, which set persistent flags in ProviderData that change later banner
 * queries: a more click hides the banner, and a care click switches the recommendation request and
 * its cache slot. Each query clears a shared row map under that map's lock, fills it with the
 * projected columns only, and turns it into a cursor through ProviderUtils.
 */
package com.xiaomi.ab;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Objects;

import org.json.JSONObject;

/**
 * 提供灵动信息定制化内容.
 */
public class MiShopSettingsNotificationProvider extends ContentProvider {

    public static final String TAG = "AB_Provider";

    /**
     * Row ids reported in the banner's id column; call compares the id a client sends back with
     * these to record which banner was clicked.
     */
    public static final String id_micare = "id_micare";
    public static final String id_more = "id_more";

    /**
     * Row maps are LinkedHashMaps so the cursor's columns come out in the order the projection
     * named them. Both maps are fields reused across queries, each filled and read under its own
     * lock, so queries on different binder threads do not mix their rows.
     */
    private LinkedHashMap<String, Object> bannerMap;
    private LinkedHashMap<String, Object> devicePageMap;

    private ProviderData data;

    /**
     * ProviderData reads the device IMEI once while it is built here, so if it cannot be read now,
     * every fetch of this instance returns null.
     */
    @Override
    public boolean onCreate() {
        bannerMap = new LinkedHashMap<>();
        devicePageMap = new LinkedHashMap<>();
        data = new ProviderData(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
                        @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {

        // An empty path means the banner and /device means the device page; any other path returns
        // null, so the client gets no cursor.
        String path = uri.getPath();

        if (path.isEmpty()) {
            synchronized (bannerMap) {
                // Clearing first drops columns left by the previous query. The cursor is built
                // before the lock is released because the return sits inside the block.
                bannerMap.clear();
                return queryBannerInfo(projection);
            }

        } else if (Objects.equals(path, "/device")) {
            synchronized (devicePageMap) {
                devicePageMap.clear();
                return queryDevicePageInfo(projection);
            }

        } else {
            return null;
        }
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String authority, @NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        // Only the click method with extras carrying a known id has an effect. The setters only
        // write true, so after a click the flag stays set.
        if (method.equals("click")) {
            if (extras != null) {
                String id = (String) extras.get("id");
                Log.d(TAG, "call: " + id);
                if (id_micare.equals(id)) {
                    data.setMiCareClick();
                } else if (id_more.equals(id)) {
                    data.setMiMoreClick();
                }
            }
        }
        // Every call, click or not, still ends in the base implementation.
        return super.call(authority, method, arg, extras);
    }

    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    private Cursor queryBannerInfo(String[] projection) {

        // The banner is offered only when the first locale is exactly zh_CN.
        if (!ProviderUtils.is_CN_language(getContext())) {
            Log.d(TAG, "not CN");
            return null;
        }

        // After a click on the id_more banner, no banner is returned, before any cache or network
        // work.
        if (data.getMiMoreClick()) {
            return null;
        }

        // On a cache miss this blocks the binder thread for the synchronous fetch, bounded by a
        // 400 ms call timeout.
        JSONObject recommendData = data.fetchRecommend();

        if (recommendData == null) {
            return null;
        }

        // The type field picks the banner variant, and a missing field gives 1. For example, "2"
        // gives id id_more, priority 91 and icon micare_01, while "1" or any other number gives
        // id_micare, 90 and micare.
        String type_str = ProviderUtils.safeGetString(recommendData, "type");
        int type;
        if (!type_str.isEmpty()) {
            type = Integer.parseInt(type_str);
        } else {
            type = 1;
        }

        // Only recognised projection names become columns. Unknown names are dropped, so the
        // cursor can have fewer columns than requested. A null projection asks for all of them.
        if (projection == null) {
            projection = new String[]{"id", "text", "priority", "style", "action", "extras", "summary", "icon", "url"};
        }
        // A name repeated in the projection overwrites the same key, so it still yields one
        // column.
        for (String proj : projection) {
            if (proj.equals("id")) {
                bannerMap.put("id", (type == 2) ? id_more : id_micare);
            } else if (proj.equals("text")) {
                String title = ProviderUtils.safeGetString(recommendData, "title");
                bannerMap.put("text", title);
            } else if (proj.equals("priority")) {
                bannerMap.put("priority", (type == 2) ? 91 : 90);
            } else if (proj.equals("style")) {
                bannerMap.put("style", "enter");
            } else if (proj.equals("action")) {
                bannerMap.put("action", "android.intent.action.VIEW");
            } else if (proj.equals("extras")) {
                bannerMap.put("extras", "");
            } else if (proj.equals("summary")) {
                String summary = ProviderUtils.safeGetString(recommendData, "summary");
                bannerMap.put("summary", summary);
            } else if (proj.equals("icon")) {

                // The icon column carries the drawable resource id as a decimal string.
                int icon = R.drawable.micare;
                if (type == 2) {
                    icon = R.drawable.micare_01;
                }
                bannerMap.put("icon", String.valueOf(icon));
            } else if (proj.equals("url")) {
                String backUpLink = ProviderUtils.safeGetString(recommendData, "backupLink");
                String finalLink = backUpLink;

                if (ProviderUtils.miShopInstalled(getContext())) {
                    finalLink = ProviderUtils.safeGetString(recommendData, "link");
                }

                bannerMap.put("url", finalLink);
            }
        }

        return ProviderUtils.convertHashMap2Cursor(bannerMap);
    }

    @Nullable
    private Cursor queryDevicePageInfo(String[] projection) {
        Log.d(TAG, "queryDevicePageInfo: " + Arrays.toString(projection));

        // Returns cached data whenever present and waits for the 800 ms network call only on a
        // miss.
        JSONObject devicePage = data.fetchDevicePage();

        if (devicePage == null) {
            Log.d(TAG, "query null");
            return null;
        }

        if (projection == null) {
            projection = new String[]{"micare_expiry_time", "micare_link", "after_sale_link", "trade_in_link"};
        }
        for (String proj : projection) {
            if (proj.equals("micare_expiry_time")) {

                String expireTime = ProviderUtils.safeGetString(devicePage, "repairEndTime");
                // An absent or empty repairEndTime becomes a NULL cell rather than an empty
                // string, while the link columns keep empty strings.
                if (expireTime.isEmpty()) {
                    devicePageMap.put("micare_expiry_time", null);
                } else {
                    devicePageMap.put("micare_expiry_time", expireTime);
                }
            } else if (proj.equals("micare_link")) {
                String backupRepair = ProviderUtils.safeGetString(devicePage, "repairBackupLink");
                String finalRepair = backupRepair;

                if (ProviderUtils.miShopInstalled(getContext())) {
                    finalRepair = ProviderUtils.safeGetString(devicePage, "repairLink");
                }
                devicePageMap.put("micare_link", finalRepair);
            } else if (proj.equals("after_sale_link")) {
                String aftersaleBackupLink = ProviderUtils.safeGetString(devicePage, "aftersaleBackupLink");
                String finalAftersale = aftersaleBackupLink;

                if (ProviderUtils.miShopInstalled(getContext())) {
                    finalAftersale = ProviderUtils.safeGetString(devicePage, "aftersaleLink");
                }

                devicePageMap.put("after_sale_link", finalAftersale);
            } else if (proj.equals("trade_in_link")) {
                String renewBackupLink = ProviderUtils.safeGetString(devicePage, "renewBackupLink");
                String finalRenew = renewBackupLink;
                if (ProviderUtils.miShopInstalled(getContext())) {
                    finalRenew = ProviderUtils.safeGetString(devicePage, "renewLink");
                }
                devicePageMap.put("trade_in_link", finalRenew);
            }
        }

        Log.d(TAG, "response: " + devicePageMap.toString());

        // One row; columns follow the projection order, without unknown names.
        return ProviderUtils.convertHashMap2Cursor(devicePageMap);
    }

}
