package com.appnext.appnextsdk;

import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for the Appnext install tracker, an ad service that is not rebuilt here: it sends
 * nothing.
 */
public class AppnextTrack {

    public static void track(Context context) {
        Log.d("AppnextTrack", "track: nothing is sent");
    }
}
