/*
 * Serves requests from the current offline resource folder instead of the network. It accepts a
 * URL only if the URL has no authority or an authority in Constants.sInterceptAuthoritySet. It
 * strips the "/static/project" prefix from the path and resolves the rest under the folder. If the
 * file exists and stays inside the folder after canonicalization, it returns the file as a
 * response. In every other case it returns null, so the request goes to the normal loader.
 */
package com.xiaomi.ecom.hybrid;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.ecom.cache.WebResourceManager;
import com.xiaomi.ecom.util.Constants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import miui.ext.hybrid.HybridResourceResponse;

public class EcomInterceptor implements ResourceInterceptor {

    private static final String TAG = "EcomInterceptor";

    private File mResFolder;

    public EcomInterceptor(Context context) {
        // The folder is fixed when the interceptor is built. After a version switch, only a newly
        // built interceptor serves the new folder.
        mResFolder = WebResourceManager.getInstance(context).getCurrentFolder();

        if (null == mResFolder || !mResFolder.exists()) {
            throw new IllegalArgumentException("cache folder is null or do not exist!");
        }
    }

    @Override
    public HybridResourceResponse intercept(String url) {
        HybridResourceResponse response = null;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String authority = uri.getAuthority();
            String path = uri.getPath();
            // A null authority covers URLs without a host part. Otherwise the host must be one of
            // the configured authorities.
            if (authority == null || Constants.sInterceptAuthoritySet.contains(authority)) {
                if (!TextUtils.isEmpty(path)) {
                    // Only the first "/static/project" is removed from the path. For example,
                    // /static/project/js/app.js in folder .../web_res_cache/12 maps to
                    // .../web_res_cache/12/js/app.js.
                    File file = new File(mResFolder, path.replace("/static/project", ""));
                    if (file.exists() && isInFolder(mResFolder, file)) {
                        try {
                            // The MIME type is guessed first from the URL's file extension.
                            String mime = URLConnection.guessContentTypeFromName(url);
                            // A BufferedInputStream supports mark/reset, which
                            // guessContentTypeFromStream needs to peek at the first bytes. The
                            // stream is handed to the response and is not closed here.
                            InputStream in = new BufferedInputStream(new FileInputStream(file));
                            if (TextUtils.isEmpty(mime)) {
                                mime = URLConnection.guessContentTypeFromStream(in);
                            }
                            // The charset is always declared as utf-8, whatever the file type.
                            response = new HybridResourceResponse(mime, "utf-8", in);
                        } catch (Exception e) {
                            // On failure the response stays null and the request falls through to
                            // the network.
                            Log.e(TAG, "error: " + url);
                        }
                    }
                }

            }
        }
        return response;
    }

    private static boolean isInFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            // The separator is appended so that folder .../12 does not match .../120/x. Canonical
            // paths resolve ".." and symlinks before the prefix check.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
