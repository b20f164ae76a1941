/*
 * Builds a LogEvent whose advertiser is always a fresh Advertiser from one fixed constant; other
 * arguments pass straight through.
 */
package com.xiaomi.ecom.model;

public class XiaomiLogEvent extends LogEvent {
    public XiaomiLogEvent(String actionType, String productUrl, String imeimd5, String mid) {
        super(actionType, productUrl, imeimd5, mid, new Advertiser(Advertiser.XIAOMI));
    }
}
