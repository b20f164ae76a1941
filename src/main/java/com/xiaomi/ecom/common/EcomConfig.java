/*
 * Global mutable switches for staging and debug mode, both false by default.
 */
package com.xiaomi.ecom.common;

public class EcomConfig {

    public static boolean USE_STAGING = false;

    public static boolean DEBUG = false;
}
