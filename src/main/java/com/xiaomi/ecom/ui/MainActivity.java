/*
 * Entry activity that turns the launching URI into either a page in its hybrid view or a hand-off
 * to another screen. onCreate normalizes the URI and records the channel id, then does one of
 * three things: loads the default page, opens a shop link directly, or waits for SDK
 * initialization before opening the deeplink. Every later navigation updates the channel id again
 * before deciding whether to stay on the main page.
 */
package com.xiaomi.ecom.ui;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.xiaomi.SDKManager;
import com.xiaomi.ecom.ChannelManager;
import com.xiaomi.ecom.R;
import com.xiaomi.ecom.api.Api;
import com.xiaomi.ecom.hybrid.BaseHybridActivity;
import com.xiaomi.ecom.hybrid.EcomInterceptor;
import com.xiaomi.ecom.hybrid.ResourceInterceptor;
import com.xiaomi.ecom.util.Constants;
import com.xiaomi.ecom.util.PermissionUtil;
import com.xiaomi.ecom.util.UriUtil;
import com.xiaomi.ecom.util.Util;

import miui.ext.hybrid.HybridView;

public class MainActivity extends BaseHybridActivity {
    private static final String TAG = "MainActivity";

    /**
     * Built once, at class load, from whatever Constants.CID holds at that moment.
     */
    private static final String MAIN_URL = UriUtil.buildMainUri(Constants.CID).toString();
    private EcomInterceptor mInterceptor;
    private Uri mUri;
    private ProgressBar mProgressbar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUri = getIntent().getData();
        if (mUri != null) {
            // Any scheme other than https, custom app schemes included, is rewritten to http so
            // the hybrid view can load it.
            if (!"https".equals(mUri.getScheme())) {
                mUri = mUri.buildUpon().scheme("http").build();
            }
        }

        parseParameters(mUri);

        final String finalDeeplink = UriUtil.parseDeeplink(mUri);

        if (finalDeeplink == null) {
            loadPageByDefault();
        } else {
            // A shop link is opened at once, and this activity closes without loading anything.
            if (Util.isMiShopUrl(finalDeeplink)){
                Util.viewUrl(this, finalDeeplink);
                finish();
            }else{
                initProgressBar();
                // The progress bar stays until the SDK reports back. Success opens the deeplink
                // and closes; failure falls back to the normal page.
                SDKManager.getInstance(this).ensureInit(new SDKManager.OnInitCallback() {
                    public void onSuccess() {
                        Log.d(TAG, "init Success");
                        mProgressbar.setVisibility(View.GONE);
                        Util.viewUrl(MainActivity.this, finalDeeplink);
                        finish();
                    }

                    public void onFailure() {
                        Log.d(TAG, "init Failure");
                        mProgressbar.setVisibility(View.GONE);
                        loadPageByDefault();
                    }
                });
            }
        }

        requestPermissions();
    }


    private boolean isLoadMiShopDeeplink(Uri uri) {
        return uri != null && uri.toString().toLowerCase().contains("m.mi.com");
    }

    private void parseParameters(Uri uri) {
        String cid;
        // The cid query parameter is read only on the Api.AUTHORITY host. Any other host, or a
        // null URI, gets Constants.CID.
        if (uri != null && Api.AUTHORITY.equals(uri.getAuthority())) {
            cid = uri.getQueryParameter("cid");
        } else {
            cid = Constants.CID;
        }
        // A null cid here means the host matched but the query had no cid. Each known id is then
        // tested as a suffix of the whole URI, and when several match, the last in HashSet
        // iteration order wins.
        if (uri != null && cid == null) {
            for (String cidEntry : Constants.sCidSet) {
                if (uri.toString().endsWith(cidEntry)) {
                    cid = cidEntry;
                }
            }
        }
        ChannelManager.get().setCid(cid);
    }

    private void initProgressBar() {
        // The constructor that takes a style resource exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mProgressbar = new ProgressBar(
                    MainActivity.this, null, 0, R.style.Widget_ProgressBar);
        } else {
            mProgressbar = new ProgressBar(MainActivity.this, null, 0);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        // Laid over the existing content, centered, without replacing the hybrid view.
        addContentView(mProgressbar, lp);
    }

    private void loadPageByDefault() {
        // getInterceptor returns this field, which stays null until this method runs, so it is
        // created before the first page loads.
        mInterceptor = new EcomInterceptor(MainActivity.this);
        getHybridView().loadUrl(mUri != null ? mUri.toString() : MAIN_URL);
    }

    private void requestPermissions() {
        PermissionUtil.checkAndRequestPermission(this, Manifest.permission.READ_PHONE_STATE, 0);
    }

    @Override
    public boolean shouldOverrideUrlLoading(HybridView hybridView, String url) {
        Uri uri = Uri.parse(url);
        parseParameters(uri);

        // Only the main page stays in this view. Any other URL is opened through Util.viewUrl, and
        // true stops the view from loading it.
        if (!UriUtil.isMainPage(url)) {
            Util.viewUrl((Activity) hybridView.getContext(), url);
            return true;
        }

        return false;
    }

    @Override
    public ResourceInterceptor getInterceptor() {
        return mInterceptor;
    }
}
