/* Stand-in for the Taobao trade SDK: a page given by its URL. */
package com.alibaba.nb.android.trade.uibridge;

public class AliTradePage {
    private final String mUrl;

    public AliTradePage(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
