/*
 * Shows one user's video timeline under a header with their name, avatar and a blurred banner,
 * along with follow and unfollow buttons and pull-to-refresh. ownerId is the profile being viewed
 * and userId the logged-in viewer; both go to the list service. Every outcome of that service
 * stops the refresh spinner and replaces the adapter. Follow changes made from the header buttons
 * or from list rows both end by recomputing button visibility from UserManager.
 */
package it.tgs.facesmash.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.tgs.facesmash.FaceSmashApp;
import it.tgs.facesmash.R;
import it.tgs.facesmash.layout.adapter.TimelineAdapter;
import it.tgs.facesmash.layout.view.BlurringView;
import it.tgs.facesmash.layout.view.CircleImageView;
import it.tgs.facesmash.layout.view.EmptyView;
import it.tgs.facesmash.layout.view.PlsWaitDialog;
import it.tgs.facesmash.model.VideoEntity;
import it.tgs.facesmash.service.FollowUserService;
import it.tgs.facesmash.service.GetOtherUserVideoListService;
import it.tgs.facesmash.utils.GlideUtils;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.service.RemoteService;
import it.tgs.library.util.BitmapUtils;
import it.tgs.library.util.Log;
import it.tgs.library.util.StringUtils;

public class UserTimelineActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        TimelineAdapter.OnFollowUserListener {

    public static String EXTRA_USER_ID = "EXTRA_USER_ID";
    public static String EXTRA_USER_USERNAME = "EXTRA_USER_USERNAME";
    public static String EXTRA_USER_IMAGE_URL = "EXTRA_USER_IMAGE_URL";

    private ListView listview;
    private UserTimelineAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
    /**
     * The viewed user's id, or -1 when the intent lacks EXTRA_USER_ID.
     */
    private Long ownerId;
    /**
     * The logged-in viewer's id, read from UserManager.
     */
    private Long userId;

    public static Intent newIntent(Context context, long userId, String username, String userImageUrl) {
        return new Intent(context, UserTimelineActivity.class).putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_USER_USERNAME, username)
                .putExtra(EXTRA_USER_IMAGE_URL, userImageUrl);
    }

    /**
     * Without an image URL, onCreate falls back to a profile picture URL built from the user id.
     */
    public static Intent newIntent(Context context, long userId, String username) {
        return new Intent(context, UserTimelineActivity.class).putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_USER_USERNAME, username);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_timeline);
        setDisplayHomeAsUpEnabled(true);
        userId = UserManager.getInstance(this).getUserId();
        ownerId = getIntent().getLongExtra(EXTRA_USER_ID, -1L);
        String userImageUrl = getIntent().getStringExtra(EXTRA_USER_IMAGE_URL);
        // When no URL was passed, the avatar URL is derived from ownerId instead.
        if (StringUtils.isEmpty(userImageUrl)) {
            userImageUrl = FaceSmashApp.getProfilePicUrl(ownerId);
        }
        String username = getIntent().getStringExtra(EXTRA_USER_USERNAME);
        listview = (ListView) findViewById(R.id.list_view);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.purple, R.color.purple_25, R.color.purple_05);
        setupUserHeader(username, userImageUrl);
        setupFollowUnFollowBtn();
        // The first load happens here; later reloads come only from pull-to-refresh.
        loadUserTimeline(ownerId, userId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The adapter exists only after the first list response, so a pause before then has
        // nothing to release.
        if (adapter != null) {
            adapter.destroyPendingVideos();
        }
    }

    @Override
    public void onRefresh() {
        loadUserTimeline(ownerId, userId);
    }

    @Override
    public void onFollowUserListener() {
        setupFollowUnFollowBtn();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    public void onFollowClick(View view) {
        followUser(ownerId, true);
    }

    public void onUnFollowClick(View view) {
        followUser(ownerId, false);
    }

    private void setAdapter(VideoEntity[] videoEntities, int emptyViewResId) {
        // A null result becomes an empty array, so the list shows the empty view with the given
        // message. Each load builds a fresh adapter and registers the listener again instead of
        // updating the old adapter.
        adapter = new UserTimelineAdapter(this, videoEntities == null ? new VideoEntity[0] : videoEntities);
        adapter.setOnFollowUserListener(this);
        EmptyView emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setText(emptyViewResId);
        listview.setEmptyView(emptyView);
        listview.setAdapter(adapter);
    }

    private void setupUserHeader(final String username, String userImageUrl) {
        ((TextView) findViewById(R.id.username_view)).setText(username);
        GlideUtils.loadImage(this, userImageUrl, (CircleImageView) findViewById(R.id.user_icon_view));
        GlideUtils.getBitmap(this, userImageUrl, 200, 200, new GlideUtils.TargetListener<Bitmap>() {

            @Override
            public void onResponse(Bitmap cacheFile) {
                ImageView blurredView = (ImageView) findViewById(R.id.blurred_image);
                BlurringView blurringView = (BlurringView) findViewById(R.id.blurring_view);
                // The bitmap arrives asynchronously, so the views are looked up at that point and
                // the update is skipped if either one is absent.
                if (blurredView != null && blurringView != null) {
                    blurredView.setImageBitmap(BitmapUtils.crop(cacheFile, cacheFile.getWidth(), (cacheFile.getHeight() / 2), null, false));
                    blurringView.setBlurredView(blurredView);
                    blurringView.setDownsampleFactor(6);
                    blurringView.setBlurRadius(20);
                    blurringView.invalidate();
                }
            }

            @Override
            public void onErrorResponse() {
                Log.d("setupThumbAndBlurView", "onErrorResponse");
            }
        });
    }

    /**
     * A logged-in viewer sees exactly one of the two buttons, chosen from the follow state held by
     * UserManager; a logged-out viewer sees neither.
     */
    private void setupFollowUnFollowBtn() {
        if (UserManager.getInstance(this).isUserNotLoggedIn()) {
            findViewById(R.id.btn_unfollow).setVisibility(View.GONE);
            findViewById(R.id.btn_follow).setVisibility(View.GONE);
        } else if (UserManager.getInstance(this).isFollowing(ownerId)) {
            findViewById(R.id.btn_unfollow).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_follow).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_unfollow).setVisibility(View.GONE);
            findViewById(R.id.btn_follow).setVisibility(View.VISIBLE);
        }
    }

    private void loadUserTimeline(Long ownerId, Long userId) {
        PlsWaitDialog dialog = new PlsWaitDialog(this);
        // Cancelable, so the user can dismiss the wait dialog while the request runs.
        dialog.setCancelable(true);
        new GetOtherUserVideoListService(this, userId, ownerId)
                .setPlsWaitDialog(dialog)
                .setListener(new RemoteService.Listener<VideoEntity[]>() {

                    @Override
                    public void onSuccess(String controller, String serviceName, RemoteService.Response<VideoEntity[]> response) {
                        Log.d("UserTimelineActivity.loadUserTimeline", "onSuccess: " + response);
                        dismissSwipeRefresh();
                        setAdapter(response.data, R.string.no_videos_found);
                    }

                    @Override
                    public void onFail(String controller, String serviceName, RemoteService.Response<VideoEntity[]> response) {
                        Log.d("UserTimelineActivity.loadUserTimeline", "response: " + response);
                        dismissSwipeRefresh();
                        // No data found counts as an empty timeline rather than an error, so the
                        // empty view reads no videos found.
                        if (RemoteService.NO_DATA_FOUND_CODE == response.code) {
                            setAdapter(response.data, R.string.no_videos_found);
                        } else {
                            setAdapter(null, R.string.generic_error_message);
                        }
                    }

                    @Override
                    public void onError(String controller, String serviceName, Throwable cause) {
                        Log.d("UserTimelineActivity.loadUserTimeline", "onError: " + cause);
                        dismissSwipeRefresh();
                        setAdapter(null, R.string.generic_error_message);
                    }

                }).start();
    }

    private void followUser(long userIdToFollow, boolean status) {
        // A status of true follows and false unfollows.
        Long userId = UserManager.getInstance(this).getUserId();
        new FollowUserService(this, userId, userIdToFollow, status)
                .setPlsWaitDialog(new PlsWaitDialog(UserTimelineActivity.this))
                .setListener(new RemoteService.Listener<Void>() {

                    @Override
                    public void onSuccess(String controller, String serviceName, RemoteService.Response<Void> response) {
                        Log.d("TimelineAdapter.FollowUserService", "onSuccess: " + response);
                        // Rebuilds the header buttons from UserManager's follow state and redraws
                        // the rows; fail and error only write a log line, so the screen keeps its
                        // previous state.
                        setupFollowUnFollowBtn();
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(String controller, String serviceName, RemoteService.Response<Void> response) {
                        Log.d("TimelineAdapter.FollowUserService", "onFail: " + response);
                    }

                    @Override
                    public void onError(String controller, String serviceName, Throwable cause) {
                        Log.d("TimelineAdapter.FollowUserService", "onError: " + cause);
                    }

                }).start();
    }


    public class UserTimelineAdapter extends TimelineAdapter {
        public UserTimelineAdapter(Context context, VideoEntity[] objects) {
            super(context, objects);
        }

        @Override
        protected void startUserTimelineActivity(long userId, String authorImageUrl, String username) {
            if (UserTimelineActivity.this.ownerId != userId) {
                super.startUserTimelineActivity(userId, authorImageUrl, username);
            }
        }

    }

    /**
     * Guarded because a follow can succeed before the first list response has created the adapter.
     */
    void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Resets the spinner only when a pull started it; the initial load from onCreate uses the wait
     * dialog instead.
     */
    void dismissSwipeRefresh() {
        if (swipeLayout.isRefreshing())
            swipeLayout.setRefreshing(false);
    }

}
