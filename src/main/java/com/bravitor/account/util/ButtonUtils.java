/*
 * Filters repeated clicks using one shared record of the last accepted click's time and button id.
 * A click counts as a repeat only on the same id within diff milliseconds, and a rejected repeat
 * does not move the timer.
 */
package com.bravitor.account.util;

public class ButtonUtils {
    private static long lastClickTime = 0;
    private static long DIFF = 5000;
    private static int lastButtonId = -1;

    /**
     * 判断同一按钮两次点击的间隔，如果小于diff，则认为是多次无效点击
     */
    public static boolean isFastDoubleClick(int buttonId, long diff) {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // Example with diff 5000 on button 3: an accepted click at t=1000, a click at 4000 is
        // rejected (gap 3000), and a click at 7000 is accepted (gap 6000, measured from 1000).
        if (lastButtonId == buttonId && lastClickTime > 0 && timeD < diff) {
            return true;
        }
        lastClickTime = time;
        lastButtonId = buttonId;
        return false;
    }

    public static boolean isFastDoubleClick() {
        return isFastDoubleClick(-1, DIFF);
    }

    public static boolean isFastDoubleClick(int buttonId) {
        return isFastDoubleClick(buttonId, DIFF);
    }

}
