/*
 * Holds the url and a fixed type that Util.viewJdUrl serializes with Gson for the Kepler web view.
 */
package com.xiaomi.ecom.util;

@SuppressWarnings({"CanBeFinal", "FieldCanBeLocal"})
public class JdUrlData {
    public static final String TYPE = "4";
    private String type = TYPE;
    private String url;

    public JdUrlData(String url) {
        this.url = url;
    }
}
