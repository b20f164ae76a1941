package com.xiaomi.ecom;

import com.xiaomi.ecom.util.Constants;

/**
 * Holds the current channel. Constants.CID follows it, as LogEvent and the Taobao isv_code read
 * the channel from there.
 */
public class ChannelManager {
    private static final ChannelManager INSTANCE = new ChannelManager();

    private Channel mChannel = new Channel(Constants.CID_MIUIECOM);

    public static ChannelManager get() {
        return INSTANCE;
    }

    /**
     * A null cid returns to the default channel.
     */
    public synchronized void setCid(String cid) {
        mChannel = new Channel(cid == null ? Constants.CID_MIUIECOM : cid);
        Constants.CID = mChannel.getCid();
    }

    public synchronized Channel getChannel() {
        return mChannel;
    }

    public static class Channel {
        private final String mCid;

        Channel(String cid) {
            mCid = cid;
        }

        public String getCid() {
            return mCid;
        }

        /**
         * The channel's ad zone under the app's Alimama account, e.g. mm_32549094_1000_0000.
         */
        public String getAlimamaPid() {
            return "mm_" + Constants.ALIMAMA_ACCOUNTID + "_" + mCid + "_" + Constants.SUBCID;
        }

        public String getTracker() {
            return "ecom_" + mCid + "_" + Constants.SUBCID;
        }
    }
}
