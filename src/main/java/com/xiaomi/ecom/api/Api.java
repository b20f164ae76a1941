package com.xiaomi.ecom.api;

public class Api {
    /**
     * Host of the app's own site: main page, res/version and the offline resources.
     */
    public static final String AUTHORITY = "m.ecom.example";
}
