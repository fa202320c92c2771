/*
 * Tokens are random UUIDs kept in shared preferences under sender and scope, while the real
 * InstanceID fetches them from Google's servers.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * STAND-IN for the push service's instance ids: a token is made on this device for each sender
 * and scope, kept until it is deleted.
 */
public class InstanceID {

    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public synchronized String getToken(String authorizedEntity, String scope, android.os.Bundle extras) throws IOException {
        if (authorizedEntity == null || scope == null) throw new IOException("INVALID_PARAMETERS");
        String key = authorizedEntity + "|" + scope;
        String token = preferences.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(key, token).commit();
        }
        return token;
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        preferences.edit().remove(authorizedEntity + "|" + scope).commit();
    }
}
