/*
 * Stand-in for the phone's hybrid web layer (miui.ext.hybrid): a fragment whose view comes
 * from getContentView() and whose registered hybrid views end with it.
 */
package miui.ext.hybrid;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class HybridFragment extends Fragment {
    private final List<HybridView> mHybridViews = new ArrayList<>();

    protected abstract View getContentView();

    protected abstract int getConfigResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getContentView();
    }

    protected void registerHybridView(HybridView view) {
        mHybridViews.add(view);
    }

    @Override
    public void onDestroyView() {
        for (HybridView view : mHybridViews) {
            view.destroy();
        }
        mHybridViews.clear();
        super.onDestroyView();
    }
}
