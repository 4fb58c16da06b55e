/*
 * Caches the screen width and height in public static fields; they stay 0 until initScreenUtils
 * runs and are not updated afterwards, for example on rotation.
 */
package com.bravitor.account.util;

import android.content.Context;

public class ScreenUtils {

    public static int screenWidth;
    public static int screenHeight;

    public static void initScreenUtils(Context context) {
        screenWidth = GlobalUtils.getScreenWidth(context);
        screenHeight = GlobalUtils.getScreenHight(context);
    }
}
