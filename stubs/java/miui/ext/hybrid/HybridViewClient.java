/*
 * Stand-in for the phone's hybrid web layer (miui.ext.hybrid): the page and request events of
 * a HybridView's WebView. By default nothing is overridden or intercepted.
 */
package miui.ext.hybrid;

import android.graphics.Bitmap;
import android.net.http.SslError;

public class HybridViewClient {

    public void onPageStarted(HybridView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(HybridView view, String url) {
    }

    public HybridResourceResponse shouldInterceptRequest(HybridView view, String url) {
        return null;
    }

    public boolean shouldOverrideUrlLoading(HybridView view, String url) {
        return false;
    }

    public void onReceivedSslError(HybridView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    public void onReceivedError(HybridView view, int errorCode, String description, String failingUrl) {
    }

    public void onReceivedLoginRequest(HybridView view, String realm, String account, String args) {
    }
}
