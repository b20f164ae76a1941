/*
 * Builds a LogEvent tagged with Advertiser.TAOBAO and the given pid, and can also record a trade
 * result as conversion data.
 */
package com.xiaomi.ecom.model;

import com.alibaba.nb.android.trade.model.AliPayResult;
import com.alibaba.nb.android.trade.model.AliTradeResult;

import org.apache.commons.lang3.StringUtils;

public class TaobaoLogEvent extends LogEvent {
    private Conversion conversion;
    private Object extra;
    public TaobaoLogEvent(String actionType, String productUrl, String imeimd5, String mid,
                          String alimamaTaokePid) {
        super(actionType, productUrl, imeimd5, mid, new Advertiser(Advertiser.TAOBAO, alimamaTaokePid));
    }

    public TaobaoLogEvent(String actionType, String productUrl, String imeimd5, String mid,
                          String alimamaTaokePid, AliTradeResult tradeResult) {
        this(actionType, productUrl, imeimd5, mid, alimamaTaokePid);
        // Expects tradeResult and its payResult to be non-null. Order lists are joined with
        // commas, so orders a and b become "a,b". The whole result is also kept in extra.
        AliPayResult aliPayResult = tradeResult.payResult;
        this.conversion = new Conversion(StringUtils.join(aliPayResult.paySuccessOrders, ","),
                StringUtils.join(aliPayResult.payFailedOrders, ","));
        this.extra = tradeResult;
    }

}
