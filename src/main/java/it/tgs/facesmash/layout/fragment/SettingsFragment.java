/*
 * Shows the preference screen defined in R.xml.preferences; the keys below must match the
 * android:key values in that file, or PreferencesManager reads values the screen never writes.
 */
package it.tgs.facesmash.layout.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import it.tgs.facesmash.R;

/**
 * The app's settings; PreferencesManager reads them by these keys.
 */
public class SettingsFragment extends PreferenceFragment {

    public static final String KEY_PREF_RESET_WIZARD = "pref_reset_wizard";
    public static final String KEY_PREF_REDUCE_NOISES = "pref_reduce_noises";
    public static final String KEY_PREF_AUTOREFRESH_MASKS = "pref_autorefresh_masks";
    public static final String KEY_PREF_VIDEO_QUALITY = "pref_video_quality";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
