package com.appsflyer;

import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for the AppsFlyer install tracker, an ad service that is not rebuilt here: it sends
 * nothing.
 */
public class AppsFlyerLib {

    public static void sendTracking(Context context) {
        Log.d("AppsFlyerLib", "sendTracking: nothing is sent");
    }
}
