/* Stand-in for the Taobao trade SDK: the service that shows trade pages. */
package com.alibaba.nb.android.trade.uibridge;

import android.app.Activity;

import com.alibaba.nb.android.trade.callback.AliTradeProcessCallback;
import com.alibaba.nb.android.trade.model.AliTradeShowParams;

import java.util.Map;

public interface IAliTradeService {
    void show(Activity activity, AliTradePage page, AliTradeShowParams showParams, Object taokeParams,
              Map<String, String> exParams, AliTradeProcessCallback callback);
}
