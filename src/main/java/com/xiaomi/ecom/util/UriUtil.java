package com.xiaomi.ecom.util;

import android.net.Uri;

import com.xiaomi.ecom.api.Api;

import java.util.LinkedHashMap;
import java.util.Map;

public class UriUtil {
    private static final String MAIN_PATH = "index.html";

    /**
     * The channel's main page on the own site, e.g. http://host/index.html?cid=1000.
     */
    public static Uri buildMainUri(String cid) {
        return buildUri(MAIN_PATH, queryBuilder().put("cid", cid).build());
    }

    /**
     * http://Api.AUTHORITY/path?query
     */
    public static Uri buildUri(String path, Map<String, String> query) {
        return build("http://" + Api.AUTHORITY + "/" + path, query);
    }

    public static Uri build(String url, Map<String, String> query) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /**
     * True for links of the own site.
     */
    public static boolean isMainPage(String url) {
        return url != null && Api.AUTHORITY.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    /**
     * The link to open outside the main view, or null for no link or a link of the own site,
     * which the main view loads in place.
     */
    public static String parseDeeplink(Uri uri) {
        if (uri == null || isMainPage(uri.toString())) {
            return null;
        }
        return uri.toString();
    }

    public static QueryBuilder queryBuilder() {
        return new QueryBuilder();
    }

    public static class QueryBuilder {
        private final Map<String, String> mQuery = new LinkedHashMap<>();

        public QueryBuilder put(String key, String value) {
            mQuery.put(key, value);
            return this;
        }

        public Map<String, String> build() {
            return mQuery;
        }
    }
}
