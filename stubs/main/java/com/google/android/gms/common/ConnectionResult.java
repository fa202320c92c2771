package com.google.android.gms.common;

/**
 * STAND-IN for Google Play services' connection result codes.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
