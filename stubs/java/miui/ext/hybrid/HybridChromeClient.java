/*
 * Stand-in for the phone's hybrid web layer (miui.ext.hybrid): the chrome events of a
 * HybridView's WebView. By default dialogs are left to the WebView.
 */
package miui.ext.hybrid;

import android.webkit.JsResult;

public class HybridChromeClient {

    public boolean onJsAlert(HybridView view, String url, String message, JsResult result) {
        return false;
    }

    public boolean onJsConfirm(HybridView view, String url, String message, JsResult result) {
        return false;
    }

    public void onProgressChanged(HybridView view, int progress) {
    }

    public void onReceivedTitle(HybridView view, String title) {
    }
}
