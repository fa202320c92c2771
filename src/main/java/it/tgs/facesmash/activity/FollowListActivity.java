/*
 * Shows the logged-in user's followers and followings as two tabs of one list, both fetched by a
 * single remote call. onCreate picks the starting tab from the launch intent, then
 * loadAllFollowersAndFollowings stores both arrays and setAdapter binds the array for that tab.
 * Switching tabs only rebinds from the stored arrays, and pull to refresh repeats the whole fetch.
 * The nested adapter sends follow and unfollow requests for a row and, on success, replaces the
 * followings array with UserManager's list and then updates or removes the row.
 */
package it.tgs.facesmash.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.Follower;
import it.tgs.facesmash.layout.view.EmptyView;
import it.tgs.facesmash.layout.view.PlsWaitDialog;
import it.tgs.facesmash.layout.view.TabView;
import it.tgs.facesmash.layout.widget.recyclerview.OnRecyclerViewItemClick;
import it.tgs.facesmash.layout.widget.recyclerview.RecyclerListView;
import it.tgs.facesmash.service.FollowUserService;
import it.tgs.facesmash.service.GetAllFollowForUser;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.service.RemoteService;
import it.tgs.library.util.Log;

public class FollowListActivity extends BaseActivity implements TabView.OnTabListener, OnRecyclerViewItemClick<Follower>, SwipeRefreshLayout.OnRefreshListener {

    private RecyclerListView recyclerView;
    private TabView tabView;
    /**
     * Both arrays come from the same response and are kept until the next fetch; they are null
     * before the first response and after a no-data reply.
     */
    private Follower[] followers;
    private Follower[] followings;

    /**
     * Tracks which list is bound to the recycler view; setAdapter rewrites it on every bind, and
     * onItemClick reads it to choose the id field.
     */
    private int selectedTab = FollowListAdapter.FOLLOWERS;
    private SwipeRefreshLayout swipeLayout;

    /**
     * Opens on the left tab, which setAdapter maps to the followers list.
     */
    public static Intent newIntentForFollower(Context context) {
        return new Intent(context, FollowListActivity.class).putExtra(EXTRA_TAB, TabView.Tab.TAB_LEFT);
    }

    /**
     * Opens on the right tab; setAdapter sends every tab other than TAB_LEFT to the followings
     * list.
     */
    public static Intent newIntentForFollowing(Context context) {
        return new Intent(context, FollowListActivity.class).putExtra(EXTRA_TAB, TabView.Tab.TAB_RIGHT);
    }

    private static final String EXTRA_TAB = "EXTRA_TAB";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_follow_list);

        setDisplayHomeAsUpEnabled(true);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.purple, R.color.purple_25, R.color.purple_05);

        recyclerView = (RecyclerListView) findViewById(R.id.recycler_view);
        EmptyView emptyView = (EmptyView) findViewById(R.id.empty_view);
        setupRecyclerView(recyclerView, emptyView);

        tabView = (TabView) findViewById(R.id.tab_view);
        tabView.setTabListener(this);

        // With no extra the tab view is left untouched and setAdapter later receives null, which
        // falls into the followings branch.
        TabView.Tab tab = (TabView.Tab) getIntent().getSerializableExtra(EXTRA_TAB);
        if (tab != null) {
            tabView.setSelectedTab(tab);
        }
        loadAllFollowersAndFollowings(tab);
    }

    @Override
    public void onTabSelected(TabView.Tab tab) {
        // Rebinds from the arrays already held; no request is made.
        setAdapter(tab);
    }

    @Override
    public void onItemClick(View view, Follower data) {
        // The other user's id sits in a different field per list: getUserId on the followers list,
        // getFollowUserId on the followings list. selectedTab is only ever set to FOLLOWERS or
        // FOLLOWINGS, so -1 is not passed on once a list is bound.
        long userId = -1;
        if (selectedTab == FollowListAdapter.FOLLOWERS) {
            userId = data.getUserId();
        } else if (selectedTab == FollowListAdapter.FOLLOWINGS) {
            userId = data.getFollowUserId();
        }
        startUserTimelineActivity(userId, data.getUsername(), data.getImageUrl());
    }

    @Override
    public void onRefresh() {
        // The spinner is hidden before the request starts, because the request shows a wait dialog
        // of its own.
        dismissSwipeRefresh();
        // Takes the tab from the tab view's current selection, not from selectedTab.
        loadAllFollowersAndFollowings(tabView.getSelectedTab());
    }

    private void startUserTimelineActivity(long userId, String username, String userImageUrl) {
        startActivity(UserTimelineActivity.newIntent(FollowListActivity.this, userId, username, userImageUrl));
    }

    private void loadAllFollowersAndFollowings(final TabView.Tab tab) {
        final Long userId = UserManager.getInstance(this).getUserId();
        new GetAllFollowForUser(this, userId)
                .setPlsWaitDialog(new PlsWaitDialog(this))
                .setListener(new RemoteService.Listener<GetAllFollowForUser.FollowResponse>() {
                    @Override
                    public void onSuccess(String controller, String serviceName, RemoteService.Response<GetAllFollowForUser.FollowResponse> response) {
                        Log.d("it.tgs.facesmash.activity.FollowListActivity", "onSuccess: " + response);
                        followers = response.data.followers;
                        followings = response.data.following;
                        setAdapter(tab);
                    }

                    @Override
                    public void onFail(String controller, String serviceName, RemoteService.Response<GetAllFollowForUser.FollowResponse> response) {
                        Log.d("it.tgs.facesmash.activity.FollowListActivity", "onSuccess: " + response);
                        // A no-data code counts as two empty lists, not as an error: both arrays
                        // are cleared and the current tab is bound with nothing.
                        if (GetAllFollowForUser.NO_DATA_FOUND_CODE == response.code) {
                            followers = null;
                            followings = null;
                            setAdapter(tab);
                        } else {
                            // Any other failure code keeps the previous arrays and adapter and
                            // only shows the generic error dialog.
                            DialogUtils.showGenericError(getThisActivity());
                        }
                    }

                    @Override
                    public void onError(String controller, String serviceName, Throwable cause) {
                        Log.d("it.tgs.facesmash.activity.FollowListActivity", "onError: " + cause);
                        // Exceptions take the same path as other failures, so the list keeps
                        // whatever it showed before.
                        DialogUtils.showGenericError(getThisActivity());
                    }
                })
                .start();
    }

    /**
     * Builds a new adapter on each call and sets selectedTab in step with it, so later clicks read
     * the id field that matches the bound list.
     */
    private void setAdapter(final TabView.Tab tab) {
        FollowListAdapter adapter;
        if (tab == TabView.Tab.TAB_LEFT) {
            selectedTab = FollowListAdapter.FOLLOWERS;
            adapter = new FollowListAdapter(this, FollowListAdapter.FOLLOWERS, followers);
        } else {
            selectedTab = FollowListAdapter.FOLLOWINGS;
            adapter = new FollowListAdapter(this, FollowListAdapter.FOLLOWINGS, followings);
        }
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void setupRecyclerView(RecyclerListView recyclerView, EmptyView emptyView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setEmptyView(emptyView);
    }

    /**
     * Only resets the spinner when it is running; called from onRefresh.
     */
    void dismissSwipeRefresh() {
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Inner, not static, so its callbacks can replace the activity's followings array and reach
     * the activity for error dialogs.
     */
    public class FollowListAdapter extends it.tgs.facesmash.layout.adapter.FollowListAdapter {
        public FollowListAdapter(Context context, int state, Follower... items) {
            super(context, state, items);
        }

        @Override
        public void followUser(final View v, final boolean status) {
            // Relies on the clicked view carrying the row's Follower in its default tag and its
            // row position under R.id.tag_item_position.
            final Follower follower = (Follower) v.getTag();

            Long userId = UserManager.getInstance(context).getUserId();

            // Same id choice as onItemClick, except every state other than FOLLOWERS is treated as
            // the followings list.
            long otherId;
            if (state == FollowListAdapter.FOLLOWERS) {
                otherId = follower.getUserId();
            } else {
                otherId = follower.getFollowUserId();
            }
            // status goes to the service unchanged, along with the other user's name, image and
            // locale.
            new FollowUserService(context, userId, otherId, status)
                    .setUsername(follower.getUsername())
                    .setImageUrl(follower.getImageUrl())
                    .setLocaleCode(follower.getPreferredLocaleCode())
                    .setPlsWaitDialog(new PlsWaitDialog(context))
                    .setListener(new RemoteService.Listener<Void>() {
                        @Override
                        public void onSuccess(String controller, String serviceName, RemoteService.Response<Void> response) {
                            Log.d("followUser.FollowListAdapter", "onSuccess: " + response);

                            int position = (Integer) v.getTag(R.id.tag_item_position);

                            // Only the followings array is replaced, so the next bind of the
                            // followings tab reads UserManager's list; the followers array keeps
                            // its old contents.
                            followings = UserManager.getInstance(context).getFollowings();

                            // On the followings list any successful toggle removes the row; on the
                            // followers list the row is only redrawn at its stored position.
                            if (state == FollowListAdapter.FOLLOWINGS) {
                                remove(follower);
                            } else {
                                notifyItemChanged(position);
                            }
                        }

                        @Override
                        public void onFail(String controller, String serviceName, RemoteService.Response<Void> response) {
                            Log.d("followUser.FollowListAdapter", "onFail: " + response);
                            DialogUtils.showGenericError(FollowListActivity.this.thisActivity());
                        }

                        @Override
                        public void onError(String controller, String serviceName, Throwable cause) {
                            Log.d("followUser.FollowListAdapter", "onError: " + cause);
                            DialogUtils.showGenericError(FollowListActivity.this.thisActivity());
                        }
                    })
                    .start();
        }
    }
}
