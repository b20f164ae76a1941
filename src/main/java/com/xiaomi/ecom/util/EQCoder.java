/*
 * Reversibly scrambles a string of digits. The string is split in two, the halves swap places, and
 * each digit is swapped for a letter through encodeDict. decode uses the mirror table and the
 * mirror split point, so decode(encode(s)) gives back s for an ASCII digit string.
 */
package com.xiaomi.ecom.util;

import com.xiaomi.ad.ecom.MLog;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EQCoder {
    private static final String TAG = "EQCoder";

    /**
     * Each digit maps to a distinct letter, and decodeDict holds the exact inverse pairs, so the
     * two tables must be edited together.
     */
    private static final Map<String, String> encodeDict = new HashMap<String, String>() {{
        put("0", "Y");
        put("1", "G");
        put("2", "E");
        put("3", "Q");

        put("4", "R");
        put("5", "W");
        put("6", "P");
        put("7", "A");

        put("8", "T");
        put("9", "V");
    }};

    private static final Map<String, String> decodeDict = new HashMap<String, String>() {{
        put("Y", "0");
        put("G", "1");
        put("E", "2");
        put("Q", "3");

        put("R", "4");
        put("W", "5");
        put("P", "6");
        put("A", "7");

        put("T", "8");
        put("V", "9");
    }};

    private static boolean isNumericString(final String string) {
        if (string != null) {
            // Scans from the end. An empty string passes because the loop never runs.
            for (int idx = string.length(); idx-- > 0; ) {
                if (!Character.isDigit(string.charAt(idx))) {
                    MLog.d(TAG, "input string is not numeric " + string);
                    return false;
                }
            }
            return true;
        } else {
            MLog.w(TAG, "input string is null");
            return false;
        }
    }

    public static String encode(String origin) {
        if (!isNumericString(origin)) {
            // return null if input string is not numeric
            return null;
        }
        // Null and non-numeric input have already returned null, so only an empty string returns
        // here unchanged.
        if (StringUtils.isEmpty(origin)) {
            return origin;
        }
        StringBuilder sb = new StringBuilder();

        int len = origin.length();
        // For odd lengths the first half is the shorter one. For 12345, left is 12 and right is
        // 345, and the output is the letters for 345 followed by those for 12.
        int dotLen = len / 2;
        String left = origin.substring(0, dotLen);
        String right = origin.substring(dotLen, len);
        for (int i = 0; i < right.length(); i++) {
            sb.append(encodeDict.get(String.valueOf(right.charAt(i))));
        }
        for (int j = 0; j < left.length(); j++) {
            sb.append(encodeDict.get(String.valueOf(left.charAt(j))));
        }
        String msg = sb.toString();
        MLog.d(TAG, "origin:" + origin + "encoded:" + msg);
        return msg;
    }

    public static String decode(String origin) {
        if (origin == null || origin.length() == 0) {
            return origin;
        } else {
            StringBuilder sb = new StringBuilder();

            int len = origin.length();
            // Rounds the split up, the mirror of encode. In a five-letter code, the first three
            // letters came from encode's right half and the last two from its left, so writing
            // right then left restores 12345.
            int dotLen = len / 2 + len % 2;
            String left = origin.substring(0, dotLen);
            String right = origin.substring(dotLen, len);

            for (int i = 0; i < right.length(); i++) {
                sb.append(decodeDict.get(String.valueOf(right.charAt(i))));
            }
            for (int j = 0; j < left.length(); j++) {
                sb.append(decodeDict.get(String.valueOf(left.charAt(j))));
            }
            String msg = sb.toString();
            MLog.d(TAG, "encoded:" + origin + "decoded:" + msg);
            return msg;
        }
    }
}
