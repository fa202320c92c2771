/*
 * Two-tab screen for choosing a mask: a ViewPager holds the category list and the mask-creation
 * fragment, and a MaterialTabHost shows one tab per page, titled from a parallel array. Swiping
 * the pager selects the matching tab and selecting a tab moves the pager, so both stay in step by
 * position. The action bar gets a search item built in code, which opens MaskListActivity.
 */
package it.tgs.facesmash.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import it.neokree.materialtabs.MaterialTab;
import it.neokree.materialtabs.MaterialTabHost;
import it.neokree.materialtabs.MaterialTabListener;
import it.tgs.facesmash.R;
import it.tgs.facesmash.layout.fragment.CategoryListFragment;
import it.tgs.facesmash.layout.fragment.CreateMaskFragment;

/**
 * Choosing a mask: the mask categories in one tab, the sources of a new custom mask in the other.
 */
public class SmashActivity extends BaseActivity implements MaterialTabListener {

    public static Intent newIntent(Context context) {
        return new Intent(context, SmashActivity.class);
    }

    private ViewPager viewPager;
    private MaterialTabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smash);
        setDisplayHomeAsUpEnabled(true);

        // pages and titles are matched by index, so both arrays must keep the same order and
        // length, or a tab would move the pager to the wrong page.
        final Fragment[] pages = {new CategoryListFragment(), new CreateMaskFragment()};
        final int[] titles = {R.string.categories, R.string.create_mask};
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // getItem hands back the prebuilt fragment instances by position, and getCount follows the
        // pages array, so adding a page needs no other change here.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        tabHost = (MaterialTabHost) findViewById(R.id.menu_tab_host);
        for (int title : titles) {
            // Tabs are added in titles order, so tab i selects page i through onTabSelected.
            tabHost.addTab(tabHost.newTab().setText(getString(title)).setTabListener(this));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pager to tabs: a swipe highlights the tab at the new position.
                tabHost.setSelectedNavigationItem(position);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is created in code with the action_search id that onOptionsItemSelected
        // matches, and appears as an action button when there is room.
        menu.add(Menu.NONE, R.id.action_search, Menu.NONE, R.string.search).setIcon(R.drawable.ic_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_search:
                startActivity(MaskListActivity.newIntent(this, true));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(MaterialTab tab) {
        // Tabs to pager: tapping a tab moves the pager to that position; reselect and unselect
        // need nothing.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabReselected(MaterialTab tab) {
    }

    @Override
    public void onTabUnselected(MaterialTab tab) {
    }
}
