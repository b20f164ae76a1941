/* Stand-in for the Taobao trade SDK: the result of a trade. */
package com.alibaba.nb.android.trade.model;

public class AliTradeResult {
    public AliPayResult payResult;
}
