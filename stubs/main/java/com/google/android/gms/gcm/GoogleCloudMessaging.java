package com.google.android.gms.gcm;

/**
 * STAND-IN for Google Cloud Messaging: the scope of its tokens.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
