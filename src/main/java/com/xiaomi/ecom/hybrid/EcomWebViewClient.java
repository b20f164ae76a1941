/*
 * A HybridViewClient that passes page events to a WebViewClientListener, normally one of the base
 * hybrid screens. For page start and finish, the parent class runs first and then the listener.
 * For requests and URL loading, the listener is asked first and the parent class only gets its
 * turn when the listener declines. The error and login callbacks just call the parent class.
 */
package com.xiaomi.ecom.hybrid;

import android.graphics.Bitmap;
import android.net.http.SslError;

import miui.ext.hybrid.HybridResourceResponse;
import miui.ext.hybrid.HybridView;
import miui.ext.hybrid.HybridViewClient;
import miui.ext.hybrid.SslErrorHandler;

public class EcomWebViewClient extends HybridViewClient {
    private WebViewClientListener mListener;

    public EcomWebViewClient(WebViewClientListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onPageStarted(HybridView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mListener.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(HybridView view, String url) {
        super.onPageFinished(view, url);
        mListener.onPageFinished(view, url);
    }

    @Override
    public HybridResourceResponse shouldInterceptRequest(HybridView view, String url) {
        // Example: when getInterceptor returns null, the listener returns null and the parent
        // class's interception is used instead.
        HybridResourceResponse childRet = mListener.shouldInterceptRequest(view, url);
        // 孩子未拦截时,继续指定父类拦截方案
        if (childRet == null) {
            childRet = super.shouldInterceptRequest(view, url);
        }
        return childRet;
    }

    @Override
    public boolean shouldOverrideUrlLoading(HybridView view, String url) {
        // The || short-circuits, so the parent class is not asked once the listener returns true.
        return mListener.shouldOverrideUrlLoading(view, url) || super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedSslError(HybridView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedError(HybridView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedLoginRequest(HybridView view, String realm, String account, String args) {
        super.onReceivedLoginRequest(view, realm, account, args);
    }
}
