/*
 * Base activity that hosts a HybridView. It configures the view's settings and registers the view
 * with the hybrid framework. It installs EcomWebViewClient and EcomWebChromeClient with itself as
 * listener, so page events come back to this class. It shows loading progress, sets the page title
 * as the activity title, and moves back through the page history before leaving. While started, it
 * reloads the page when new offline resources are broadcast. Subclasses return a
 * ResourceInterceptor from getInterceptor to serve local files.
 */
package com.xiaomi.ecom.hybrid;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import com.xiaomi.ecom.R;
import com.xiaomi.ecom.cache.WebResourceService;

import miui.ext.hybrid.HybridActivity;
import miui.ext.hybrid.HybridResourceResponse;
import miui.ext.hybrid.HybridSettings;
import miui.ext.hybrid.HybridView;

public class BaseHybridActivity extends HybridActivity implements WebViewClientListener, ChromeClientListener {

    protected HybridView mHybridView;
    private ProgressBar mProgressBar;
    private WebResourceUpdateReceiver mReceiver;

    @Override
    protected View getContentView() {
        return getLayoutInflater().inflate(R.layout.activity_base_hybrid, null);
    }

    @Override
    protected int getConfigResId() {
        return R.xml.miui_hybrid_config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgressBar = findViewById(android.R.id.progress);
        mHybridView = findViewById(R.id.view_hybrid);

        // Settings are applied before the view is registered and before the clients are attached.
        initSetting(mHybridView.getSettings());

        super.registerHybridView(mHybridView);

        mHybridView.setHybridViewClient(new EcomWebViewClient(this));
        mHybridView.setHybridChromeClient(new EcomWebChromeClient(this));

        HybridUtil.addAnalytics(mHybridView);

        // The receiver is only created here. It is registered in onStart and unregistered in
        // onStop, so reloads happen only while the activity is started, and the two calls must
        // stay paired.
        mReceiver = new WebResourceUpdateReceiver(getHybridView());
    }

    private void initSetting(HybridSettings settings) {
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Lets pages loaded from file URLs read other file URLs.
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setDomStorageEnabled(true);

        // The HTML app cache lives in the app's cache directory.
        settings.setAppCachePath(getCacheDir().getAbsolutePath());
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);

        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
    }

    public HybridView getHybridView() {
        return mHybridView;
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(mReceiver, new IntentFilter(WebResourceService.ACTION_UPDATED));
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history and only closes the activity when there is nothing
        // left to go back to.
        if (mHybridView != null && mHybridView.canGoBack()) {
            mHybridView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onJsAlert(HybridView v, String url, String message) {
        return false;
    }

    @Override
    public boolean onJsConfirm(HybridView v, String url, String message) {
        return false;
    }

    @Override
    public void onProgressChanged(HybridView v, int progress) {
        // Feeds the page-load progress to the bar, which onPageStarted shows and onPageFinished
        // hides.
        mProgressBar.setProgress(progress);
    }

    @Override
    public void onReceivedTitle(HybridView v, String title) {
        setTitle(title);
    }

    @Override
    public boolean shouldOverrideUrlLoading(HybridView view, String url) {
        return false;
    }

    @Override
    public HybridResourceResponse shouldInterceptRequest(HybridView view, String url) {
        // A null result makes EcomWebViewClient fall back to its parent class's handling for this
        // request.
        return getInterceptor() == null ? null : getInterceptor().intercept(url);
    }

    @Override
    public void onPageStarted(HybridView view, String url, Bitmap favicon) {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(HybridView view, String url) {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Returns null by default, so nothing is intercepted. A subclass can return, for example, an
     * EcomInterceptor, whose constructor throws if the current cache folder is missing.
     */
    public ResourceInterceptor getInterceptor() {
        return null;
    }
}
