/*
 * Hosts the home screen: a ViewPager of one fragment per Tab value, kept in step with a
 * MaterialTabHost and with the action bar items shown for the selected page. Tab icons are kept in
 * the drawables array so the activities tab's LayerDrawable can carry a BadgeDrawable count,
 * updated from notifications on the UI thread. A data binder receiver reaches the cached fragments
 * through the pager adapter to reload or refresh them when gallery, user or follow data changes.
 * onCreate also starts a first-launch wizard or update slides, by comparing stored and current
 * version codes, before building the pager.
 */
package it.tgs.facesmash.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;
import it.tgs.facesmash.AbstractDataBinderReceiver;
import it.tgs.facesmash.FaceSmashApp;
import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.Mask;
import it.tgs.facesmash.bean.Tab;
import it.tgs.facesmash.facades.BusinessFacade;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.gcm.Notification;
import it.tgs.facesmash.layout.fragment.ActivitiesFragment;
import it.tgs.facesmash.layout.fragment.HomeFragment;
import it.tgs.facesmash.layout.fragment.InfoFragment;
import it.tgs.facesmash.layout.fragment.ProfileFragment;
import it.tgs.facesmash.layout.widget.BadgeDrawable;
import it.tgs.facesmash.layout.widget.fab.FloatingActionButton;
import it.tgs.facesmash.layout.widget.fab.OnAttachListViewListener;
import it.tgs.facesmash.layout.widget.fab.OnAttachRecyclerViewListener;
import it.tgs.facesmash.layout.widget.fab.ScrollDirectionListener;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.facesmash.utils.FileUtils;
import it.tgs.facesmash.utils.IntentUtils;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.lang.MailReportExceptionHandler;
import it.tgs.library.util.AssetsManager;
import it.tgs.library.util.Log;

import java.io.File;
import java.util.Random;

public class HomeActivity extends BaseActivity implements MaterialTabListener, InfoFragment.Listener, OnAttachListViewListener,
        OnAttachRecyclerViewListener {

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity in the task: activities above it
     * are finished and it gets the intent through onNewIntent instead of being created again.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    private MaterialTabHost tabHost;
    private ViewPager viewPager;
    private HomePagerAdapter pagerAdapter;

    /**
     * One icon per Tab, indexed by tab position; the activities entry must be a LayerDrawable for
     * the badge code to work.
     */
    private Drawable[] drawables;

    /**
     * Set in onCreateOptionsMenu; the per-page visibility code runs only once both this and
     * profileItem are non-null.
     */
    private MenuItem searchItem;
    /**
     * Points to either the edit-profile or the login item, chosen in onPrepareOptionsMenu from the
     * login state.
     */
    private MenuItem profileItem;
    private FloatingActionButton fab;

    /**
     * Each callback reaches fragments through pagerAdapter.getItem, which builds and caches a
     * fragment if none exists yet, so it returns null only for a negative index.
     */
    AbstractDataBinderReceiver dataBinderReceiver = new AbstractDataBinderReceiver() {

        @Override
        public void onGalleryChanged() {
            Log.d("HomeActivity", "onGalleryChanged");
            if (pagerAdapter != null) {
                ProfileFragment profileFragment = (ProfileFragment) pagerAdapter.getItem(Tab.PROFILE_INDEX);
                if (profileFragment != null) {
                    profileFragment.loadGalleryVideos();
                }
            }
        }

        @Override
        public void onUserChanged() {
            Log.d("HomeActivity", "onUserChanged");
            // Load user timelineData
            if (pagerAdapter != null) {
                // The menu depends on login state, so it is rebuilt through onPrepareOptionsMenu
                // before the tabs reload.
                invalidateOptionsMenu();
                if (pagerAdapter.getItem(Tab.WORLD_INDEX) != null) {
                    HomeFragment homeFragment = (HomeFragment) pagerAdapter.getItem(Tab.WORLD_INDEX);
                    homeFragment.loadVideosFromSelectedTab(false);
                }
                if (pagerAdapter.getItem(Tab.PROFILE_INDEX) != null) {
                    ProfileFragment profileFragment = (ProfileFragment) pagerAdapter.getItem(Tab.PROFILE_INDEX);
                    profileFragment.invalidateUserHeader();
                    profileFragment.loadTimelineFromServer(false);
                }
                if (pagerAdapter.getItem(Tab.ACTIVITIES_INDEX) != null) {
                    ActivitiesFragment activitiesFragment = (ActivitiesFragment) pagerAdapter.getItem(Tab.ACTIVITIES_INDEX);
                    activitiesFragment.loadActivities(false);
                }

            }
        }

        @Override
        public void onFollowedUser() {
            Log.d("HomeActivity", "onFollowedUser");
            if (pagerAdapter != null) {
                if (pagerAdapter.getItem(Tab.WORLD_INDEX) != null) {
                    HomeFragment homeFragment = (HomeFragment) pagerAdapter.getItem(Tab.WORLD_INDEX);
                    homeFragment.notifyDataSetChanged();
                }

                if (pagerAdapter.getItem(Tab.PROFILE_INDEX) != null) {
                    ProfileFragment profileFragment = (ProfileFragment) pagerAdapter.getItem(Tab.PROFILE_INDEX);
                    profileFragment.invalidateUserHeader();
                    profileFragment.notifyTimelineData();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Both branches store the current version code, so on the next start neither the wizard
        // nor the slides show again. startActivity does not stop onCreate, so the pager is still
        // built below.
        if (UserManager.getInstance(this).isFirstLaunch()) {
            showWizard();
            FaceSmashApp.updateVersionCode(this);
        } else if (FaceSmashApp.getVersionCode() > UserManager.getInstance(this).getVersionCode()) {
            Log.d("HomeActivity.showUpdateSlides", "AGGIORNAMENTO SLIDES");
            showUpdateSlides();
            FaceSmashApp.updateVersionCode(this);

        }

        fab = (FloatingActionButton) findViewById(R.id.fab);

        // Sized before setupViewPager, which fills one slot per tab.
        drawables = new Drawable[Tab.values().length];
        tabHost = (MaterialTabHost) this.findViewById(R.id.menu_tab_host);
        viewPager = (ViewPager) this.findViewById(R.id.view_pager);
        setupViewPager(viewPager, tabHost);
        // An activity launched from a notification applies its badge at once, after the pager and
        // icons exist.
        boolean fromNotification = isFromNotification(getIntent());
        if (fromNotification) {
            updateBadgeActivities(getNotification(getIntent()));
        }
    }

    public void onFabClick(View view) {
        startActivity(SmashActivity.newIntent(this));
    }

    @Override
    public void onListViewAttached(AbsListView listView, ScrollDirectionListener scrollListener, AbsListView.OnScrollListener onScrollListener) {
        fab.attachToListView(listView, scrollListener, onScrollListener);
    }

    @Override
    public void onRecyclerViewAttached(RecyclerView recyclerListView) {
        fab.attachToRecyclerView(recyclerListView);
    }

    // METODI NOTIFICATION
    @Override
    protected void onBadgeReceived(Notification notification) {
        super.onBadgeReceived(notification);
        updateBadgeActivities(notification);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so fragment refresh callbacks reach this activity.
        dataBinderReceiver.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dataBinderReceiver.unregister(this);
    }

    @Override
    public void onLoginViewClick(View v) {
        invalidateOptionsMenu();
    }

    @Override
    public void onTabSelected(MaterialTab tab) {
        // Tab clicks drive the pager; onPageSelected drives the tab host the other way, so both
        // stay in step.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabReselected(MaterialTab tab) {
    }

    @Override
    public void onTabUnselected(MaterialTab tab) {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only one of login and edit-profile is ever shown. For example, a logged-out user gets
        // the login item as profileItem, with edit-profile hidden.
        if (UserManager.getInstance(this).isUserLoggedIn()) {
            profileItem = menu.findItem(R.id.action_edit_profile);
            menu.findItem(R.id.action_edit_profile).setVisible(true);
            menu.findItem(R.id.action_login).setVisible(false);
        } else {
            profileItem = menu.findItem(R.id.action_login);
            menu.findItem(R.id.action_login).setVisible(true);
            menu.findItem(R.id.action_edit_profile).setVisible(false);
        }
        // Same page-to-item mapping as onPageSelected. On the world page only search shows, on the
        // profile page only the login or profile item shows, and the other pages show neither.
        if (searchItem != null && profileItem != null) {

            if (viewPager.getCurrentItem() == Tab.WORLD_INDEX) {
                setVisibleMenuItem(searchItem, true);
                setVisibleMenuItem(profileItem, false);
            } else if (viewPager.getCurrentItem() == Tab.PROFILE_INDEX) {
                setVisibleMenuItem(profileItem, true);
                setVisibleMenuItem(searchItem, false);
            } else if (viewPager.getCurrentItem() == Tab.ACTIVITIES_INDEX) {
                setVisibleMenuItem(searchItem, false);
                setVisibleMenuItem(profileItem, false);
            } else if (viewPager.getCurrentItem() == Tab.SETTINGS_INDEX) {
                setVisibleMenuItem(searchItem, false);
                setVisibleMenuItem(profileItem, false);
            }
        }
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        searchItem = menu.findItem(R.id.action_search);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_search:
                // Search needs a logged-in user; otherwise a login-required dialog is shown
                // instead.
                if (UserManager.getInstance(this).isUserLoggedIn()) {
                    startSearchUserActivity();
                } else {
                    DialogUtils.showRequiredLoginDialog(this);
                }
                break;
            case R.id.action_login:
                startActivity(LoginActivity.newIntent(this));
                break;
            case R.id.action_edit_profile:
                startActivity(EditProfileActivity.newIntent(this));
                break;
            case R.id.action_contact_us:
                startActivity(IntentUtils.getEmailIntent());
                break;
            case R.id.action_youtube:
                startActivity(IntentUtils.getYoutubeIntent(getString(R.string.youtube_id)));
                break;
        }

        // The superclass is still called for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    public void updateBadgeActivities(Notification notification) {
        // Only notifications whose act is B change the badge; any other act, or a null
        // notification, is ignored.
        if (drawables != null && notification != null && notification.getAct() == Notification.Act.B) {
            updateBadgeDrawable(Tab.ACTIVITIES_INDEX >= 0 ? drawables[Tab.ACTIVITIES_INDEX] : null, notification.getBadge());
        }
    }

    public void updateBadgeActivities(int badge) {
        if (drawables != null) {
            updateBadgeDrawable(Tab.ACTIVITIES_INDEX >= 0 ? drawables[Tab.ACTIVITIES_INDEX] : null, badge);
        }
    }

    /**
     * UI work is posted with runOnUiThread because badges can arrive from notification callbacks.
     * That call runs at once when already on the main thread. A non-null icon that is not a
     * LayerDrawable throws, since the badge layer can only live in one.
     */
    private void updateBadgeDrawable(final Drawable drawable, final int badge) {
        if (drawable != null && tabHost != null) {
            if (drawable instanceof LayerDrawable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Showing a badge also switches the pager to the activities page, but only
                        // once the adapter has pages.
                        if (viewPager != null && pagerAdapter != null && pagerAdapter.getCount() > 0)
                            viewPager.setCurrentItem(Tab.ACTIVITIES_INDEX);
                        setBadgeCount(thisActivity(), (LayerDrawable) drawable, badge, tabHost);
                    }
                });

            } else {
                throw new ClassCastException("il drawable non \u00e8 un Layer drawable: " + drawable);
            }
        }
    }

    private void startSearchUserActivity() {
        startActivity(SearchUserActivity.newIntent(this));
    }

    private void setupViewPager(ViewPager viewPager, MaterialTabHost tabHost) {

        // Adapter pages come from the Tab values in order, so a page position and a Tab index are
        // the same number.
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A page change brings back the fab if scrolling had hidden it.
                if (!fab.isVisible()) {
                    fab.show(true);
                }

                tabHost.setSelectedNavigationItem(position);
                if (searchItem != null && profileItem != null) {
                    if (position == Tab.WORLD_INDEX) {
                        setVisibleMenuItem(searchItem, true);
                        setVisibleMenuItem(profileItem, false);
                    } else if (position == Tab.PROFILE_INDEX) {
                        setVisibleMenuItem(profileItem, true);
                        setVisibleMenuItem(searchItem, false);
                    } else if (position == Tab.ACTIVITIES_INDEX) {
                        setVisibleMenuItem(searchItem, false);
                        setVisibleMenuItem(profileItem, false);
                    } else if (position == Tab.SETTINGS_INDEX) {
                        setVisibleMenuItem(searchItem, false);
                        setVisibleMenuItem(profileItem, false);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Each tab gets its icon, and the activities icon is reset to a zero badge before the tab
        // is added.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            drawables[i] = getIcon(i);
            if (i == Tab.ACTIVITIES_INDEX) {
                setBadgeCount(this, (LayerDrawable) drawables[i], 0);
            }

            tabHost.addTab(tabHost.newTab().setIcon(drawables[i]).setTabListener(this));
        }

        // The limit equals the page count, so every fragment stays alive offscreen. Badge updates
        // and data refreshes therefore reach fragments that are not visible.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        // The pager opens on the SETTINGS_INDEX page. Its onPageSelected listener is already
        // attached, so the tab host and menu follow.
        viewPager.setCurrentItem(Tab.SETTINGS_INDEX);
    }

    private void setVisibleMenuItem(MenuItem menuItem, boolean visibility) {
        // Visibility is only set when it changes, to avoid needless menu updates.
        if (menuItem.isVisible() != visibility) {
            menuItem.setVisible(visibility);
        }
    }

    private class HomePagerAdapter extends FragmentPagerAdapter {
        /**
         * Holds one fragment per tab so getItem returns the same instance each time. The activity
         * calls getItem directly to reach live fragments, not just the FragmentManager.
         */
        Fragment[] cache;

        private HomePagerAdapter(FragmentManager fm) {
            super(fm);
            cache = new Fragment[Tab.values().length];
        }

        @Override
        public Fragment getItem(int i) {
            Fragment result = null;
            if (i >= 0) {
                result = cache[i];
                if (result == null) {
                    // The fragment is built by reflection from the Tab's fragmentClass; that class
                    // needs an accessible no-argument constructor, or the checked exception is
                    // rethrown as a RuntimeException.
                    Class fragmentClass = Tab.values()[i].fragmentClass;
                    try {
                        result = (Fragment) fragmentClass.newInstance();
                        cache[i] = result;
                    } catch (InstantiationException e) {
                        throw new RuntimeException(e);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            return result;
        }

        @Override
        public int getCount() {
            return Tab.values().length;
        }
    }

    private Drawable getIcon(int position) {
        Tab tab = Tab.values()[position];
        int res = tab.resId;
        Drawable d = null;

        // From Lollipop on, the theme-aware getDrawable overload is used, with a null theme; older
        // releases use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d = getResources().getDrawable(res, null);
        } else {
            d = getResources().getDrawable(res);
        }

        if (position == Tab.ACTIVITIES_INDEX) {
            setBadgeCount(this, (LayerDrawable) d, 5);
        }

        // The icon is also stored here, so drawables is filled even when getIcon is called outside
        // the setup loop.
        drawables[position] = d;

        return d;
    }

    /**
     * Puts the count into the icon's ic_badge layer, reusing an existing BadgeDrawable or making a
     * new one. mutate gives this icon its own state, so the change does not spread to other
     * drawables from the same resource.
     */
    public static void setBadgeCount(Context context, LayerDrawable icon, int count) {

        BadgeDrawable badge;

        // Reuse drawable if possible
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }

        badge.setCount(count);
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }

    /**
     * Unlike the three-argument form, this skips all work when the count is unchanged. When the
     * count changes, it tells the tab host to redraw so the new badge shows on the tab.
     */
    public static void setBadgeCount(Context context, LayerDrawable icon, int count, MaterialTabHost tabHost) {

        BadgeDrawable badge;

        // Reuse drawable if possible
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }
        if (badge.getCount() != count) {
            badge.setCount(count);
            icon.mutate();
            icon.setDrawableByLayerId(R.id.ic_badge, badge);
            tabHost.notifyDataSetChanged();
        }
    }


    private void showWizard() {
        // nextInt(2) returns 0 or 1, so the wizard mask id is 444 or 445.
        int id = 444 + (new Random().nextInt(2));
        Log.d("showWizard", "randomId " + id);
        Mask mask = BusinessFacade.getMask(this, id);
        Log.d("showWizard", "mask: " + mask);
        if (mask != null) {
            File maskFolder = ContentFacade.getModelFolder(this, mask.getId());
            // The mask's model folder is filled from base_masks/<id> in the assets path only when
            // it does not exist yet, so an existing folder is never overwritten.
            if (!maskFolder.exists()) {
                // Copy the bundled base mask into the model folder
                File baseMasksRoot = new File(AssetsManager.getAbsolutePath(), "base_masks");
                File source = new File(baseMasksRoot, String.valueOf(id));
                FileUtils.copy(source, maskFolder);
            }
            startActivity(VideoRecorderActivity.newIntent(this, mask.getId()));
        } else {
            // When the database has no such mask, no wizard is shown; a warning report is sent
            // instead and startup goes on.
            MailReportExceptionHandler.sendWarning(this, "Startup Wizard", "La maschera " + id + " non e' presente nel DB");
        }
    }

    private void showUpdateSlides() {
        // The three update drawables are passed in order as the slides of the tutorial screen.
        startActivity(TutorialActivity.newIntent(this, R.drawable.update_1, R.drawable.update_2, R.drawable.update_3));
    }
}
