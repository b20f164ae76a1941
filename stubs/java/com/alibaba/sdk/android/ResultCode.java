/*
 * Stand-in for the trade SDK's result codes.
 */
package com.alibaba.sdk.android;

public class ResultCode {
    public static final ResultCode USER_CANCEL = new ResultCode(10005, "user cancel");
    public static final ResultCode UNPAID = new ResultCode(10010, "not paid");

    public final int code;
    public final String message;

    private ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
