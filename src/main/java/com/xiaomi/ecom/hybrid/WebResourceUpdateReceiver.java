/*
 * A BroadcastReceiver bound to one HybridView that reloads the view when WebResourceService
 * broadcasts ACTION_UPDATED. The reload sends the page's requests through the client's
 * interception again.
 */
package com.xiaomi.ecom.hybrid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.ecom.cache.WebResourceService;

import miui.ext.hybrid.HybridView;

public class WebResourceUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "WebResourceUpdateReceiver";

    private HybridView hybridView;

    public WebResourceUpdateReceiver(HybridView hybridView) {
        this.hybridView = hybridView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is checked here even though the base screens register this receiver only for
        // ACTION_UPDATED.
        if (intent.getAction().equals(WebResourceService.ACTION_UPDATED)) {
            hybridView.reload();
        }
    }
}
