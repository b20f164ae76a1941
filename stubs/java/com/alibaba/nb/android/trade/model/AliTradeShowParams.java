/* Stand-in for the Taobao trade SDK: how show() opens a page. */
package com.alibaba.nb.android.trade.model;

public class AliTradeShowParams {
    private final AliOpenType mOpenType;

    public AliTradeShowParams(AliOpenType openType, boolean backToHome) {
        mOpenType = openType;
    }

    public AliOpenType getOpenType() {
        return mOpenType;
    }
}
