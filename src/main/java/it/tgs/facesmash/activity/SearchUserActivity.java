/*
 * Shows a user search screen whose search action view opens already expanded. A submitted query
 * runs SearchUserService for the current user, passing MAX_RESULTS, and the returned followers
 * fill a recycler list. Clearing the query text resets the list to an empty state with a search
 * prompt, and a failed search shows a no-users message in the same empty view. Tapping a result
 * opens that user's timeline unless it is the logged-in user.
 */
package it.tgs.facesmash.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.Follower;
import it.tgs.facesmash.layout.adapter.FollowListAdapter;
import it.tgs.facesmash.layout.view.EmptyView;
import it.tgs.facesmash.layout.view.PlsWaitDialog;
import it.tgs.facesmash.layout.widget.recyclerview.OnRecyclerViewItemClick;
import it.tgs.facesmash.layout.widget.recyclerview.RecyclerListView;
import it.tgs.facesmash.service.SearchUserService;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.service.RemoteService;
import it.tgs.library.util.Log;
import it.tgs.library.util.StringUtils;

public class SearchUserActivity extends BaseActivity implements SearchView.OnQueryTextListener,
        OnRecyclerViewItemClick<Follower> {

    /**
     * Passed to SearchUserService with each query.
     */
    private static final int MAX_RESULTS = 100;

    public static Intent newIntent(Context context) {
        return new Intent(context, SearchUserActivity.class);
    }

    private RecyclerListView recyclerListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user);
        setDisplayHomeAsUpEnabled(true);

        recyclerListView = (RecyclerListView) findViewById(R.id.recycler_view);
        setupRecyclerView(recyclerListView, (EmptyView) findViewById(R.id.empty_view));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(this);
        // Expanding the action view when the menu is created opens the search field without a tap.
        MenuItemCompat.expandActionView(searchMenuItem);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchUser(query);
        // Returning true tells SearchView the submit was handled by this listener.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Only an empty query changes the list; typing text does not search until submit.
        if (StringUtils.isEmpty(newText))
            setAdapter(null, R.string.search_user);
        return true;
    }

    @Override
    public void onItemClick(View view, Follower follower) {
        Log.d("SearchUserActivity", "follower:" + follower);
        startUserTimelineActivity(follower.getUserId(), follower.getImageUrl(),
                follower.getUsername());
    }

    private void startUserTimelineActivity(long userId, String userIconUrl, String username) {
        // Tapping your own entry does nothing.
        if (UserManager.getInstance(this).getUserId() != userId)
            startActivity(UserTimelineActivity.newIntent(this, userId, username, userIconUrl));
    }

    private void setupRecyclerView(RecyclerListView recyclerView, EmptyView emptyView) {
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);

        recyclerView.setEmptyView(emptyView);
    }

    /**
     * Builds a new adapter for each result set; users may be null, as the reset and failure paths
     * pass.
     */
    private void setAdapter(@Nullable Follower[] users) {
        FollowListAdapter adapter = new FollowListAdapter(this, users);
        adapter.setOnItemClickListener(this);
        recyclerListView.setAdapter(adapter);
    }

    /**
     * Sets the empty view's text before attaching the new adapter, so the same empty view reads
     * either as a prompt or as no results.
     */
    private void setAdapter(Follower[] users, int resIdEmptyView) {
        EmptyView emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setText(resIdEmptyView);
        recyclerListView.setEmptyView(emptyView);

        setAdapter(users);
    }

    private void searchUser(String userName) {
        new SearchUserService(this, UserManager.getInstance(this).getUserId(),
                userName, MAX_RESULTS)
                .setPlsWaitDialog(new PlsWaitDialog(this))
                .setListener(new RemoteService.Listener<Follower[]>() {
                    @Override
                    public void onSuccess(String controller, String serviceName, RemoteService.Response<Follower[]> response) {
                        Log.d("SearchUserActivity.searchUser", "onSuccess: " + response);

                        setAdapter(response.data);
                    }

                    @Override
                    public void onFail(String controller, String serviceName, RemoteService.Response<Follower[]> response) {
                        Log.d("SearchUserActivity.searchUser", "onFail: " + response);

                        setAdapter(null, R.string.search_no_users_found);
                    }

                    @Override
                    public void onError(String controller, String serviceName, Throwable throwable) {
                        Log.d("SearchUserActivity.searchUser", "onError: " + throwable);

                        // An error keeps the current list and only shows the generic error dialog.
                        DialogUtils.showGenericError(thisActivity());
                    }
                })
                .start();
    }
}
