/*
 * Lists the two tabs in order, each pairing a menu drawable with the fragment class it shows, plus
 * named index constants.
 */
package it.tgs.facesmash.bean;

import it.tgs.facesmash.R;
import it.tgs.facesmash.layout.fragment.InfoFragment;
import it.tgs.facesmash.layout.fragment.ProfileFragment;

public enum Tab {
    PROFILE(R.drawable.ic_menu_profile, ProfileFragment.class ) ,
    SETTINGS( R.drawable.ic_menu_other, InfoFragment.class);

    /**
     * These two equal the ordinals of PROFILE and SETTINGS; the two negative indexes match no
     * constant.
     */
    public static final int PROFILE_INDEX = 0;
    public static final int SETTINGS_INDEX = 1;
    public static final int WORLD_INDEX = -1;
    public static final int ACTIVITIES_INDEX = -2;

    public int resId;
    public Class fragmentClass;
    Tab(int resId, Class fragmentClass) { this.resId = resId; this.fragmentClass = fragmentClass; }

}
