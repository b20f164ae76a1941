/*
 * Runs on the IntentService worker thread and brings the offline web resources up to date. It asks
 * the server for the latest version with a blocking request. If that version differs from the
 * stored one, it downloads the zip, checks its SHA-1 and retries up to three times. A good zip is
 * unpacked into the version folder and the new version is saved through WebResourceManager. Only
 * after all of that does it broadcast ACTION_UPDATED, which WebResourceUpdateReceiver turns into a
 * page reload.
 */
package com.xiaomi.ecom.cache;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.Gson;
import com.xiaomi.ecom.EcomApplication;
import com.xiaomi.ecom.util.DeviceInfoUtil;
import com.xiaomi.ecom.util.DownloadUtil;
import com.xiaomi.ecom.util.FileUtil;
import com.xiaomi.ecom.util.HashUtil;
import com.xiaomi.ecom.util.UriUtil;
import com.xiaomi.marketing.FileStorageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class WebResourceService extends IntentService {

    private static final String TAG = WebResourceService.class.getSimpleName();

    public static final String EXTRA_COMMAND = "extra_command";
    public static final int COMMAND_CHECK_AND_UPDATE = 1;

    public static final String ACTION_UPDATED = "web_res_updated";

    private static final int DOWNLOAD_RETRY_MAX_COUNT = 3;

    /**
     * Gson fills these fields by name from the JSON response. A field the server leaves out stays
     * null.
     */
    private static class VersionModel {
        String version;
        String url;
        String sha1;
    }

    public WebResourceService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without the extra gets 0, which matches no command and does nothing.
        int command = intent.getIntExtra(EXTRA_COMMAND, 0);
        switch (command) {
            case COMMAND_CHECK_AND_UPDATE: {
                // The broadcast goes out only when a new version was unpacked and saved, not on a
                // failed check or when the version is unchanged.
                boolean hasUpdate = checkAndUpdate();
                if (hasUpdate) {
                    sendBroadcast(new Intent(ACTION_UPDATED));
                }
            }
            break;
            default:
                break;
        }
    }

    private boolean checkAndUpdate() {
        boolean hasUpdated = false;

        WebResourceManager manager = WebResourceManager.getInstance(this);
        String curVersion = manager.getCurrentVersion();

        VersionModel versionData = fetchLatest();
        if (null == versionData) {
            Log.e(TAG, "无法获取缓存版本信息");
        } else {
            String newVersion = versionData.version;
            // A null version, or one equal to the stored version, means nothing to do.
            if (null != newVersion && !newVersion.equals(curVersion)) {
                File newResDir = manager.buildCacheFolder(newVersion);
                // buildCacheFolder has just created the folder, so this mainly clears files left
                // by an earlier attempt at the same version.
                if (newResDir.exists()) {
                    // 移除目录下存在的文件
                    FileUtil.deleteContents(newResDir);
                }
                File zipFile = null;
                // 最多下载3次
                for (int i = 0; i < DOWNLOAD_RETRY_MAX_COUNT; i++) {
                    // A timestamp name gives each attempt its own zip file inside the target
                    // folder.
                    zipFile = new File(newResDir, System.currentTimeMillis() + ".zip");
                    // The base prefix is fetched again on every attempt and joined with the
                    // relative url sent by the server.
                    String url = FileStorageUtils.getRandomDownloadUrlBase() + versionData.url;
                    DownloadUtil.downloadFile(url, zipFile);
                    String hash = HashUtil.encodeSHA(zipFile);
                    // This is an exact string comparison, so the server's sha1 must use the same
                    // text form that HashUtil.encodeSHA returns.
                    if (versionData.sha1.equals(hash)) {
                        break;
                    } else {
                        Log.e(TAG, "下载校验错误重试第"+i+"次");
                        zipFile.delete();
                        zipFile = null;
                    }
                }

                // zipFile is non-null only if some attempt matched the hash. After three
                // mismatches the stored version stays unchanged.
                if (null != zipFile) {
                    // 将离线包解压到指定目录
                    FileUtil.unzip(zipFile.getAbsolutePath(), newResDir.getAbsolutePath());
                    zipFile.delete();
                    // 标记新版本为当前使用版本
                    manager.setCurrentVersion(versionData.version);

                    hasUpdated = true;
                }
            }
        }

        return hasUpdated;
    }

    /**
     * 获取服务端缓存版本信息
     * 不要在UI线程中使用
     * */
    private VersionModel fetchLatest() {
        // The device id is sent only as its MD5 hash, in the imeimd5 query parameter.
        String imei = DeviceInfoUtil.getDeviceId(this);
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("imeimd5", HashUtil.encodeMD5(imei));
        
        Uri req = UriUtil.buildUri("res/version", queryMap);

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // A null request body makes Volley send a GET. The future serves as both the success and
        // the error listener, so either outcome completes it.
        JsonObjectRequest request = new JsonObjectRequest(req.toString(), null, future, future);

        RequestQueue requestQueue = ((EcomApplication) getApplication()).getQueue();
        requestQueue.add(request);
        VersionModel model = null;
        try {
            // Blocks for up to 10 seconds. That is only acceptable because onHandleIntent runs off
            // the main thread.
            JSONObject json = future.get(10, TimeUnit.SECONDS);
            model = new Gson().fromJson(json.toString(), VersionModel.class);
        } catch (Exception e) {
            // A timeout, an interrupt, a request error or a parse failure all end here. The method
            // then returns null, which checkAndUpdate logs.
            e.printStackTrace();
        }
        return model;
    }
}
