/*
 * Holds one regex check for phone strings; null yields false rather than throwing.
 */
package com.bravitor.account.util;

public class RegularUtils {

    /**
     * 大陆手机号：1开头的11位数字
     */
    public static boolean isMobile(String mobile) {
        return mobile != null && mobile.matches("^1\\d{10}$");
    }
}
