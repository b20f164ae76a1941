/*
 * Holds the intent extra key under which a URL is passed.
 */
package com.xiaomi.ecom.constant;

public class IntentExtra {
    public static final String URL = "extra_url";
}
