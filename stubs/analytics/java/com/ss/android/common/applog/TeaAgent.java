// Stand-in for the TeaAgent app-log analytics SDK (not served by any registry): it only logs the
// calls the account SDK makes.
package com.ss.android.common.applog;

import android.app.Activity;
import android.util.Log;

public class TeaAgent {

    public static final String TAG = "TeaAgent";

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause " + activity.getClass().getName());
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume " + activity.getClass().getName());
    }
}
