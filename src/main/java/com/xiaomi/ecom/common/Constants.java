/*
 * Shared string constants: short map keys for source package, destination, URL, event time and
 * version, plus a launch event id.
 */
package com.xiaomi.ecom.common;

public class Constants {

    public static final String KEY_SRC_PACKAGE_NAME = "src";

    public static final String KEY_DEST = "dest";

    public static final String KEY_URL = "url";

    public static final String KEY_EVENT_TIME = "t";

    public static final String KEY_VERSION = "version";

    public static final String EVENT_ID_LAUNCH = "ecom_launch";
}
