/*
 * Shows a web page in a hybrid view, taking the URL from the launching intent and copying title
 * changes into a TaobaoTitleBar. A link with a non-web scheme goes to another app when one can
 * handle it, and web links stay in the view.
 */
package com.xiaomi.ecom.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.ecom.constant.IntentExtra;
import com.xiaomi.ecom.hybrid.BaseHybridActivity;
import com.xiaomi.ecom.widget.TaobaoTitleBar;

import java.util.List;

import miui.ext.hybrid.HybridView;

public class CommonHybridActivity extends BaseHybridActivity {
    private TaobaoTitleBar mTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // With no URL the activity is marked finishing, but super.onCreate must still run before
        // returning. The isFinishing check below then skips loading.
        if (!intent.hasExtra(IntentExtra.URL)) {
            finish();
        }

        super.onCreate(savedInstanceState);
        // Both setTitle overrides write to mTitleBar, so it is assigned right after the base
        // setup.
        mTitleBar = new TaobaoTitleBar(getActionBar());
        if (isFinishing()) {
            return;
        }
        getHybridView().loadUrl(intent.getStringExtra(IntentExtra.URL));
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        mTitleBar.setTitle(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mTitleBar.setTitle(title);
    }

    @Override
    public boolean shouldOverrideUrlLoading(HybridView hybridView, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // A tel: link, for example, goes to an app. http, https and scheme-less URLs fall through
        // and load in the view.
        if (!TextUtils.isEmpty(scheme) && !scheme.equals("http") && !scheme.equals("https")) {
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
            List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent,
                    PackageManager.GET_RESOLVED_FILTER);
            if (resolveInfos != null && !resolveInfos.isEmpty()) {
                // Returning true keeps the view from loading the URL itself. When no activity
                // resolves, false lets the view try.
                startActivity(intent);
                return true;
            }
        }

        return false;
    }
}
