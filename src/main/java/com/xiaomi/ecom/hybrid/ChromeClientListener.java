/*
 * Page-chrome callbacks. Both base hybrid screens implement this and pass themselves to
 * EcomWebChromeClient.
 */
package com.xiaomi.ecom.hybrid;

import miui.ext.hybrid.HybridView;

public interface ChromeClientListener {
    boolean onJsAlert(HybridView v, String url, String message);

    boolean onJsConfirm(HybridView v, String url, String message);

    void onProgressChanged(HybridView v, int progress);

    void onReceivedTitle(HybridView v, String title);
}
