/*
 * Fragment version of the hybrid base screen. It sets up the HybridView in onViewCreated, attaches
 * the Ecom clients with itself as listener, and adds the JavaScript analytics bridge. While
 * started, it reloads the page on ACTION_UPDATED, registering the receiver on the host activity.
 * Unlike the activity, it leaves progress and title callbacks empty and turns DOM storage off. It
 * exposes canGoBack and goBack so the host can route the back key.
 */
package com.xiaomi.ecom.hybrid;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;

import com.xiaomi.ecom.R;
import com.xiaomi.ecom.cache.WebResourceService;

import miui.ext.hybrid.HybridFragment;
import miui.ext.hybrid.HybridResourceResponse;
import miui.ext.hybrid.HybridSettings;
import miui.ext.hybrid.HybridView;

public class BaseHybridFragment extends HybridFragment implements WebViewClientListener, ChromeClientListener {

    private static final String TAG = BaseHybridFragment.class.getSimpleName();

    protected HybridView mHybridView;
    private WebResourceUpdateReceiver mReceiver;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHybridView = view.findViewById(R.id.view_hybrid);
        initSetting(mHybridView.getSettings());
        super.registerHybridView(mHybridView);

        mHybridView.setHybridChromeClient(new EcomWebChromeClient(this));
        mHybridView.setHybridViewClient(new EcomWebViewClient(this));
        HybridUtil.addAnalytics(mHybridView);

        // The receiver is only created here. Registration happens in onStart and unregistration in
        // onStop, both through getActivity(), so it reloads only while the fragment is started.
        mReceiver = new WebResourceUpdateReceiver(getHybridView());
    }

    public HybridView getHybridView() {
        return mHybridView;
    }

    public String getTitle() {
        // mHybridView is assigned in onViewCreated, so this must not be called before that.
        return mHybridView.getTitle();
    }

    public boolean canGoBack() {
        // Safe to call before the view exists, in which case it returns false.
        return null != mHybridView && mHybridView.canGoBack();
    }

    public void goBack() {
        if (null != mHybridView && mHybridView.canGoBack()) {
            mHybridView.goBack();
        }
    }

    private void initSetting(HybridSettings settings) {
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccessFromFileURLs(true);
        // DOM storage is off here, while BaseHybridActivity turns it on. No app cache or database
        // settings are made.
        settings.setDomStorageEnabled(false);

        settings.setGeolocationEnabled(true);

        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().registerReceiver(mReceiver, new IntentFilter(WebResourceService.ACTION_UPDATED));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    protected View getContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_base_hybrid, null);
    }

    @Override
    protected int getConfigResId() {
        return R.xml.miui_hybrid_config;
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
    }

    @Override
    public void onReceivedTitle(HybridView v, String title) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(HybridView view, String url) {
        return false;
    }

    @Override
    public HybridResourceResponse shouldInterceptRequest(HybridView view, String url) {
        // A null result lets EcomWebViewClient fall back to its parent class's interception.
        return getInterceptor() == null ? null : getInterceptor().intercept(url);
    }

    @Override
    public void onPageStarted(HybridView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(HybridView view, String url) {
    }

    /**
     * Returns null by default. Subclasses override it to serve local resources.
     */
    public ResourceInterceptor getInterceptor() {
        return null;
    }

}
