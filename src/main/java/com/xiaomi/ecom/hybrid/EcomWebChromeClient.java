/*
 * A chrome client for hybrid views that passes page alerts, confirms, progress changes and titles
 * to the ChromeClientListener given at construction.
 */
package com.xiaomi.ecom.hybrid;

import android.webkit.JsResult;

import miui.ext.hybrid.HybridChromeClient;
import miui.ext.hybrid.HybridView;

/**
 * Forwards chrome events to the listener, while still running the superclass behaviour.
 */
public class EcomWebChromeClient extends HybridChromeClient {
    private ChromeClientListener mListener;

    public EcomWebChromeClient(ChromeClientListener listener) {
        this.mListener = listener;
    }

    @Override
    public boolean onJsAlert(HybridView view, String url, String message, JsResult result) {
        // When the listener returns true, the superclass is not called.
        return mListener.onJsAlert(view, url, message) || super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(HybridView view, String url, String message, JsResult result) {
        // This works like onJsAlert: a true from the listener skips the superclass call, and
        // otherwise the superclass result is returned.
        return mListener.onJsConfirm(view, url, message) || super.onJsConfirm(view, url, message, result);
    }

    @Override
    public void onProgressChanged(HybridView view, int progress) {
        // The superclass handles the event before the listener does, and titles below follow the
        // same order.
        super.onProgressChanged(view, progress);
        mListener.onProgressChanged(view, progress);
    }

    @Override
    public void onReceivedTitle(HybridView view, String title) {
        super.onReceivedTitle(view, title);
        mListener.onReceivedTitle(view, title);
    }
}
