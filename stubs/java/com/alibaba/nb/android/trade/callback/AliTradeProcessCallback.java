/* Stand-in for the Taobao trade SDK: the trade result callback. */
package com.alibaba.nb.android.trade.callback;

import com.alibaba.nb.android.trade.model.AliTradeResult;

public interface AliTradeProcessCallback {
    void onTradeSuccess(AliTradeResult result);

    void onFailure(int code, String message);
}
