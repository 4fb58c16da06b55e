/*
 * Tells whether the active network is connected and names its type for reports; both methods share
 * the same active-network lookup.
 */
package com.bravitor.account.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity manager is handled the same way as having no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * 上报用的网络类型：WIFI、MOBILE 等，无网络时为 NONE
     */
    public static String getReportNetworkValue(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // An active network that is not yet connected also reports NONE, which keeps this in line
        // with isConnected.
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getTypeName();
    }
}
