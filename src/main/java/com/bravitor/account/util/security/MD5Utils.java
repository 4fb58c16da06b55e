/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as hex through SignUtils; any
 * exception, including the one raised for null text, comes out as IllegalStateException.
 */
package com.bravitor.account.util.security;

import com.bravitor.account.net.SignUtils;

import java.security.MessageDigest;

public class MD5Utils {

    /**
     * 32位小写MD5
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return SignUtils.bytesToHexString(digest.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
