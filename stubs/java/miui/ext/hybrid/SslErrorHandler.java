/*
 * Stand-in for the phone's hybrid web layer (miui.ext.hybrid): the WebView's SSL error handler.
 */
package miui.ext.hybrid;

public class SslErrorHandler {
    private final android.webkit.SslErrorHandler mHandler;

    SslErrorHandler(android.webkit.SslErrorHandler handler) {
        mHandler = handler;
    }

    public void proceed() {
        mHandler.proceed();
    }

    public void cancel() {
        mHandler.cancel();
    }
}
