/*
 * Holds one tracking record as a tree of small value objects: the action with its time, the
 * product URL, the user identifiers, the advertiser and the media channel. The constructor fills
 * every part except the advertiser from its own arguments or from Constants, so a subclass only
 * chooses which Advertiser to pass. The nested classes just store strings and expose no accessors
 * in the code here.
 */
package com.xiaomi.ecom.model;

import com.xiaomi.ecom.util.Constants;

public class LogEvent {
    private Action action;
    private Product product;
    private User user;
    private Advertiser advertiser;
    private Media media;

    public LogEvent(String actionType, String productUrl, String imeimd5, String mid,
                    Advertiser advertiser) {
        // The action time is the wall-clock time at construction, written as epoch milliseconds in
        // decimal text, not a time passed in by the caller.
        this.action = new Action(actionType, String.valueOf(System.currentTimeMillis()));
        this.product = new Product(productUrl);
        // Media reads Constants.CID each time an event is built, so changing that field affects
        // only events built afterwards.
        this.media = new Media(Constants.CID, Constants.SUBCID);
        this.user = new User(imeimd5, mid);
        this.advertiser = advertiser;
    }

    public static class Action {
        public static final String CLICK = "click";
        public static final String PAY = "pay";
        private String actionType;
        private String actionTime;

        public Action(String actionType, String actionTime) {
            this.actionType = actionType;
            this.actionTime = actionTime;
        }
    }

    public static class Product {
        private String productUrl;

        public Product(String productUrl) {
            this.productUrl = productUrl;
        }
    }

    public static class User {
        private String imeimd5;
        private String mid;

        public User(String imeimd5, String mid) {
            this.imeimd5 = imeimd5;
            this.mid = mid;
        }
    }

    public static class Advertiser {
        public static final String TAOBAO = "taobao";
        public static final String JD = "jingdong";
        public static final String XIAOMI = "xiaomi";
        private String advertiserName;
        /**
         * Set only by the two-argument constructor; it stays null for an advertiser built from a
         * name alone.
         */
        private String alimamaTaokePid;

        public Advertiser(String advertiserName) {
            this.advertiserName = advertiserName;
        }

        public Advertiser(String advertiserName, String alimamaTaokePid) {
            this(advertiserName);
            this.alimamaTaokePid = alimamaTaokePid;
        }
    }

    public static class Media {
        private String cid;
        private String subcid;

        public Media(String cid, String subcid) {
            this.cid = cid;
            this.subcid = subcid;
        }
    }

    /**
     * Filled only by TaobaoLogEvent, which stores comma-joined order lists here.
     */
    public static class Conversion {
        private String paidOrders;
        private String unPaidOrders;

        public Conversion(String paidOrders, String unPaidOrders) {
            this.paidOrders = paidOrders;
            this.unPaidOrders = unPaidOrders;
        }
    }
}
