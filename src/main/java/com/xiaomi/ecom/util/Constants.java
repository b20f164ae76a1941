/*
 * Holds shared channel ids and the set of known ids that MainActivity matches URI suffixes
 * against. CID is the only non-final value and defaults to CID_MIUIECOM.
 */
package com.xiaomi.ecom.util;

import com.xiaomi.ecom.api.Api;

import java.util.HashSet;
import java.util.Set;

public class Constants {
    public static final String CID_MIUIECOM = "1000";
    public static final String CID_MIUIBBS = "1001";
    public static final String CID_MIUIWEATHER = "1002";
    public static final String CID_MIUIVIDEO = "1003";
    public static final String CID_YIDIAN = "1004";
    public static final String CID_MIUIBROWSER = "1005";
    public static final String CID_MILIFE = "1006";
    public static final String SUBCID = "0000";
    public static final String ALIMAMA_ACCOUNTID = "32549094";
    /**
     * LogEvent reads this for every event. MainActivity's main URL copies it once, at class load,
     * so later changes do not reach that URL.
     */
    public static String CID = CID_MIUIECOM;
    public static final Set<String> sCidSet = new HashSet<String>() {{
        add(CID_MIUIECOM);
        add(CID_MIUIBBS);
        add(CID_MIUIWEATHER);
        add(CID_MIUIVIDEO);
        add(CID_YIDIAN);
        add(CID_MIUIBROWSER);
        add(CID_MILIFE);
    }};

    public static Set<String> sInterceptAuthoritySet = new HashSet<String>() {{
        add(Api.AUTHORITY);
    }};
}
