/*
 * Copies the body of an HTTP URL into a file on the calling thread. A null destination, a non-200
 * status or an I/O error is logged rather than thrown.
 */
package com.xiaomi.ecom.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtil {
    private static String TAG = DownloadUtil.class.getSimpleName();
    private static final int BUFFER_SIZE = 4096;

    /**
     * 下载数据, 会阻塞
     */
    public static void downloadFile(String urlString, File dest) {
        // A null destination is only logged, and no connection is opened.
        if (dest == null) {
            Log.e(TAG, "dest不能为空");
        } else {
            HttpURLConnection httpConnection = null;
            try {
                URL url = new URL(urlString);
                httpConnection = (HttpURLConnection) url.openConnection();
                // getResponseCode sends the request and blocks until the status arrives.
                int responseCode = httpConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Both streams close when this block ends, before the connection is
                    // disconnected in finally. An I/O error during the copy can leave dest partly
                    // written.
                    try (InputStream inputStream = httpConnection.getInputStream();
                         FileOutputStream fos = new FileOutputStream(dest)) {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int count;
                        while ((count = inputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, count);
                        }
                        fos.flush();
                    }
                } else {
                    Log.e(TAG, "无法下载, HTTP CODE = " + responseCode);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "无法下载, 网络错误");
            } finally {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }
        }
    }
}
