/*
 * Converts an amount in fen to a yuan string with exactly two decimals, so 1990 gives "19.90" and
 * 5 gives "0.05"; null or negative input throws.
 */
package com.bravitor.account.util;

import java.math.BigDecimal;

public class AmountUtils {

    /**
     * 分转元，保留两位小数，如 1990 转为 "19.90"
     */
    public static String changeF2Y(Long fen) {
        if (fen == null || fen < 0) {
            throw new IllegalArgumentException("amount in fen must not be negative: " + fen);
        }
        return BigDecimal.valueOf(fen).movePointLeft(2).setScale(2).toPlainString();
    }
}
