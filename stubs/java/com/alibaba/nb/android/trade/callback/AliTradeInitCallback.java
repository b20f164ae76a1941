/* Stand-in for the Taobao trade SDK: the init callback. */
package com.alibaba.nb.android.trade.callback;

public interface AliTradeInitCallback {
    void onSuccess();

    void onFailure(int code, String message);
}
