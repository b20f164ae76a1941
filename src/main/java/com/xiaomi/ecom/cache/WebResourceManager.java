/*
 * Keeps track of which version of the offline web resources is active and where its unpacked files
 * live on disk. The active version is a string in shared preferences, and each version gets its
 * own folder: <app files dir>/web_res_cache/<version>. WebResourceService writes a new version
 * only after unpacking it into that version's folder. Readers such as EcomInterceptor then call
 * getCurrentFolder to turn the stored version into a folder that exists.
 */
package com.xiaomi.ecom.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.xiaomi.ecom.util.PreferenceUtil;

import java.io.File;

/**
 * 管理离线静态资源的缓存版本和缓存目录.
 *
 * 版本号存储在 web_res_version 配置项中.
 *
 * 缓存目录(应用内部存储):
 * - web_res_cache
 *     - 版本号
 *         - 解压后的离线资源
 * */
public class WebResourceManager {
    private static final String WEB_RES_PREFIX = "web_res_cache";
    private static final String WEB_RES_VERSION = "web_res_version";

    private static final String TAG = WebResourceManager.class.getSimpleName();
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a half-built instance
     * to another thread.
     */
    private static volatile WebResourceManager INSTANCE = null;

    private Context mContext;

    private WebResourceManager(Context context) {
        // Only the application context is kept, so the singleton never holds on to an activity.
        // Contexts passed to later getInstance calls are ignored.
        mContext = context.getApplicationContext();
    }

    public static WebResourceManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (WebResourceManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new WebResourceManager(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 获取当前缓存版本
     */
    public String getCurrentVersion() {
        // Returns "0" until a version has been saved, so on first run any real version from the
        // server counts as newer.
        return PreferenceUtil.getWebResPreferences(mContext).getString(WEB_RES_VERSION, "0");
    }

    /**
     * 设置当前缓存版本
     */
    public synchronized void setCurrentVersion(String newValue) {
        SharedPreferences.Editor editor = PreferenceUtil.getWebResPreferences(mContext).edit();
        editor.putString(WEB_RES_VERSION, newValue);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A getCurrentVersion call right after sees the new value.
        editor.apply();
    }

    /**
     * 获取当前缓存目录
     */
    public File getCurrentFolder() {
        return buildCacheFolder(getCurrentVersion());
    }

    /**
     * 获取指定版本的缓存目录,不存在时创建
     */
    public File buildCacheFolder(String version) {
        // The version becomes a single path segment. For example, version "12" maps to <files
        // dir>/web_res_cache/12.
        Uri uri = Uri.fromFile(mContext.getFilesDir()).buildUpon()
                .appendPath(WEB_RES_PREFIX)
                .appendPath(version)
                .build();

        File folder = new File(uri.getPath());
        if (!folder.exists()) {
            // The folder is created on demand, so getCurrentFolder also creates a folder for the
            // default version "0" the first time it is called.
            folder.mkdirs();
        }
        return folder;
    }

}
