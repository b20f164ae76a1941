/*
 * Stand-in for the phone's hybrid web layer (miui.ext.hybrid): an activity whose content view
 * comes from getContentView() and whose registered hybrid views end with it.
 */
package miui.ext.hybrid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class HybridActivity extends Activity {
    private final List<HybridView> mHybridViews = new ArrayList<>();

    protected abstract View getContentView();

    protected abstract int getConfigResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
    }

    protected void registerHybridView(HybridView view) {
        mHybridViews.add(view);
    }

    @Override
    protected void onDestroy() {
        for (HybridView view : mHybridViews) {
            view.destroy();
        }
        super.onDestroy();
    }
}
