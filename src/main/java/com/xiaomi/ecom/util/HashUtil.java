/*
 * Computes SHA or MD5 digests of strings or file contents and returns them as lowercase hex text,
 * or raw bytes for encodeSHABytes. The string methods hash the text's platform-default-charset
 * bytes in one update. The file methods share encodeFile, which streams the file in chunks. Every
 * hex result goes through byteArrayToString, which turns each byte into two characters via
 * byteToHexString. Null or empty text, an unknown algorithm, or a missing or unreadable file
 * yields null instead of an exception.
 */
package com.xiaomi.ecom.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    /**
     * Lowercase hex symbols indexed by a nibble value from 0 to 15.
     */
    private static final String[] hexDigits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

    /**
     * "SHA" is the standard alias for SHA-1, so the result is 40 hex characters; null or empty
     * text returns null without hashing.
     */
    public static final String encodeSHA(String plainText) {
        String cipherText = null;
        if (!TextUtils.isEmpty(plainText)) {
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("SHA");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return cipherText;
            }

            md.update(plainText.getBytes());
            byte[] digest = md.digest();
            cipherText = byteArrayToString(digest);
        }
        return cipherText;
    }

    /**
     * Same hashing as encodeSHA but returns the 20 raw digest bytes, or null for null or empty
     * text.
     */
    public static final byte[] encodeSHABytes(String plainText) {
        byte[] digest = null;
        if (!TextUtils.isEmpty(plainText)) {
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("SHA");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return digest;
            }

            md.update(plainText.getBytes());
            digest = md.digest();
        }
        return digest;
    }

    public static final String encodeSHA(File file) {
        return encodeFile(file, "SHA");
    }

    public static final String encodeMD5(String plainText) {
        String cipherText = null;
        if (!TextUtils.isEmpty(plainText)) {
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }

            md.update(plainText.getBytes());
            byte[] digest = md.digest();
            cipherText = byteArrayToString(digest);
        }
        return cipherText;
    }

    public static final String encodeMD5(File file) {
        return encodeFile(file, "MD5");
    }

    /**
     * Returns null when the file cannot be opened, the algorithm is unknown or a read fails; the
     * digest is only taken once the whole stream has been read without an exception.
     */
    private static final String encodeFile(File file, String algorithm) {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        // A fixed 1024-byte buffer keeps memory use constant whatever the file size.
        byte[] buffer = new byte[1024];
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(algorithm);
            int numRead = 0;
            while ((numRead = is.read(buffer)) > 0) {
                md.update(buffer, 0, numRead);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // The finally block closes the stream on every path after it was opened, including
                // the early null returns; a failing close is only printed and still lets the
                // digest be returned.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        byte[] digest = md.digest();
        return byteArrayToString(digest);
    }

    private static String byteArrayToString(byte[] b) {
        StringBuffer resultSb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            resultSb.append(byteToHexString(b[i]));
        }
        return resultSb.toString();
    }

    /**
     * Example: byte -1 becomes 255, so d1=15 and d2=15 give "ff"; byte 10 gives d1=0, d2=10, so
     * "0a".
     */
    private static String byteToHexString(byte b) {
        int n = b;
        // Adding 256 maps signed bytes -128..-1 onto 128..255, which keeps both table indexes
        // within 0..15.
        if (n < 0)
            n += 256;
        int d1 = n / 16;
        int d2 = n % 16;
        return hexDigits[d1] + hexDigits[d2];
    }
}
