package com.xiaomi.ab;

import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderUtils {
    public static MatrixCursor convertHashMap2Cursor(HashMap<String, Object> hashMap) {
        // Columns follow the map's iteration order, which is insertion order for the provider's
        // LinkedHashMaps. An empty map gives a cursor with no columns and one empty row.
        String[] columns = hashMap.keySet().toArray(new String[0]);

        MatrixCursor cursor = new MatrixCursor(columns);

        Object[] rowValues = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            rowValues[i] = hashMap.get(columns[i]);
        }

        cursor.addRow(rowValues);

        return cursor;
    }

    public static boolean miShopInstalled(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mishop://"));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static String formatRequestParam(String str) {
        return "[" + str + "]";
    }

    public static String safeGetString(JSONObject json, String key) {
        String res = "";
        try {
            // Returns an empty string, never null, when the key is absent or getString throws, so
            // callers test isEmpty.
            if (json.has(key)) {
                res = json.getString(key);
            }
        } catch (JSONException e) {
        }
        return res;
    }

    /**
     * 仅在CN环境使用灵动信息定制化内容，其他的保持原样
     */
    public static boolean is_CN_language(Context context) {
        String language = context.getResources().getConfiguration().getLocales().get(0).toString();
        Log.d("AB_Provider", "lang:" + language);
        // Only an exact match passes; zh_TW or en_US return false.
        return language.equals("zh_CN");
    }
}
