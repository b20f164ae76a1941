/*
 * Builds a LogEvent whose advertiser is fixed to Advertiser.JD and adds nothing else.
 */
package com.xiaomi.ecom.model;

public class JdLogEvent extends LogEvent {
    public JdLogEvent(String actionType, String productUrl, String imeimd5, String mid) {
        super(actionType, productUrl, imeimd5, mid, new Advertiser(Advertiser.JD));
    }

}
