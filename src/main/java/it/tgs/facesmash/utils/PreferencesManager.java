/*
 * Reads and writes app settings in the default shared preferences through one lazily created
 * instance. Settings-screen keys come from SettingsFragment, and each getter supplies its own
 * default when a key is absent. The rating flag and the messaging token use keys private to this
 * class.
 */
package it.tgs.facesmash.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.tgs.facesmash.layout.fragment.SettingsFragment;

public class PreferencesManager {
    private static final String RATE_APP = "rate_app";
    private static final String GCM_TOKEN = "instance_id";

    private static PreferencesManager instance;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public static PreferencesManager getInstance(Context context) {
        if (instance == null) instance = new PreferencesManager(context);
        return  instance;
    }

    /**
     * One editor is kept for the life of the instance. The setters commit it synchronously, and
     * those that return a boolean pass on whether the write succeeded.
     */
    private PreferencesManager(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = this.preferences.edit();
    }

    public boolean setWizardEnabled(boolean isEnabled) {
        editor.putBoolean(SettingsFragment.KEY_PREF_RESET_WIZARD, isEnabled);
        return editor.commit();
    }

    /**
     * Defaults to true, so the wizard stays enabled until false is stored.
     */
    public boolean isWizardEnabled() {
        return preferences.getBoolean(SettingsFragment.KEY_PREF_RESET_WIZARD, true);
    }

    public boolean isBackgroundNoisesReduced() {
        return preferences.getBoolean(SettingsFragment.KEY_PREF_REDUCE_NOISES, true);
    }

    public boolean isAutoRefreshMasks() {
        return preferences.getBoolean(SettingsFragment.KEY_PREF_AUTOREFRESH_MASKS, true);
    }

    public boolean isAutoplay() {
        return false;
    }

    public boolean isVideoHDEnabled() {
        return preferences.getBoolean(SettingsFragment.KEY_PREF_VIDEO_QUALITY, false);
    }

    public void setRateApp() {
        editor.putBoolean(RATE_APP, true);
        editor.commit();
    }

    public boolean isRatedApp() {
        return preferences.getBoolean(RATE_APP, false);
    }

    /**
     * Stores the token under the same key that getGCMToken reads and removeGCMToken deletes.
     */
    public boolean setInstanceId(String instanceId) {
        editor.putString(GCM_TOKEN, instanceId);
        return editor.commit();
    }

    public boolean removeGCMToken() {
        editor.remove(GCM_TOKEN);
        return editor.commit();
    }

    public String getGCMToken() {
        return preferences.getString(GCM_TOKEN, null);
    }
}
