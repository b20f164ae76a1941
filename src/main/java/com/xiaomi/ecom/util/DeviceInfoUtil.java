/*
 * Reads device identifiers: the telephony device id, its hash through HashUtil, and the name of
 * the first account of type com.xiaomi.
 */
package com.xiaomi.ecom.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DeviceInfoUtil {

    private static final String TAG = DeviceInfoUtil.class.getSimpleName();

    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            // Without the phone-state permission this throws SecurityException, which is logged
            // and gives a null result.
            deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException se) {
            Log.e(TAG, "Get device info fail!");
        }
        return deviceId;
    }

    public static String getHashedDeviceId(Context context) {
        String imei = getDeviceId(context);
        return HashUtil.encodeMD5(imei);
    }

    public static String getXiaomiId(Context context) {
        final AccountManager acMgr = AccountManager.get(context);
        final Account[] accounts = acMgr.getAccountsByType("com.xiaomi");
        // Returns an empty string, not null, when no such account exists.
        return accounts.length > 0 ? accounts[0].name : "";
    }
}
