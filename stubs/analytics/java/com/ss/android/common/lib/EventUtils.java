// Stand-in for the TeaAgent event analytics SDK (not served by any registry): it only logs the
// events the account SDK reports.
package com.ss.android.common.lib;

import android.util.Log;

public class EventUtils {

    public static final String TAG = "EventUtils";

    public static void setRegister(String method, boolean success) {
        Log.i(TAG, "setRegister " + method + " " + success);
    }

    public static void setPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                   String paymentChannel, String currency, boolean success, int currencyAmount) {
        Log.i(TAG, "setPurchase " + contentName + " x" + contentNumber + " " + currencyAmount + " " + currency
                + " " + paymentChannel + " " + success);
    }

    public static void setUpdateLevel(int level) {
        Log.i(TAG, "setUpdateLevel " + level);
    }
}
