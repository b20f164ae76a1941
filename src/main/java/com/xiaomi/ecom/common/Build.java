/*
 * Works out the device family, build channel and MIUI version once, when the class loads, by
 * comparing the platform's DEVICE, MODEL and VERSION.INCREMENTAL values and some system properties
 * with fixed strings. Each flag is a static boolean set in declaration order, so combined flags
 * read their parts only after those parts are set. The nested VERSION and VERSION_CODES classes
 * extend the platform classes and add the MIUI version code and its thresholds. A static block
 * runs last and derives IS_MIUI from them.
 */
package com.xiaomi.ecom.common;

import android.os.SystemProperties;
import android.text.TextUtils;

public class Build extends android.os.Build {


    /**
     * The pattern must match the whole string: "7.5.12" and "7.5.12-internal" match, but "7.5"
     * does not.
     */
    private static final String REGULAR_EXPRESSION_FOR_DEVELOPMENT = "\\d+\\.\\d+\\.\\d+(-internal)?";

    public static final boolean IS_MIONE = "mione".equals(Build.DEVICE) || "mione_plus".equals(Build.DEVICE);

    public static final boolean IS_MI1S = "MI 1S".equals(Build.MODEL) || "MI 1SC".equals(Build.MODEL);

    public static final boolean IS_MITWO = "aries".equals(Build.DEVICE) || "taurus".equals(Build.DEVICE) || "taurus_td".equals(Build.DEVICE);

    public static final boolean IS_MI2A = "MI 2A".equals(Build.MODEL) || "MI 2A TD".equals(Build.MODEL);

    /**
     * A cancro device counts here only when its model starts with "MI 3"; IS_MIFOUR splits the
     * same device by "MI 4".
     */
    public static final boolean IS_MITHREE = "pisces".equals(Build.DEVICE) || ("cancro".equals(Build.DEVICE) && Build.MODEL.startsWith("MI 3"));

    public static final boolean IS_MITHREE_CDMA = IS_MITHREE && "MI 3C".equals(Build.MODEL);

    /**
     * Relies on IS_MITHREE already being set, which holds because it is declared above.
     */
    public static final boolean IS_MITHREE_TDSCDMA = IS_MITHREE && "TD".equals(SystemProperties.get("persist.radio.modem"));

    public static final boolean IS_MIFOUR = "cancro".equals(Build.DEVICE) && Build.MODEL.startsWith("MI 4");

    public static final boolean IS_MIFOUR_CDMA = IS_MIFOUR && "CDMA".equals(SystemProperties.get("persist.radio.modem"));

    public static final boolean IS_MIFOUR_LTE_CM = IS_MIFOUR && "LTE-CMCC".equals(SystemProperties.get("persist.radio.modem"));

    public static final boolean IS_MIFOUR_LTE_CU = IS_MIFOUR && "LTE-CU".equals(SystemProperties.get("persist.radio.modem"));

    public static final boolean IS_MIFOUR_LTE_CT = IS_MIFOUR && "LTE-CT".equals(SystemProperties.get("persist.radio.modem"));

    public static final boolean IS_HONGMI_TWO_A = "armani".equals(Build.DEVICE);

    public static final boolean IS_HONGMI_TWO_S = "HM2014011".equals(Build.DEVICE) || "HM2014012".equals(Build.DEVICE);

    public static final boolean IS_HONGMI_TWOS_LTE_MTK = "HM2014501".equals(Build.DEVICE);

    /**
     * Declared after IS_HONGMI_TWO_A and IS_HONGMI_TWO_S so that their values are already
     * computed; placed above them, it would read both as false.
     */
    public static final boolean IS_HONGMI_TWO = "HM2013022".equals(Build.DEVICE) || "HM2013023".equals(Build.DEVICE) || IS_HONGMI_TWO_A || IS_HONGMI_TWO_S;

    public static final boolean IS_HONGMI_TWOX_CU = "HM2014811".equals(Build.DEVICE);

    public static final boolean IS_HONGMI_TWOX_CT = "HM2014812".equals(Build.DEVICE) || "HM2014821".equals(Build.DEVICE);

    public static final boolean IS_HONGMI_TWOX_CM = "HM2014813".equals(Build.DEVICE) || "HM2014112".equals(Build.DEVICE);

    public static final boolean IS_HONGMI_TWOX_IN = "HM2014818".equals(Build.DEVICE);

    public static final boolean IS_HONGMI_TWOX_SA = "HM2014817".equals(Build.DEVICE);

    public static final boolean IS_HONGMI_TWOX_BR = "HM2014819".equals(Build.DEVICE);

    /**
     * True when any one of the six regional variants above matched.
     */
    public static final boolean IS_HONGMI_TWOX = IS_HONGMI_TWOX_CU || IS_HONGMI_TWOX_CT || IS_HONGMI_TWOX_CM || IS_HONGMI_TWOX_IN || IS_HONGMI_TWOX_SA || IS_HONGMI_TWOX_BR;

    /**
     * The prefix test matches any device name beginning with "ido", not one exact name.
     */
    public static final boolean IS_HONGMI_THREE = "lcsh92_wet_jb9".equals(Build.DEVICE) || "lcsh92_wet_tdd".equals(Build.DEVICE) || Build.DEVICE.startsWith("ido");

    public static final boolean IS_HONGMI_THREE_LTE = "dior".equals(Build.DEVICE);

    /**
     * A missing property yields the empty default, so the flag is false then.
     */
    public static final boolean IS_ALPHA_BUILD = SystemProperties.get("ro.product.mod_device", "").endsWith("_alpha");

    /**
     * A null or empty INCREMENTAL short-circuits to false before matches runs.
     */
    public static final boolean IS_DEVELOPMENT_VERSION = !TextUtils.isEmpty(Build.VERSION.INCREMENTAL) && Build.VERSION.INCREMENTAL.matches(REGULAR_EXPRESSION_FOR_DEVELOPMENT);

    /**
     * Not final because the static block assigns it; it reads false until that block runs.
     */
    public static boolean IS_MIUI = false;

    public static class VERSION_CODES extends android.os.Build.VERSION_CODES {

        public static final int MIUI_6 = 4;

        public static final int MIUI_7 = 5;

    }

    public static class VERSION extends android.os.Build.VERSION {

        /**
         * Falls back to 0 when the property is absent, which is below MIUI_6.
         */
        public static final int MIUI_INT = SystemProperties.getInt("ro.miui.ui.version.code", 0);

    }

    static {
        // Example: a version code of 5 passes the MIUI_6 threshold of 4, so IS_MIUI is true; a
        // code of 3, or the default 0, leaves it false.
        IS_MIUI = VERSION.MIUI_INT >= VERSION_CODES.MIUI_6;
    }

}
