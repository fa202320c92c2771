/*
 * Shows a list of videos as rows with an author header, a repost banner, a thumbnail that becomes
 * an inline player, and like, comment, repost and view counters. A private view holder binds each
 * row and routes every clickable child to the adapter's onClick, which picks an action from the
 * clicked view's id. The item and its row views travel to the handlers as view tags. Three fields
 * track the one row that is streaming; each rebind reads them to choose between thumbnail and
 * player. Server calls go through service objects whose callbacks refresh the list, notify the
 * host through its listeners, or show an error dialog.
 */
package it.tgs.facesmash.layout.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.support.annotation.MenuRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import it.tgs.facesmash.EventBus;
import it.tgs.facesmash.FaceSmashApp;
import it.tgs.facesmash.R;
import it.tgs.facesmash.activity.CommentListActivity;
import it.tgs.facesmash.activity.UploadVideoActivity;
import it.tgs.facesmash.activity.UserTimelineActivity;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.layout.ViewHolder;
import it.tgs.facesmash.layout.view.PlsWaitDialog;
import it.tgs.facesmash.layout.view.TextureVideoView;
import it.tgs.facesmash.model.VideoEntity;
import it.tgs.facesmash.service.DeleteUserVideoService;
import it.tgs.facesmash.service.DownloadVideoTask;
import it.tgs.facesmash.service.FollowUserService;
import it.tgs.facesmash.service.LikeVideoService;
import it.tgs.facesmash.service.ReportVideoService;
import it.tgs.facesmash.service.ResmashVideoService;
import it.tgs.facesmash.service.UpdateViewVideoCountService;
import it.tgs.facesmash.utils.DateUtils;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.facesmash.utils.Formatter;
import it.tgs.facesmash.utils.GlideUtils;
import it.tgs.facesmash.utils.IntentUtils;
import it.tgs.facesmash.utils.LocaleUtils;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.service.RemoteService;
import it.tgs.library.util.Log;
import it.tgs.library.util.StringUtils;

import java.io.File;

/**
 * One instance handles both row clicks and popup menu selections, so the row's buttons and the
 * options menu share the state kept in the fields below.
 */
public class TimelineAdapter extends ArrayAdapter<VideoEntity> implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Player of the row that is streaming now. loadStreamingVideo sets it, and the error callbacks
     * and destroyPendingVideos clear it. hideMediaController and the next loadStreamingVideo work
     * on it.
     */
    private TextureVideoView playingVideoView;
    /**
     * Item being streamed. setVideoData compares each bound item with it using equals, so the
     * player stays shown on whichever row is bound to that item after a rebind.
     */
    private VideoEntity playingVideo;
    /**
     * Read once in the constructor, so a later login or logout is not seen by setUserData or
     * startUserTimelineActivity. The action methods query UserManager again on each call.
     */
    private Long myUserId;

    /**
     * Item whose options button opened the popup. onMenuItemClick and the report dialog's OK
     * callback read the field only when they run.
     */
    private VideoEntity menuSelectedVideo;
    private OnUpdateVideoFromServerListener onUpdateVideoFromServerListener;
    /**
     * Container that goes with playingVideoView. The two are set and cleared together, because
     * loadStreamingVideo dereferences this one whenever the player is non-null.
     */
    private View playingVideoViewContainer;
    private OnFollowUserListener onFollowUserListener;
    /**
     * Checked only when the repost button is clicked. Binding still shows the button and its
     * count.
     */
    private boolean enableRepost = true;


    /**
     * The current user id is read here while the context is at hand. A null id means no user is
     * logged in.
     */
    public TimelineAdapter(Context context, VideoEntity[] objects) {
        super(context, android.R.layout.simple_list_item_1, objects);
        myUserId = UserManager.getInstance(context).getUserId();
    }

    public void enableRepost(boolean enable) {
        enableRepost = enable;
    }

    /**
     * A new row gets a fresh holder and the adapter as its click listener. A recycled row is
     * expected to carry its holder as the view tag and keeps the listener it was given at
     * creation. setData rebinds every child and every tag, so clicks on a recycled row act on the
     * new item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoListViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new VideoListViewHolder(getContext());
            viewHolder.setOnClickListener(this);
        } else {
            viewHolder = (VideoListViewHolder) convertView.getTag();
        }
        viewHolder.setData(this.getItem(position), position);
        return viewHolder.view;
    }

    /**
     * Every branch acts on menuSelectedVideo. Report asks for confirmation first with OK and
     * Cancel buttons, where Cancel only dismisses. An id not listed here does nothing.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                deleteVideo(menuSelectedVideo);
                break;
            case R.id.action_copy_to_clipboard:
                copyToClipboard(menuSelectedVideo);
                break;
            case R.id.action_share:
                shareVideo(menuSelectedVideo);
                break;
            case R.id.action_info:
                showInfoDialog(menuSelectedVideo);
                break;
            case R.id.action_report:
                // The OK callback reads menuSelectedVideo when it is pressed, not when the dialog
                // is built.
                showDialog(getContext().getString(R.string.action_report),
                        getContext().getString(R.string.report_video_message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reportVideo(menuSelectedVideo);
                            }
                        },
                        null);
                break;
            case R.id.action_remove_from_timeline:
                removeFromTimeline(menuSelectedVideo);
                break;
        }
        return false;
    }

    /**
     * Puts the video's URL on the system clipboard as plain text, then confirms with a short
     * toast.
     */
    void copyToClipboard(VideoEntity video) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("VideoUrl", video.getVideoUrl());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getContext(), R.string.video_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * The thumbnail carries several objects under keyed tags, so its item sits under
     * tag_video_entity. Every other clickable child stores the item as its plain tag.
     */
    @Override
    public void onClick(View v) {

        VideoEntity videoEntity = null;
        if (v.getId() == R.id.thumb_view) {
            videoEntity = (VideoEntity) v.getTag(R.id.tag_video_entity);
        } else {
            videoEntity = (VideoEntity) v.getTag();
        }

        switch (v.getId()) {
            case R.id.username_view:
                startUserTimelineActivity(videoEntity.getUserId(), videoEntity.getAuthorImageURL(), videoEntity.getAuthorName());
                break;
            case R.id.video_view:
                loadStreamingVideo(v, videoEntity);
                break;
            case R.id.btn_comments:
                // Comments, likes and reposts need a logged-in user. When there is none, the login
                // dialog is shown and nothing else happens.
                if (checkIfUserIsLogged(true)) {
                    startCommentListActivity(videoEntity.get_id(), videoEntity.getUserId());
                }
                break;
            case R.id.btn_like:
                if (checkIfUserIsLogged(true)) {
                    likeVideo(videoEntity);
                }
                break;
            case R.id.btn_resmash:
                if (enableRepost && checkIfUserIsLogged(true)) {
                    repostVideo(videoEntity);
                }
                break;
            // The item is stored before any branch, so the menu handler can act on it. The menu
            // depends on who owns the video. Example: user 42 opening a video by user 7 that 42
            // reposted gets the resmashed-by-me menu. A resmashed-by id of 0 means no repost, so
            // it never matches.
            case R.id.btn_video_options:
                menuSelectedVideo = videoEntity;
                if (checkIfUserIsLogged(false)) {
                    if (UserManager.getInstance(getContext()).getUserId() == videoEntity.getUserId()) {
                        showPopupMenu(v, R.menu.menu_timeline_my_video);
                    } else {
                        if (videoEntity.getResmashedByUserId() > 0
                                && videoEntity.getResmashedByUserId() == UserManager.getInstance(getContext()).getUserId()) {
                            showPopupMenu(v, R.menu.menu_timeline_resmashed_by_me);
                        } else {
                            showPopupMenu(v, R.menu.menu_timeline_other_video);
                        }
                    }
                } else {
                    // A logged-out user gets the info dialog without a login prompt, because the
                    // check is made with the prompt disabled.
                    showInfoDialog(videoEntity);
                }


                break;
            case R.id.resmashed_by_view:
                // No avatar URL is passed for the reposting user, only the id and name.
                startUserTimelineActivity(videoEntity.getResmashedByUserId(), null, videoEntity.getResmashedByUsername());
                break;
            // Follow and unfollow skip the login check because setUserData only shows these
            // buttons when myUserId is non-null.
            case R.id.btn_follow:
                followUser(videoEntity, true);
                break;
            case R.id.btn_unfollow:
                followUser(videoEntity, false);
                break;
            case R.id.thumb_view:
                loadStreamingVideo(v, videoEntity);
                break;
        }
    }

    /**
     * The host is called after a delete or a remove-from-timeline succeeds. The adapter's own
     * array is not changed, so the host has to reload it.
     */
    public void setOnUpdateVideoFromServerListener(OnUpdateVideoFromServerListener onUpdateVideoFromServerListener) {
        this.onUpdateVideoFromServerListener = onUpdateVideoFromServerListener;
    }

    /**
     * The host is called after a follow or unfollow request succeeds, right after the list is
     * rebound.
     */
    public void setOnFollowUserListener(OnFollowUserListener onFollowUserListener) {
        this.onFollowUserListener = onFollowUserListener;
    }

    /**
     * Stops the current stream and clears the playing state. The rebind then sends every row down
     * setVideoData's thumbnail branch.
     */
    public void destroyPendingVideos() {
        if (playingVideoView != null) {
            playingVideoView.stopPlayback();
        }

        playingVideo = null;
        playingVideoView = null;
        notifyDataSetChanged();
    }

    public interface OnUpdateVideoFromServerListener {
        void onUpdateVideoFromServer();
    }

    public interface OnFollowUserListener {
        void onFollowUserListener();
    }

    /**
     * Returns whether UserManager has a logged-in user. When the argument is true and there is
     * none, it also shows the login-required dialog.
     */
    boolean checkIfUserIsLogged(boolean showRequiredLoginDialog) {
        boolean isLogged = true;
        if (!UserManager.getInstance(getContext()).isUserLoggedIn()) {
            if (showRequiredLoginDialog) {
                DialogUtils.showRequiredLoginDialog(getContext());
            }
            isLogged = false;
        }
        return isLogged;
    }

    /**
     * Only installs a scroll listener. It does not attach this adapter to the list. The controller
     * is hidden on every onScroll callback, so it does not float over rows that are moving.
     */
    public void setListView(ListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                hideMediaController();
            }
        });
    }

    /**
     * Anchors the menu to the clicked options button. The adapter is the listener, so the
     * selection arrives in onMenuItemClick.
     */
    public void showPopupMenu(View v, @MenuRes int menuResId) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(menuResId);
        popup.show();
    }

    /**
     * Does nothing when no row is playing.
     */
    public void hideMediaController() {
        if (playingVideoView != null) {
            playingVideoView.getMediaController().hide();
        }
    }

    /**
     * Inner class, so binding can read the adapter's playingVideo, myUserId and context. Child
     * views are looked up once in onViewCreated and reused on every setData.
     */
    private class VideoListViewHolder extends ViewHolder<VideoEntity> {

        private ImageView userIconView;
        private TextView usernameView;
        private TextView countryView;
        private TextView timestampView;
        private TextView titleView;
        private TextView hashtagsView;
        private ImageView thumbVideo;
        private TextView viewsTotalView;
        private TextView resmashTotalView;
        private TextView likesTotalView;
        private TextView commentTotalView;
        private TextureVideoView videoView;
        private FrameLayout videoViewParent;
        private View resmashView;
        private View likesView;
        private View optionsBtn;
        private View progressLayout;
        private View followView;
        private View unfollowView;
        private View commentView;
        /**
         * The adapter, set by getView before the first setData. Each bind attaches it to the row's
         * clickable children.
         */
        private View.OnClickListener onClickListener;
        private View resmashedContainerView;
        private View titleContainerView;
        private TextView resmashedByView;

        /**
         * Hands the row layout to the base holder, which calls onViewCreated with the resulting
         * view.
         */
        public VideoListViewHolder(Context context) {
            super(context, R.layout.timeline_item);
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        @Override
        public void onViewCreated(View view) {
            thumbVideo = (ImageView) view.findViewById(R.id.thumb_view);
            videoView = (TextureVideoView) view.findViewById(R.id.video_view);
            videoViewParent = (FrameLayout) view.findViewById(R.id.video_view_container);
            // Each row gets its own media controller while its views are being looked up.
            setupVideoView(context, videoView, videoViewParent);
            userIconView = (ImageView) view.findViewById(R.id.user_icon_view);
            usernameView = (TextView) view.findViewById(R.id.username_view);
            countryView = (TextView) view.findViewById(R.id.country_view);
            timestampView = (TextView) view.findViewById(R.id.timestamp_view);
            titleView = (TextView) view.findViewById(R.id.title_view);
            hashtagsView = (TextView) view.findViewById(R.id.hashtags_view);
            titleContainerView = view.findViewById(R.id.title_container);
            optionsBtn = view.findViewById(R.id.btn_video_options);
            resmashedContainerView = view.findViewById(R.id.resmashed_container);
            viewsTotalView = (TextView) view.findViewById(R.id.views_total_view);
            resmashTotalView = (TextView) view.findViewById(R.id.resmash_view);
            resmashView = view.findViewById(R.id.btn_resmash);
            resmashedByView = (TextView) view.findViewById(R.id.resmashed_by_view);
            likesTotalView = (TextView) view.findViewById(R.id.likes_total_view);
            likesView = view.findViewById(R.id.btn_like);

            progressLayout = view.findViewById(R.id.progress_layout);
            followView = view.findViewById(R.id.btn_follow);
            unfollowView = view.findViewById(R.id.btn_unfollow);
            commentView = view.findViewById(R.id.btn_comments);
            commentTotalView = (TextView) view.findViewById(R.id.comments_total_view);

        }

        /**
         * Binds the header, the video area and the counters in that order. Each part overwrites
         * all the state it owns, which is what makes recycled rows safe to reuse.
         */
        @Override
        public void setData(VideoEntity item, int position) {
            setUserData(item);
            setVideoData(item);
            setSocialData(item);
        }

        /**
         * The options button is shown and bound on every row, whatever the login state, because
         * onClick decides what it opens.
         */
        private void setUserData(VideoEntity item) {

            optionsBtn.setVisibility(View.VISIBLE);
            optionsBtn.setOnClickListener(onClickListener);
            optionsBtn.setTag(item);

            // Without an author image URL, the avatar falls back to a profile picture URL built
            // from the author's user id.
            if (StringUtils.isNotEmpty(item.getAuthorImageURL())) {
                GlideUtils.loadImage(context, item.getAuthorImageURL(), userIconView);
            } else {
                GlideUtils.loadImage(context, FaceSmashApp.getProfilePicUrl(item.getUserId()), userIconView);
            }
            usernameView.setText(item.getAuthorName());
            usernameView.setOnClickListener(onClickListener);
            usernameView.setTag(item);
            countryView.setText(LocaleUtils.formatLanguageForView(item.getLanguageCode()));
            String timestamp = Formatter.getTimeAgo(context, item.getCreationDate());

            // Both tags are cleared first, so a hidden button does not keep the item of the row it
            // was recycled from.
            unfollowView.setTag(null);
            followView.setTag(null);

            // Follow buttons appear only for a logged-in user viewing someone else's video.
            // Example: user 5 looking at a video by user 9 whom 5 follows sees unfollow, and sees
            // follow if 5 does not follow 9. Own videos and logged-out users get neither.
            if (myUserId != null && !myUserId.equals(item.getUserId())) {
                if (isFollowing(item.getUserId())) {
                    followView.setVisibility(View.GONE);
                    unfollowView.setVisibility(View.VISIBLE);
                    unfollowView.setTag(item);
                    unfollowView.setOnClickListener(onClickListener);
                } else {
                    unfollowView.setVisibility(View.GONE);
                    followView.setVisibility(View.VISIBLE);
                    followView.setTag(item);
                    followView.setOnClickListener(onClickListener);
                }
            } else {
                unfollowView.setVisibility(View.GONE);
                followView.setVisibility(View.GONE);
            }

            timestampView.setText(timestamp);

        }

        private void setVideoData(VideoEntity item) {

            // The title block is hidden only when both title and hashtags are empty. If either has
            // text, both fields are set.
            if (StringUtils.isEmpty(item.getTitle()) && StringUtils.isEmpty(item.getHashtags())) {
                titleContainerView.setVisibility(View.GONE);
            } else {
                titleContainerView.setVisibility(View.VISIBLE);
                titleView.setText(item.getTitle());
                hashtagsView.setText(item.getHashtags());
            }

            // A resmashed-by id above zero marks a repost and shows the banner. Otherwise the
            // banner is hidden.
            if (item.getResmashedByUserId() > 0) {
                resmashedContainerView.setVisibility(View.VISIBLE);
                resmashedByView.setOnClickListener(onClickListener);
                resmashedByView.setTag(item);

                final SpannableString usernameSb = new SpannableString(item.getResmashedByUsername());
                final String timestamp = DateUtils.formatForView(item.getResmashedOnDate());
                final SpannableString timestampSb = new SpannableString(timestamp);
                // Each span covers its whole string. Example: the name "ann" is colored white from
                // 0 to 3.
                usernameSb.setSpan(new ForegroundColorSpan(Color.WHITE), 0, item.getResmashedByUsername().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                timestampSb.setSpan(new ForegroundColorSpan(Color.WHITE), 0, timestamp.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                // Produces the reposted-by label, a line break, then the white user name, the
                // on-the word and the white date, with single spaces between them.
                final SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(context.getString(R.string.reposted_by));
                sb.append("\n");
                sb.append(usernameSb);
                sb.append(" ");
                sb.append(context.getString(R.string.on_the));
                sb.append(" ");
                sb.append(timestampSb);
                resmashedByView.setText(sb);

            } else {
                resmashedContainerView.setVisibility(View.GONE);
            }

            GlideUtils.loadImage(context, item.getVideoPreview(), thumbVideo);
            thumbVideo.setOnClickListener(onClickListener);

            // Starts from the thumbnail state. The check below switches to the player only for the
            // item being streamed.
            thumbVideo.setVisibility(View.VISIBLE);
            videoViewParent.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);

            // On the streaming item's row, the player replaces the thumbnail. Both branches of the
            // inner check leave the progress overlay as it was, so a spinner shown by
            // loadStreamingVideo stays until onPrepared or onError hides it.
            if (playingVideo != null && playingVideo.equals(item)) {
                thumbVideo.setVisibility(View.GONE);
                videoViewParent.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.VISIBLE);
                if (progressLayout.getVisibility() == View.VISIBLE) {
                    progressLayout.setVisibility(View.VISIBLE);
                } else {
                    progressLayout.setVisibility(View.GONE);
                }
            } else {
                // Every other row shows its thumbnail, and its player and spinner are hidden.
                thumbVideo.setVisibility(View.VISIBLE);
                videoViewParent.setVisibility(View.GONE);
                videoView.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
            }

            // Gives the thumbnail everything loadStreamingVideo needs to find this row's spinner,
            // item, player and container from the clicked view alone. The tags are rewritten on
            // each bind so they follow the recycled item.
            thumbVideo.setTag(R.id.tag_progress, progressLayout);
            thumbVideo.setTag(R.id.tag_video_entity, item);
            thumbVideo.setTag(R.id.tag_video_view, videoView);
            thumbVideo.setTag(R.id.tag_video_view_container, videoViewParent);
        }

        /**
         * Counters are formatted by Formatter.getTotalsInK. The like button's selected state
         * mirrors isLikedByMe, so likeVideo's local flip shows after its rebind.
         */
        private void setSocialData(VideoEntity item) {
            viewsTotalView.setText(Formatter.getTotalsInK(item.getViewedTotal()));
            resmashTotalView.setText(Formatter.getTotalsInK(item.getResmashTotal()));
            likesTotalView.setText(Formatter.getTotalsInK(item.getLikeTotal()));
            commentTotalView.setText(Formatter.getTotalsInK(item.getCommentTotal()));

            resmashView.setOnClickListener(onClickListener);
            resmashView.setTag(item);
            likesView.setSelected(item.isLikedByMe());
            likesView.setTag(item);
            likesView.setOnClickListener(onClickListener);

            commentView.setTag(item);
            commentView.setOnClickListener(onClickListener);

        }

        /**
         * Each row's controller controls this row's player and is anchored to its container.
         */
        void setupVideoView(Context context, TextureVideoView videoView, View videoViewParent) {

            // create the media controller
            MediaController mediaController = new MediaController(context);

            // provide the media controller a reference to the component to be controlled, so it can pass commands
            mediaController.setAnchorView(videoViewParent);
            mediaController.setMediaPlayer(videoView);

            // link the media-controller to the video view
            videoView.setMediaController(mediaController);
        }

        /**
         * Asks UserManager on every bind, unlike myUserId, which the constructor reads once.
         */
        boolean isFollowing(long userIdToCheck) {
            return UserManager.getInstance(TimelineAdapter.this.getContext()).isFollowing(userIdToCheck);
        }
    }

    /**
     * Play handler that plays the entity's own URL. Unlike loadStreamingVideo, it only hides the
     * previous player without stopping it, and it shows the new player and container at once. It
     * uses the same thumbnail tags and the same playing-state fields.
     */
    View.OnClickListener onPlayVideoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final VideoEntity videoEntity = (VideoEntity) v.getTag(R.id.tag_video_entity);
            if (playingVideoView != null) {
                playingVideoView.setVisibility(View.GONE);
                playingVideoViewContainer.setVisibility(View.GONE);
            }
            final TextureVideoView videoView = (TextureVideoView) v.getTag(R.id.tag_video_view);
            final View progressLayout = (View) v.getTag(R.id.tag_progress);
            final FrameLayout videoViewContainer = (FrameLayout) v.getTag(R.id.tag_video_view_container);
            v.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
            videoViewContainer.setVisibility(View.VISIBLE);
            playingVideoView = videoView;
            playingVideo = videoEntity;
            playingVideoViewContainer = videoViewContainer;

            // The spinner is hidden and playback starts only once the media is prepared.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d("TimelineAdapter.onVideoClickListener", "onPrepared");
                    progressLayout.setVisibility(View.GONE);
                    mp.start();
                }
            });

            videoView.setVideoPath(videoEntity.getVideoUrl());
            // The error callback clears the playing state and rebinds, which restores the
            // thumbnail. Returning true marks the error as handled.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getContext(), R.string.impossible_load_video, Toast.LENGTH_LONG).show();
                    playingVideo = null;
                    playingVideoView = null;
                    playingVideoViewContainer = null;
                    notifyDataSetChanged();
                    return true;
                }
            });

            // Counts a view for every play started here, including one by a logged-out user.
            sendVideoViewed(videoEntity, UserManager.getInstance(getContext()).getUserId(), videoEntity.get_id());

        }
    };

    /**
     * Fills the video_info format string with five arguments in this order: author, formatted
     * creation date, language code, title and hashtags. The dialog has no title and one OK button.
     */
    protected void showInfoDialog(VideoEntity videoEntity) {
        showDialog(null, String.format(
                getContext().getString(R.string.video_info),
                videoEntity.getAuthorName(),
                DateUtils.formatForView(videoEntity.getCreationDate()),
                videoEntity.getLanguageCode(),
                videoEntity.getTitle(),
                videoEntity.getHashtags()),
                null
                );
    }

    /**
     * myUserId != userId unboxes myUserId, so the ids are compared by value. Example: with
     * myUserId 12, tapping a name with id 12 opens nothing, and id 30 opens that user's timeline.
     * When nobody is logged in, any id opens.
     */
    protected void startUserTimelineActivity(long userId, String authorImageURL, String authorName) {
        if (myUserId == null) {
            // not logged in
            getContext().startActivity(UserTimelineActivity.newIntent(getContext(), userId, authorName, authorImageURL));
        } else if (myUserId != userId) {
            getContext().startActivity(UserTimelineActivity.newIntent(getContext(), userId, authorName, authorImageURL));
        }
    }

    protected void startCommentListActivity(long videoId, long videoOwnerId) {
        getContext().startActivity(CommentListActivity.newIntent(getContext(), videoId, videoOwnerId));
    }

    /**
     * isFollowRequest is true from the follow button and false from the unfollow button. On
     * success the list is rebound so setUserData shows the other button. A failed response and a
     * thrown error both end in the generic error dialog.
     */
    protected void followUser(final VideoEntity videoEntity, boolean isFollowRequest) {
        final Long myUserId = UserManager.getInstance(getContext()).getUserId();
        new FollowUserService(getContext(), myUserId, videoEntity.getUserId(), isFollowRequest)
                .setPlsWaitDialog(new PlsWaitDialog(getContext()))
                .setListener(new RemoteService.Listener<Void>() {
                    @Override
                    public void onSuccess(String controller, String method, RemoteService.Response<Void> response) {
                        Log.d(TimelineAdapter.class.getName(), "onSuccess: " + response);
                        notifyDataSetChanged();
                        if (onFollowUserListener != null) {
                            onFollowUserListener.onFollowUserListener();
                        }
                    }

                    @Override
                    public void onFail(String controller, String method, RemoteService.Response<Void> response) {
                        Log.d(TimelineAdapter.class.getName(), "onFail: " + response);
                        showGenericErrorDialog();
                    }

                    @Override
                    public void onError(String controller, String method, Throwable cause) {
                        Log.d(TimelineAdapter.class.getName(), "onError: " + cause);
                        showGenericErrorDialog();
                    }
                })
                .start();
    }

    /**
     * A successful response can still carry the already-reported code, which gets its own message.
     * Any other success shows the report-success text.
     */
    protected void reportVideo(VideoEntity videoEntity) {
        final Long myUserId = UserManager.getInstance(getContext()).getUserId();
        new ReportVideoService(getContext(), myUserId, videoEntity.get_id(), true)
                .setPlsWaitDialog(new PlsWaitDialog(getContext()))
                .setListener(new RemoteService.Listener<Void>() {
                    @Override
                    public void onSuccess(String controller, String method, RemoteService.Response<Void> response) {
                        Log.d(TimelineAdapter.class.getName(), "onSuccess: " + response);
                        if (ReportVideoService.ALREADY_REPORTED == response.code) {
                            showDialog(null, getContext().getString(R.string.video_already_reported), null);
                        } else {
                            showDialog(null, getContext().getString(R.string.report_video_success), null);
                        }
                    }

                    @Override
                    public void onFail(String controller, String method, RemoteService.Response<Void> response) {
                        Log.d(TimelineAdapter.class.getName(), "onFail: " + response);
                        showGenericErrorDialog();
                    }

                    @Override
                    public void onError(String controller, String method, Throwable cause) {
                        Log.d(TimelineAdapter.class.getName(), "onError: " + cause);
                        showGenericErrorDialog();
                    }
                })
                .start();
    }

    /**
     * A null listener is allowed. The OK button then only dismisses the dialog, as AlertDialog
     * buttons do.
     */
    private void showDialog(String title, String message, DialogInterface.OnClickListener onPositiveClickListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onPositiveClickListener);
        alertDialogBuilder.show();
    }

    /**
     * Same as the three-argument overload, plus a Cancel button whose null listener just
     * dismisses.
     */
    private void showDialog(String title, String message, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onPositiveClickListener)
                .setNegativeButton(R.string.cancel, onNegativeClickListener);
        alertDialogBuilder.show();
    }

    private void showGenericErrorDialog() {
        showDialog(getContext().getString(R.string.generic_error_title), getContext().getString(R.string.generic_error_message), null);
    }

    /**
     * Shares the local copy of the video if it already exists. Otherwise it downloads the file
     * first, with a wait dialog, and then shares that same file.
     */
    private void shareVideo(VideoEntity videoEntity) {
        final File videoFile = ContentFacade.getVideoFile(videoEntity.get_id());
        if (videoFile.exists()) {
            getContext().startActivity(IntentUtils.getShareVideoIntent(videoFile));
        } else {
            new DownloadVideoTask(getContext(), videoEntity) {
                @Override
                protected void onPostExecute(Throwable throwable) {
                    super.onPostExecute(throwable);
                    // The gallery-changed event is sent after every download attempt, whether it
                    // failed or not.
                    EventBus.bindGalleryChanged(context);
                    if (throwable != null) showGenericErrorDialog();
                    else TimelineAdapter.this.getContext().startActivity(IntentUtils.getShareVideoIntent(videoFile));
                }
            }
                    .enablePWDialog()
                    .execute();
        }
    }

    /**
     * Sends the repost request with false for this video. On success the host reloads through the
     * update listener, since this adapter does not drop the row itself.
     */
    private void removeFromTimeline(VideoEntity videoEntity) {
        final Long myUserId = UserManager.getInstance(getContext()).getUserId();
        new ResmashVideoService(getContext(), myUserId, videoEntity.get_id(), false)
                .setPlsWaitDialog(new PlsWaitDialog(getContext()))
                .setListener(new RemoteService.Listener<Void>() {
                    @Override
                    public void onSuccess(String controller, String method, RemoteService.Response<Void> response) {
                        Log.d("TimelineAdapter.removeFromTimeline", "onSuccess: " + response);

                        if (onUpdateVideoFromServerListener != null) {
                            onUpdateVideoFromServerListener.onUpdateVideoFromServer();
                        }
                    }

                    @Override
                    public void onFail(String controller, String method, RemoteService.Response<Void> response) {
                        Log.d("TimelineAdapter.removeFromTimeline", "onFail: " + response);
                        showGenericErrorDialog();
                    }

                    @Override
                    public void onError(String controller, String method, Throwable cause) {
                        Log.d("TimelineAdapter.removeFromTimeline", "onError: " + cause);
                        showGenericErrorDialog();
                    }
                })
                .start();
    }

    /**
     * Only opens the upload screen with the item. No server call is made here.
     */
    private void repostVideo(VideoEntity videoEntity) {
        getContext().startActivity(UploadVideoActivity.newIntent(getContext(), videoEntity));
    }

    /**
     * Updates the item before the server answers. Example: 10 likes and not liked becomes liked
     * with 11, and pressing again gives back 10 and not liked. Server failures are only logged, so
     * the local change stays as it is.
     */
    private void likeVideo(final VideoEntity videoEntity) {

        final boolean isLikeAction = !videoEntity.isLikedByMe();

        videoEntity.setIsLikedByMe(isLikeAction);
        int likesTotal = videoEntity.getLikeTotal();
        if (isLikeAction) {
            likesTotal++;
            videoEntity.setLikeTotal(likesTotal);
        } else {
            likesTotal--;
            videoEntity.setLikeTotal(likesTotal);
        }

        notifyDataSetChanged();

        new LikeVideoService(getContext(), UserManager.getInstance(getContext()).getUserId(), videoEntity.get_id(), isLikeAction)
                .setListener(new RemoteService.Listener<Void>() {
                    @Override
                    public void onSuccess(String controller, String method, RemoteService.Response<Void> response) {
                        Log.d("TimelineAdapter.LikeVideoService.onSuccess", "Response: " + response);
                    }

                    @Override
                    public void onFail(String controller, String method, RemoteService.Response<Void> response) {
                        Log.d("TimelineAdapter.LikeVideoService.onFail", "Response: " + response);
                    }

                    @Override
                    public void onError(String controller, String method, Throwable cause) {
                        Log.d("TimelineAdapter.LikeVideoService.onError", "onError: " + cause);
                    }
                })
                .start();
    }

    /**
     * Asks for confirmation first. The user id is read before the dialog, and the delete request
     * is sent only after OK.
     */
    private void deleteVideo(final VideoEntity videoEntity) {
        final Long myUserId = UserManager.getInstance(getContext()).getUserId();
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.delete_video_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new DeleteUserVideoService(getContext(), myUserId)
                                .setVideoId(videoEntity.get_id())
                                .setPlsWaitDialog(new PlsWaitDialog(getContext()))
                                .setListener(new RemoteService.Listener<Void>() {
                                    @Override
                                    public void onSuccess(String controller, String method, RemoteService.Response<Void> response) {
                                        Log.d("ProfileFragment.DeleteUserVideoService.onSuccess", "Response: " + response);

                                        if (onUpdateVideoFromServerListener != null) {
                                            onUpdateVideoFromServerListener.onUpdateVideoFromServer();
                                        }
                                    }

                                    @Override
                                    public void onFail(String controller, String method, RemoteService.Response<Void> response) {
                                        Log.d("ProfileFragment.DeleteUserVideoService.onFail", "Response: " + response);
                                        showGenericErrorDialog();

                                    }

                                    @Override
                                    public void onError(String controller, String method, Throwable cause) {
                                        Log.d("ProfileFragment.DeleteUserVideoService.onError", "onError: " + cause);
                                        showGenericErrorDialog();

                                    }
                                })
                                .start();
                    }
                })
                .show();
    }

    /**
     * Raises the local count and rebinds before the request goes out. Example: 99 views shows 100
     * at once. A null viewer id, meaning no user is logged in, is sent as 0. Failures are only
     * logged, so the local count stays raised.
     */
    void sendVideoViewed(VideoEntity video, Long viewedByUserId, Long videoId) {

        int viewedTotal = video.getViewedTotal();
        viewedTotal++;
        video.setViewedTotal(viewedTotal);
        notifyDataSetChanged();

        new UpdateViewVideoCountService(getContext(), viewedByUserId == null ? 0L : viewedByUserId, videoId)
                .setListener(new RemoteService.Listener<Void>() {
                    @Override
                    public void onSuccess(String controller, String method, RemoteService.Response<Void> response) {
                        Log.d("TimelineAdapter.UpdateViewVideoCountService", "onSuccess: " + response);
                    }

                    @Override
                    public void onFail(String controller, String method, RemoteService.Response<Void> response) {
                        Log.d("TimelineAdapter.UpdateViewVideoCountService", "onFail: " + response);
                    }

                    @Override
                    public void onError(String controller, String method, Throwable cause) {
                        Log.d("TimelineAdapter.UpdateViewVideoCountService", "onError: " + cause);
                    }
                })
                .start();
    }

    /**
     * Stops and suspends any previous stream before the clicked row becomes the playing one. Only
     * the thumbnail is hidden and the spinner shown here. The rebind triggered by sendVideoViewed
     * runs setVideoData, which finds playingVideo equal to this item and shows the container and
     * player.
     */
    private void loadStreamingVideo(View v, VideoEntity videoEntity) {

        Log.d("TimelineAdapter.onClick", "ENTRY");

        if (playingVideoView != null) {
            playingVideoView.setVisibility(View.GONE);
            playingVideoViewContainer.setVisibility(View.GONE);
            playingVideoView.stopPlayback();
            playingVideoView.suspend();
        }
        final TextureVideoView videoView = (TextureVideoView) v.getTag(R.id.tag_video_view);
        final View progressLayout = (View) v.getTag(R.id.tag_progress);
        final FrameLayout videoViewContainer = (FrameLayout) v.getTag(R.id.tag_video_view_container);

        playingVideoView = videoView;
        playingVideo = videoEntity;
        playingVideoViewContainer = videoViewContainer;

        v.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
        videoViewContainer.setVisibility(View.GONE);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d("TimelineAdapter.onVideoClickListener", "onPrepared");
                progressLayout.setVisibility(View.GONE);
                mp.start();
            }
        });

        // Streams through the service host instead of the entity's URL. Example: video id 314 ends
        // the path with getVideoStream?videoId=314 under the utility controller.
        final String videoUrl = RemoteService.serviceUrl(FaceSmashApp.serviceHost(), "utility", "getVideoStream?videoId=" + videoEntity.get_id());
        videoView.setVideoPath(videoUrl);
        // On failure the playing state is cleared and the list rebound, so the row falls back to
        // its thumbnail and a long toast explains why.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(getContext(), R.string.impossible_load_video, Toast.LENGTH_LONG).show();
                playingVideo = null;
                playingVideoView = null;
                playingVideoViewContainer = null;
                notifyDataSetChanged();
                return true;
            }
        });

        sendVideoViewed(videoEntity, UserManager.getInstance(getContext()).getUserId(), videoEntity.get_id());

    }
}
