/*
 * At process start, initialises the SDK manager and starts the web resource service with its
 * check-and-update command. After that, getQueue hands every caller one Volley request queue,
 * created lazily on the first call.
 */
package com.xiaomi.ecom;

import android.app.Application;
import android.content.Intent;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.xiaomi.SDKManager;
import com.xiaomi.ecom.cache.WebResourceService;

public class EcomApplication extends Application {
    private RequestQueue mQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        SDKManager.getInstance(this).init();
        startService(new Intent(this, WebResourceService.class)
                .putExtra(WebResourceService.EXTRA_COMMAND, WebResourceService.COMMAND_CHECK_AND_UPDATE));
    }

    public synchronized RequestQueue getQueue() {
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(this);
        }
        return mQueue;
    }
}
