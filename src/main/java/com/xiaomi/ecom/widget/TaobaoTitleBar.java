/*
 * Replaces an ActionBar's contents with a custom title bar that has a title and back and close
 * buttons. The constructor shows only the custom view, inflates the layout and caches the title
 * TextView. It also registers this object as the click listener of both buttons. onClick finds the
 * hosting Activity through the clicked view's context; back calls onBackPressed and close calls
 * finish.
 */
package com.xiaomi.ecom.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.ecom.R;

public class TaobaoTitleBar implements View.OnClickListener{

    private final TextView title;

    public TaobaoTitleBar(ActionBar actionBar) {
        // The mask clears SHOW_TITLE and SHOW_HOME while setting SHOW_CUSTOM, so only the custom
        // view remains visible.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setCustomView(R.layout.com_taobao_nb_sdk_web_view_title_bar);

        final View customView = actionBar.getCustomView();
        title = customView.findViewById(R.id.com_taobao_nb_sdk_web_view_title_bar_title);
        customView.findViewById(R.id.com_taobao_nb_sdk_web_view_title_bar_back_button).setOnClickListener(this);
        customView.findViewById(R.id.com_taobao_nb_sdk_web_view_title_bar_close_button).setOnClickListener(this);
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    @Override
    public void onClick(View v) {
        // The action bar inflates the custom view with its themed context, which wraps the
        // activity, so the activity is found by unwrapping.
        Context context = v.getContext();
        // Each context in the chain that is not an Activity is cast to ContextWrapper and
        // unwrapped until an Activity is reached.
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        Activity activity = (Activity) context;
        // Clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.com_taobao_nb_sdk_web_view_title_bar_back_button:
                activity.onBackPressed();
                break;
            case R.id.com_taobao_nb_sdk_web_view_title_bar_close_button:
                activity.finish();
                break;
        }
    }
}
