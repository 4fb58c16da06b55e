// Stand-in for the DataEye tracking analytics SDK (not served by any registry): it only logs the
// events the account SDK reports.
package com.dataeye.tracking.sdk.trackingAPI;

import android.util.Log;

public class DCTrackingPoint {

    public static final String TAG = "DCTrackingPoint";

    public static void createAccount(String accountId) {
        Log.i(TAG, "createAccount " + accountId);
    }

    public static void login(String accountId) {
        Log.i(TAG, "login " + accountId);
    }

    public static void paymentSuccess(String item, String orderId, double amount, String currency, String payType) {
        Log.i(TAG, "paymentSuccess " + orderId + " " + amount + " " + currency + " " + payType + " " + item);
    }
}
