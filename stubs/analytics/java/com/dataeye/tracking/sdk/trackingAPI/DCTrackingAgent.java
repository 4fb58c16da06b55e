// Stand-in for the DataEye tracking analytics SDK (not served by any registry): it only logs the
// calls the account SDK makes.
package com.dataeye.tracking.sdk.trackingAPI;

import android.app.Activity;
import android.util.Log;

public class DCTrackingAgent {

    public static final String TAG = "DCTrackingAgent";

    public static void pause(Activity activity) {
        Log.i(TAG, "pause " + activity.getClass().getName());
    }

    public static void resume(Activity activity) {
        Log.i(TAG, "resume " + activity.getClass().getName());
    }
}
