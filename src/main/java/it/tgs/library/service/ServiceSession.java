package it.tgs.library.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import it.tgs.facesmash.FaceSmashApp;
import it.tgs.facesmash.utils.PreferencesManager;

/**
 * The process-wide session with the server: host, headers, the session token with its lifetime
 * and the credentials that fetch a new one. The credentials are kept in private preferences, so
 * they survive a restart; the token lives in memory only.
 */
public class ServiceSession {

    private static final String PREFERENCES = "it.tgs.library.service_session";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";

    private static ServiceSession currentSession;

    private final SharedPreferences preferences;
    private final Context context;

    private String token;
    private long tokenTime;
    private int lifeTime;
    private boolean valid;

    public static synchronized ServiceSession getCurrentSession(Context context) {
        if (currentSession == null) currentSession = new ServiceSession(context.getApplicationContext());
        return currentSession;
    }

    private ServiceSession(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * @return host[:port] of the server, without scheme
     */
    public String getHost() {
        return FaceSmashApp.serviceHost();
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public int getVersionCode() {
        return FaceSmashApp.getVersionCode();
    }

    public synchronized String getToken() {
        return token;
    }

    /**
     * A new token is valid from now on, for the lifetime set next.
     */
    public synchronized void setToken(String token) {
        this.token = token;
        this.tokenTime = System.currentTimeMillis();
        this.valid = true;
    }

    /**
     * @param lifeTime milliseconds
     */
    public synchronized void setLifeTime(int lifeTime) {
        this.lifeTime = lifeTime;
    }

    public synchronized boolean isExpired() {
        return token == null || System.currentTimeMillis() > tokenTime + lifeTime;
    }

    public synchronized boolean isValid() {
        return valid && token != null && !token.isEmpty();
    }

    /**
     * The server refused the token: the next call fetches a new one.
     */
    public synchronized void invalidate() {
        valid = false;
    }

    public String getUsername() {
        return preferences.getString(USERNAME, null);
    }

    public void setUsername(String username) {
        preferences.edit().putString(USERNAME, username).commit();
    }

    public String getPassword() {
        return preferences.getString(PASSWORD, null);
    }

    public void setPassword(String password) {
        preferences.edit().putString(PASSWORD, password).commit();
    }

    /**
     * @return the push token, which RegistrationIntentService keeps in PreferencesManager
     */
    public String getInstanceId() {
        return PreferencesManager.getInstance(context).getGCMToken();
    }

    public void setInstanceId(String instanceId) {
        PreferencesManager.getInstance(context).setInstanceId(instanceId);
    }

    /**
     * Logout: forgets the token and the credentials; the instance id stays with the device.
     */
    public synchronized void removeSession() {
        token = null;
        valid = false;
        preferences.edit().remove(USERNAME).remove(PASSWORD).commit();
    }
}
