/*
 * Shows a video timeline with two tabs: the left tab loads the world feed and the right tab loads
 * the feed of followed users. Each feed comes from a remote service whose callbacks end in
 * setAdapter, which builds a fresh TimelineAdapter for every result. Loads start on view creation,
 * tab change, swipe refresh, a request from the adapter, or an outside call to
 * loadVideosFromSelectedTab. The right tab falls back to the left when no user is logged in, or,
 * after a dialog, when the user follows nobody. When the fragment becomes visible, it registers
 * for action bar clicks and hands its list to the activity for the floating button.
 */
package it.tgs.facesmash.layout.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import it.tgs.facesmash.R;
import it.tgs.facesmash.activity.BaseActivity;
import it.tgs.facesmash.bean.User;
import it.tgs.facesmash.layout.adapter.TimelineAdapter;
import it.tgs.facesmash.layout.view.EmptyView;
import it.tgs.facesmash.layout.view.PlsWaitDialog;
import it.tgs.facesmash.layout.view.TabView;
import it.tgs.facesmash.layout.widget.fab.OnAttachListViewListener;
import it.tgs.facesmash.model.VideoEntity;
import it.tgs.facesmash.service.GetFollowingVideoListService;
import it.tgs.facesmash.service.GetWorldVideoListService;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.service.RemoteService;
import it.tgs.library.service.exception.InternetConnectionNotAvailable;
import it.tgs.library.util.Log;

public class HomeFragment extends Fragment
        implements TabView.OnTabListener,
        SwipeRefreshLayout.OnRefreshListener,
        BaseActivity.OnActionBarClickListener,
        TimelineAdapter.OnUpdateVideoFromServerListener {

    private TabView tabView;

    private ListView listView;
    private EmptyView emptyView;
    private SwipeRefreshLayout swipeLayout;

    private TimelineAdapter adapter;

    /* Variables */
    private OnAttachListViewListener onAttachListViewListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnAttachListViewListener; otherwise the cast throws
        // ClassCastException.
        onAttachListViewListener = (OnAttachListViewListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyView = (EmptyView) view.findViewById(R.id.empty_view);

        listView = (ListView) view.findViewById(R.id.list_view);

        /* Init swipe container */
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.purple, R.color.purple_25, R.color.purple_05);

        /* Init tab view */
        tabView = (TabView) view.findViewById(R.id.tab_view);
        tabView.setTabListener(this);
        // The left tab is marked selected to match the first load below, which loads the world
        // feed directly. Refreshes and reloads later read the tab back through getSelectedTab.
        tabView.setSelectedTab(TabView.Tab.TAB_LEFT);

        /* First load video from world network */
        loadVideosFromTab(TabView.Tab.TAB_LEFT, false);
    }

    /**
     * Callback to listen when tab is changed
     * @param tab Current tab
     */
    @Override
    public void onTabSelected(TabView.Tab tab) {
        loadVideosFromTab(tab, true);
    }

    /**
     * Callback to listen when user trigger swipe refresh
     */
    @Override
    public void onRefresh() {
        // The swipe spinner stops at once, and progress is shown by the wait dialog instead, since
        // this load passes true.
        dismissSwipeRefresh();
        loadVideosFromTab(tabView.getSelectedTab(), true);
    }

    @Override
    public void onLogoClick(View v) {
        Log.d("WorldFragment.onLogoClick", "ENTRY");
        if (listView != null) {
            // Tapping the action bar logo scrolls the list back to the top once the view exists.
            listView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause(); // always call super method first

        if (adapter != null) {
            // Lets the adapter drop its pending videos whenever the fragment pauses. Nothing
            // happens before the first load has built an adapter.
            adapter.destroyPendingVideos();
        }
    }

    /**
     * Implements to update video when selected tab is same (world) or following
     */
    @Override
    public void onUpdateVideoFromServer() {
        // Reloads the current tab without the wait dialog when the adapter asks for fresh data.
        loadVideosFromTab(tabView.getSelectedTab(), false);
    }

    /**
     * Set this function to know when fragment in view
     *
     * @param isVisibleToUser visible
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // registering on action bar click listener
        if (isVisibleToUser) {
            // Visibility can change before the view exists; in that case attachFabToListView does
            // nothing, because listView is still null.
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).setOnActionBarClickListener(this);
            }
            // attach FAB to this fragment
            attachFabToListView();
        }
    }

    public void loadVideosFromSelectedTab(boolean enableProgress) {
        // Before onViewCreated there is no tabView, and the call is ignored.
        if (tabView != null) {
            loadVideosFromTab(tabView.getSelectedTab(), enableProgress);
        }
    }

    // region private

    private void attachFabToListView() {
        if (onAttachListViewListener != null && listView != null) {
            // Hands the list and onScrollListener to the activity so it can attach its floating
            // button to them.
            onAttachListViewListener.onListViewAttached(listView, null, onScrollListener);
        }
    }

    private void loadVideosFromTab(TabView.Tab tab, boolean enableProgress) {
        if (tab == TabView.Tab.TAB_LEFT) {
            loadWorldTimeline(enableProgress);
        } else if (tab == TabView.Tab.TAB_RIGHT) {
            // When no user is logged in, the tab switches back to the left one and nothing is
            // loaded here.
            if (UserManager.getInstance(getActivity()).isUserNotLoggedIn()) {
                tabView.selectTab(TabView.Tab.TAB_LEFT);
            } else if (UserManager.getInstance(getActivity()).getFollowingCount() == 0) {
                // When the user is logged in but follows nobody, a dialog is shown instead of
                // sending a request.
                showNoFollowingUserDialog();
            } else {
                loadFollowingTimeline(enableProgress);
            }
        }
    }

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Every scroll callback hides the adapter's media controller while an adapter exists.
            if (adapter != null) {
                adapter.hideMediaController();
            }
        }
    };

    /**
     * Show popup to notify user when there is no following to display
     */
    private void showNoFollowingUserDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.no_following_user)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the OK button and any other dismissal of the dialog return to the
                        // left tab, since the right tab has nothing to show.
                        tabView.selectTab(TabView.Tab.TAB_LEFT);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        tabView.selectTab(TabView.Tab.TAB_LEFT);
                    }
                })
                .show();
    }

    private void loadWorldTimeline(boolean enableLoadingDialog) {
        Long userId = UserManager.getInstance(getActivity()).getUserId();
        User user = UserManager.getInstance(getActivity()).getUser();
        // A missing user id is sent as -1 and a missing user as a null locale, so users who are
        // not signed in still get the world feed.
        new GetWorldVideoListService(getActivity(), userId != null ? userId : -1, user != null ? user.getLocaleCode() : null)
            .setListener(new RemoteService.Listener<VideoEntity[]>() {
                @Override
                public void onSuccess(String controller, String serviceName, RemoteService.Response<VideoEntity[]> response) {
                    Log.d("loadWorldTimeline.GetWorldVideoListService", "onSuccess: " + response);
                    setAdapter(response.data, R.string.no_videos_found);
                }

                @Override
                public void onFail(String controller, String serviceName, RemoteService.Response<VideoEntity[]> response) {
                    Log.d("loadWorldTimeline.GetWorldVideoListService", "onFail: " + response);
                    // A failure reported by the server shows an empty list with the generic error
                    // text.
                    setAdapter(null, R.string.generic_error_message);
                }

                @Override
                public void onError(String controller, String serviceName, Throwable cause) {
                    Log.d("loadWorldTimeline.GetWorldVideoListService", "onError: " + cause);
                    // Network errors get the internet alert and other errors get the generic one;
                    // either way the list is emptied.
                    if (cause instanceof InternetConnectionNotAvailable) {
                        DialogUtils.showInternetAlert(getActivity());
                    } else {
                        DialogUtils.showGenericError(getActivity());
                    }
                    setAdapter(null, R.string.generic_error_message);
                }
            })
            .setPlsWaitDialog(enableLoadingDialog ? new PlsWaitDialog(getActivity()) : null)
            .start();
    }

    private void loadFollowingTimeline(boolean enableLoadingDialog) {
        Long userId = UserManager.getInstance(getActivity()).getUserId();
        // A missing user id falls back to -1, as in the world load.
        new GetFollowingVideoListService(getActivity(), userId != null ? userId : -1)
            .setListener(new RemoteService.Listener<VideoEntity[]>() {
                @Override
                public void onSuccess(String controller, String serviceName, RemoteService.Response<VideoEntity[]> response) {
                    Log.d("loadFollowingTimeline.GetFollowingVideoListService", "onSuccess: " + response);
                    setAdapter(response.data, R.string.no_videos_found);
                }

                @Override
                public void onFail(String controller, String serviceName, RemoteService.Response<VideoEntity[]> response) {
                    Log.d("loadFollowingTimeline.GetFollowingVideoListService", "onFail: " + response);
                    setAdapter(null, R.string.generic_error_message);
                }

                @Override
                public void onError(String controller, String serviceName, Throwable cause) {
                    Log.d("loadFollowingTimeline.GetFollowingVideoListService", "onError: " + cause);
                    // Unlike the world load, an error here shows no alert; only the empty view
                    // text tells the user.
                    setAdapter(null, R.string.generic_error_message);
                }
            })
            .setPlsWaitDialog(enableLoadingDialog ? new PlsWaitDialog(getActivity()) : null)
            .start();
    }

    private void setAdapter(VideoEntity[] videoEntities, @StringRes int emptyTextResId) {
        // Null data becomes an empty array, so the adapter always has one. ListView's empty-view
        // handling then shows the given text when there are no rows.
        adapter = new TimelineAdapter(getActivity(), videoEntities != null ? videoEntities : new VideoEntity[0]);
        // Each new adapter is wired back to this fragment so it can ask for a reload.
        adapter.setOnUpdateVideoFromServerListener(this);
        emptyView.setText(emptyTextResId);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        if (videoEntities == null) {
            // Runs after setAdapter, so on a failed load the list is made visible again even
            // though ListView hid it for being empty. An empty successful result leaves ListView's
            // own switch in place.
            listView.setVisibility(View.VISIBLE);
        }
    }

    // endregion

    // region public

    public void notifyDataSetChanged() {
        if (adapter != null) {
            // Does nothing before the first load has created an adapter.
            adapter.notifyDataSetChanged();
        }
    }

    void dismissSwipeRefresh() {
        // Stops the swipe spinner only while it is running, and does nothing before the view
        // exists.
        if (swipeLayout != null && swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }

    // endregion
}
