/*
 * Sizes windows from the screen: the screen width and height in pixels come from the context's
 * display metrics, and an activity's window is resized to a share of that size through its layout
 * params.
 */
package com.bravitor.account.util;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

public class GlobalUtils {

    public static void setScreenOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    /**
     * 窗口宽高取屏幕宽高的比例
     */
    public static void setDisplayPartams(Activity activity, double widthShare, double heightShare) {
        // Shares are fractions of the screen, so on a 1080 by 1920 screen shares of 0.8 and 0.5
        // give an 864 by 960 window; the int cast drops any part of a pixel.
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.width = (int) (getScreenWidth(activity) * widthShare);
        params.height = (int) (getScreenHight(activity) * heightShare);
        activity.getWindow().setAttributes(params);
    }

    public static void setDisplayPartams(Activity activity, double widthShare) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.width = (int) (getScreenWidth(activity) * widthShare);
        // Only the width follows the share here, while the height wraps the window's content.
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        activity.getWindow().setAttributes(params);
    }

    public static void setDisplayPartams(Activity activity) {
        // A share of 1.0 gives a full-width window whose height wraps its content.
        setDisplayPartams(activity, 1.0);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
