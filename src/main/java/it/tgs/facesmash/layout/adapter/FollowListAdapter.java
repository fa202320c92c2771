/*
 * Adapter for a RecyclerView list of Follower rows. Each row shows an avatar, a username and a
 * formatted locale, plus either a follow or an unfollow button, depending on whether the current
 * user already follows that row's user. The state field decides which id on the Follower stands
 * for the other user: getUserId under FOLLOWERS, getFollowUserId under FOLLOWINGS.
 * onBindViewHolder tags the visible button with its Follower and position. The shared button
 * listener passes these tags to followUser, which starts a FollowUserService and, on success,
 * removes or rebinds the row.
 */
package it.tgs.facesmash.layout.adapter;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.Follower;
import it.tgs.facesmash.layout.view.PlsWaitDialog;
import it.tgs.facesmash.layout.widget.recyclerview.RecyclerViewAdapter;
import it.tgs.facesmash.service.FollowUserService;
import it.tgs.facesmash.utils.GlideUtils;
import it.tgs.facesmash.utils.LocaleUtils;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.service.RemoteService;
import it.tgs.library.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Follow list adapter.
 */
public class FollowListAdapter extends RecyclerViewAdapter<Follower, FollowListAdapter.ViewHolder> {

    /**
     * The two values only need to be distinct; state is compared against them with ==.
     */
    public static final int FOLLOWERS = 2001;
    public static final int FOLLOWINGS = 2002;

    @IntDef({FOLLOWERS, FOLLOWINGS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AdapterState {}

    /**
     * Under FOLLOWERS, getUserId is compared and followed; any other value makes followUser use
     * getFollowUserId.
     */
    protected @AdapterState int state;

    public FollowListAdapter(Context c, @AdapterState int state, Follower... items) {
        super(c, items, R.layout.follower_item);
        this.state = state;
    }

    /**
     * This constructor always lists followers.
     */
    public FollowListAdapter(Context c, Follower... items) {
        super(c, items, R.layout.follower_item);
        this.state = FOLLOWERS;
    }

    public @AdapterState int getState() {
        return state;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent with attachToRoot false, so it gets the
        // RecyclerView's layout params while the RecyclerView does the attaching.
        View v = LayoutInflater.from(context).inflate(resId, parent, false);
        // Row clicks go to the base adapter's listener. The two buttons get a separate listener,
        // so follow and unfollow taps are handled apart from row taps.
        v.setOnClickListener(this);
        v.findViewById(R.id.btn_follow).setOnClickListener(onFollowClickListener);
        v.findViewById(R.id.btn_unfollow).setOnClickListener(onFollowClickListener);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Follower follower = items.get(position);

        Log.d("FollowListAdapter.onBindViewHolder", "follower: " + follower);

        GlideUtils.loadImage(context, follower.getImageUrl(), holder.userIconView);

        holder.usernameView.setText(follower.getUsername());
        holder.countryView.setText(LocaleUtils.formatLanguageForView(follower.getPreferredLocaleCode()));

        // This stays false when state matches neither constant, and then the follow button is
        // shown.
        boolean isFollowing = false;

        if (state == FOLLOWERS) {
            isFollowing = UserManager.getInstance(context).isFollowing(follower.getUserId());
        } else if (state == FOLLOWINGS) {
            isFollowing = UserManager.getInstance(context).isFollowing(follower.getFollowUserId());
        }

        // Exactly one of the two buttons is visible. Both visibilities are set on every bind
        // because holders are recycled.
        if (isFollowing) {
            holder.followView.setVisibility(View.GONE);
            holder.unfollowView.setVisibility(View.VISIBLE);

            // Only the visible button is tagged. followUser reads the Follower from the plain tag
            // and the position from the keyed tag. A GONE button keeps stale tags, but it receives
            // no clicks.
            holder.unfollowView.setTag(follower);
            holder.unfollowView.setTag(R.id.tag_item_position, position);
        } else {
            holder.unfollowView.setVisibility(View.GONE);
            holder.followView.setVisibility(View.VISIBLE);

            holder.followView.setTag(follower);
            holder.followView.setTag(R.id.tag_item_position, position);
        }

        holder.itemView.setTag(follower);
    }

    /**
     * Looks up each child view once per inflated row, so binding does no findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView userIconView;
        TextView usernameView;
        TextView countryView;
        private View followView;
        private View unfollowView;

        public ViewHolder(View itemView) {
            super(itemView);
            userIconView = itemView.findViewById(R.id.user_icon_view);
            usernameView = itemView.findViewById(R.id.username_view);
            countryView = itemView.findViewById(R.id.country_view);
            followView = itemView.findViewById(R.id.btn_follow);
            unfollowView = itemView.findViewById(R.id.btn_unfollow);
        }
    }

    /**
     * One listener is shared by every row's buttons. It dispatches on view id: unfollow passes
     * false, follow passes true, and any other id is ignored.
     */
    private View.OnClickListener onFollowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_unfollow:
                    followUser(v, false);
                    break;

                case R.id.btn_follow:
                    followUser(v, true);
                    break;
            }
        }
    };

    /**
     * Precondition: v must carry the tags set in onBindViewHolder. Example: on a FOLLOWINGS row
     * whose followUserId is 42, pressing unfollow builds FollowUserService(context, myId, 42,
     * false), along with the row's username, image URL, locale and a wait dialog.
     */
    public void followUser(final View v, boolean follow) {
        // Follow.
        final Follower follower = (Follower) v.getTag();
        Long userId = UserManager.getInstance(context).getUserId();
        long followUserId = state == FOLLOWERS ? follower.getUserId() : follower.getFollowUserId();
        new FollowUserService(context, userId, followUserId, follow)
                .setUsername(follower.getUsername())
                .setImageUrl(follower.getImageUrl())
                .setLocaleCode(follower.getPreferredLocaleCode())
                .setPlsWaitDialog(new PlsWaitDialog(context))
                .setListener(new RemoteService.Listener<Void>() {
                    @Override
                    public void onSuccess(String controller, String serviceName, RemoteService.Response<Void> response) {
                        Log.d("it.tgs.facesmash.layout.adapter.TimelineAdapter", "onSuccess: " + response);
                        // The position comes from the bind-time tag; the cast unboxes the stored
                        // Integer.
                        int position = (int) v.getTag(R.id.tag_item_position);

                        // Under FOLLOWINGS, any successful call drops the row. Otherwise the row
                        // is rebound, and onBindViewHolder asks isFollowing again to choose which
                        // button to show.
                        if (state == FOLLOWINGS) {
                            remove(follower);
                        } else {
                            notifyItemChanged(position);
                        }
                    }

                    @Override
                    public void onFail(String controller, String serviceName, RemoteService.Response<Void> response) {
                        // Failures and errors are only logged, and the row keeps its current
                        // button.
                        Log.d("it.tgs.facesmash.layout.adapter.TimelineAdapter", "onFail: " + response);
                    }

                    @Override
                    public void onError(String controller, String serviceName, Throwable cause) {
                        Log.d("it.tgs.facesmash.layout.adapter.TimelineAdapter", "onError: " + cause);
                    }
                }).start();
    }
}
