/*
 * Fragment that shows the logged-in user's activity feed in a RecyclerListView with
 * pull-to-refresh. onViewCreated sets up the list and loads once without a login prompt. A pull
 * refresh clears the home badge and reloads, prompting for login if needed. Each load fetches
 * through GetUserActionListService and installs a new ActivityListAdapter given the previous
 * last-update time, so newer rows are shown selected; the current time is then stored as the new
 * last update. Tapping a row opens either the comment list or the author's timeline, depending on
 * the action type.
 */
package it.tgs.facesmash.layout.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.tgs.facesmash.FaceSmashApp;
import it.tgs.facesmash.R;
import it.tgs.facesmash.activity.CommentListActivity;
import it.tgs.facesmash.activity.HomeActivity;
import it.tgs.facesmash.activity.UserTimelineActivity;
import it.tgs.facesmash.bean.Activity;
import it.tgs.facesmash.layout.view.EmptyView;
import it.tgs.facesmash.layout.widget.fab.OnAttachRecyclerViewListener;
import it.tgs.facesmash.layout.widget.recyclerview.OnRecyclerViewItemClick;
import it.tgs.facesmash.layout.widget.recyclerview.RecyclerListView;
import it.tgs.facesmash.layout.widget.recyclerview.RecyclerViewAdapter;
import it.tgs.facesmash.service.GetUserActionListService;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.facesmash.utils.Formatter;
import it.tgs.facesmash.utils.GlideUtils;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.service.RemoteService;
import it.tgs.library.util.Log;

/**
 * Video related user's activities.
 */
public class ActivitiesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OnRecyclerViewItemClick<Activity> {

    /**
     * Set in onViewCreated and null before then, which is why attachFabToRecyclerView checks it.
     */
    private RecyclerListView recyclerListView;
    private SwipeRefreshLayout swipeLayout;

    private OnAttachRecyclerViewListener onAttachRecyclerViewListener;

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        // Precondition: the host activity must implement OnAttachRecyclerViewListener, or this
        // cast throws ClassCastException.
        onAttachRecyclerViewListener = (OnAttachRecyclerViewListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activities, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerListView = view.findViewById(R.id.recycler_view);

        // Swipe refresh.
        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.purple, R.color.purple_25, R.color.purple_05);

        // The first load passes false, so a logged-out user just gets an empty adapter with no
        // login dialog.
        setupRecyclerList(recyclerListView, (EmptyView) view.findViewById(R.id.empty_view));
        loadActivities(false);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // setUserVisibleHint can arrive before the view exists; attachFabToRecyclerView's null
            // checks make that a no-op.
            attachFabToRecyclerView();
        }
    }

    @Override
    public void onRefresh() {
        // Remove badge icon when user refresh the list.
        if (getActivity() != null) {
            ((HomeActivity) getActivity()).updateBadgeActivities(0);
        }

        // Passing true means a logged-out refresh shows the login dialog.
        loadActivities(true);
    }

    @Override
    public void onItemClick(View view, Activity activity) {
        Log.d("ActivitiesFragment.onItemClick", "activity: " + activity);

        // Action types "k" and "c" open the video's comments, with the activity's userId as the
        // owner; every other type opens that user's timeline with no image URL.
        if ("k".equals(activity.getActionType())
                || "c".equals(activity.getActionType())) {
            startCommentListActivity(activity.getVideoId(), activity.getUserId());
        } else {
            startUserTimelineActivity(activity.getUserId(), null, activity.getUsername());
        }
    }

    private void attachFabToRecyclerView() {
        // Attach the floating action button to the list.
        if (onAttachRecyclerViewListener != null && recyclerListView != null) {
            onAttachRecyclerViewListener.onRecyclerViewAttached(recyclerListView);
        }
    }

    /**
     * Nothing happens when the row's user is the current user.
     */
    private void startUserTimelineActivity(long userId, String authorImageUrl, String username) {
        // Avoid to open its time line.
        if (UserManager.getInstance(getActivity()).getUserId() != userId) {
            startActivity(UserTimelineActivity.newIntent(getActivity(), userId, username, authorImageUrl));
        }
    }

    private void startCommentListActivity(long videoId, long ownerId) {
        // When logged out, the tap does nothing.
        if (UserManager.getInstance(getActivity()).isUserLoggedIn()) {
            startActivity(CommentListActivity.newIntent(getActivity(), videoId, ownerId));
        }
    }

    /**
     * Example: with a stored lastUpdate of 1000 and items created at 900 and 1500, only the 1500
     * item is shown selected, and lastUpdate becomes the time of this success.
     */
    public void loadActivities(boolean showLoginDialog) {
        if (UserManager.getInstance(getActivity()).isUserLoggedIn()) {
            final long lastUpdate = UserManager.getInstance(getActivity()).getLastUpdate();
            final long userId = UserManager.getInstance(getActivity()).getUserId();

            Log.d("ActivitiesFragment.loadActivities", "userId: " + userId + ", lastUpdate: " + lastUpdate);

            new GetUserActionListService(getActivity(), userId).setListener(new RemoteService.Listener<Activity[]>() {
                @Override
                public void onSuccess(String controller, String serviceName, RemoteService.Response<Activity[]> response) {
                    Log.d("it.tgs.facesmash.layout.fragment.ActivitiesFragment", "onSuccess: " + response);
                    dismissSwipeRefresh();
                    // The adapter gets the lastUpdate captured before the request, so overwriting
                    // it on the next line does not undo this load's highlighting.
                    setAdapter(response.data, lastUpdate);
                    UserManager.getInstance(getActivity()).setLastUpdate(System.currentTimeMillis());
                }

                @Override
                public void onFail(String controller, String serviceName, RemoteService.Response<Activity[]> response) {
                    Log.d("it.tgs.facesmash.layout.fragment.ActivitiesFragment", "onFail: " + response);
                    dismissSwipeRefresh();
                    // On failure or error, any previous list is replaced by an adapter built from
                    // null with lastUpdate 0.
                    setAdapter(null, 0);
                }

                @Override
                public void onError(String controller, String serviceName, Throwable cause) {
                    Log.d("it.tgs.facesmash.layout.fragment.ActivitiesFragment", "onError: " + cause);
                    dismissSwipeRefresh();
                    setAdapter(null, 0);
                }
            }).start();
        } else {
            dismissSwipeRefresh();
            setAdapter(null, 0);

            if (showLoginDialog) {
                DialogUtils.showRequiredLoginDialog(getActivity());
            }
        }
    }

    private void setupRecyclerList(RecyclerListView recyclerView, EmptyView emptyView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setEmptyView(emptyView);
    }

    private void setAdapter(Activity[] activities, long lastUpdate) {
        // A new adapter is built on every load, so the click listener and lastUpdate must be set
        // again each time.
        ActivityListAdapter adapter = new ActivityListAdapter(getActivity(), activities);
        adapter.setOnItemClickListener(this);
        adapter.setLastUpdate(lastUpdate);
        recyclerListView.setAdapter(adapter);
    }

    void dismissSwipeRefresh() {
        // Guards against a null layout and skips the call when no refresh is showing.
        if (swipeLayout != null && swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * The user's activity adapter.
     */
    public static class ActivityListAdapter extends RecyclerViewAdapter<Activity, ActivityListAdapter.ViewHolder> {

        /**
         * Stays 0 until setLastUpdate is called; then any item with a positive creationDate is
         * shown selected.
         */
        private long lastUpdate;

        public ActivityListAdapter(Context c, Activity... items) {
            super(c, items, R.layout.activity_item);
        }

        public void setLastUpdate(long lastUpdate) {
            this.lastUpdate = lastUpdate;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
            // Row clicks go to the base adapter's listener. The Activity stored as the row tag in
            // onBindViewHolder identifies the clicked item.
            v.setOnClickListener(this);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Activity activity = items.get(position);

            GlideUtils.loadImage(context, FaceSmashApp.getProfilePicUrl(activity.getUserId()), holder.userIconView);

            // Only the null check uses getVideoPreviewUrl; the image itself is loaded from
            // FaceSmashApp's URL built from the videoId.
            if (activity.getVideoPreviewUrl() != null) {
                holder.videoPreview.setVisibility(View.VISIBLE);
                GlideUtils.loadImage(context, FaceSmashApp.getVideoPreviewUrl(activity.getVideoId()), holder.videoPreview);
            } else {
                holder.videoPreview.setVisibility(View.GONE);
            }

            // The title is the action text with the username bolded, then ". ", then the time-ago
            // text in light gray, e.g. "Anna Rossi liked your video. 2h ago".
            SpannableStringBuilder sb = new SpannableStringBuilder(
                getFormattedActionText(activity.getActionText(), activity.getUsername()));
            String timeAgo = Formatter.getTimeAgo(context, activity.getCreationDate());
            SpannableString spannableString = new SpannableString(timeAgo);

            ForegroundColorSpan fcs = new ForegroundColorSpan(context.getResources().getColor(R.color.gray_light));
            // The gray span covers the whole time-ago string.
            spannableString.setSpan(fcs, 0, timeAgo.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            sb.append(". ");
            sb.append(spannableString);

            holder.titleView.setText(sb);

            // Highlight new activities.
            if (lastUpdate < activity.getCreationDate()) {
                // Both branches set the selected state because recycled holders may keep it from
                // an earlier row.
                holder.itemView.setSelected(true);
            } else {
                holder.itemView.setSelected(false);
            }

            holder.itemView.setTag(activity);
        }

        /**
         * Splits both strings on whitespace and walks the action words. A word is bolded when it
         * equals the next expected username word; j moves forward on each match until the last
         * username word matches, which sets usernameFound and stops further bolding. Example:
         * username "Anna Rossi", text "Anna Rossi liked" bolds "Anna" (j becomes 1), then "Rossi"
         * (usernameFound), and leaves "liked" plain. Words in between do not reset j. The output
         * rejoins words with single spaces.
         */
        private SpannableStringBuilder getFormattedActionText(String actionText, String username) {
            SpannableStringBuilder sb = new SpannableStringBuilder();

            String[] actionTextSplitted = actionText.split("\\s+");
            String[] usernameSplitted = username.split("\\s+");

            int j = 0;
            boolean usernameFound = false;
            for (String s : actionTextSplitted) {

                // Adds a space only between words, so the result has no leading space.
                if (sb.length() > 0) {
                    sb.append(" ");
                }

                if (!usernameFound && usernameSplitted[j].equals(s)) {
                    SpannableString wordToSpan = new SpannableString(usernameSplitted[j]);
                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                    // s equals the username word here, so s.length() covers the whole bolded word.
                    wordToSpan.setSpan(boldSpan, 0, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    sb.append(wordToSpan);

                    if (j < usernameSplitted.length - 1) {
                        j++;
                    } else {
                        usernameFound = true;
                    }
                } else {
                    sb.append(s);
                }
            }

            return sb;
        }

        /**
         * Looks up the row's three child views once per inflated row.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView userIconView;
            TextView titleView;
            ImageView videoPreview;

            public ViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.title_view);
                userIconView = itemView.findViewById(R.id.user_icon_view);
                videoPreview = itemView.findViewById(R.id.video_thumb);
            }
        }
    }

}
