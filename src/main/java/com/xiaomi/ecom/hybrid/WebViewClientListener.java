/*
 * Page-load and request callbacks that EcomWebViewClient passes on to the base hybrid screens.
 * Null from shouldInterceptRequest means the request is not intercepted.
 */
package com.xiaomi.ecom.hybrid;

import android.graphics.Bitmap;

import miui.ext.hybrid.HybridResourceResponse;
import miui.ext.hybrid.HybridView;

public interface WebViewClientListener {

    void onPageStarted(HybridView view, String url, Bitmap favicon);

    void onPageFinished(HybridView view, String url);

    boolean shouldOverrideUrlLoading(HybridView view, String url);

    HybridResourceResponse shouldInterceptRequest(HybridView view, String url);
}
