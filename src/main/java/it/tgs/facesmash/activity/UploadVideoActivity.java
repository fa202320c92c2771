/*
 * Lets the user publish a newly recorded video file or republish an existing server video, and
 * optionally share it afterwards through one chosen share target. The mode arrives in the
 * launching intent and decides both how onCreate sets up the screen and what the publish button
 * does. Publishing queues an upload of the local file and then shares at once. Republishing calls
 * the resmash service and moves on to sharing only in its success callback, first downloading the
 * video when no cached copy exists. The nested adapter shows the share targets as switches, holds
 * at most one selection, and the activity reads that selection when the button is tapped.
 */
package it.tgs.facesmash.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import it.tgs.facesmash.EventBus;
import it.tgs.facesmash.R;
import it.tgs.facesmash.UploadQueueWrapper;
import it.tgs.facesmash.bean.ShareItem;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.layout.view.BlurringView;
import it.tgs.facesmash.layout.view.PlsWaitDialog;
import it.tgs.facesmash.layout.widget.recyclerview.RecyclerViewAdapter;
import it.tgs.facesmash.model.VideoEntity;
import it.tgs.facesmash.service.DownloadVideoTask;
import it.tgs.facesmash.service.ResmashVideoService;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.facesmash.utils.GlideUtils;
import it.tgs.facesmash.utils.ThumbUtils;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.service.RemoteService;
import it.tgs.library.util.BitmapUtils;
import it.tgs.library.util.Log;
import it.tgs.library.util.ToastUtils;

import java.io.File;

public class UploadVideoActivity extends BaseActivity {

    private static final String EXTRA_MODE = "EXTRA_MOD";
    private static final String EXTRA_VIDEO_ENTITY = "EXTRA_VIDEO_ENTITY";
    private static final String EXTRA_VIDEO_FILE = "EXTRA_VIDEO_FILE";
    private static final String EXTRA_SELECTED_SHARE = "EXTRA_SELECTED_SHARE";

    /**
     * Stored under EXTRA_MODE and read by both onCreate and onPublishClick. Any other value matches
     * neither switch, so the publish button does nothing.
     */
    public static final int POST = 200;
    public static final int RE_POST = 201;

    /**
     * Created in onCreate through setupShareItems, so it is non-null by the time either publish
     * path reads the selection.
     */
    private ShareListAdapter adapter;
    /**
     * Set only in POST mode and null in RE_POST mode, where the file to share comes from
     * ContentFacade instead.
     */
    private File videoFile;
    /**
     * Set only in RE_POST mode; its id keys both the resmash request and the cached video file
     * lookup.
     */
    private VideoEntity video;
    /**
     * Read from the intent once in onCreate; it is -1 when the extra is missing.
     */
    private int uploadMode;

    /**
     * Builds a POST-mode launch intent; the file and the optional preselected share item travel as
     * Serializable extras and are read back in onCreate.
     */
    public static Intent newIntent(Context context, File videoFile, ShareItem selectedShare) {
        return new Intent(context, UploadVideoActivity.class)
                .putExtra(EXTRA_MODE, POST)
                .putExtra(EXTRA_VIDEO_FILE, videoFile)
                .putExtra(EXTRA_SELECTED_SHARE, selectedShare);
    }

    /**
     * Builds a RE_POST-mode launch intent carrying the video as a Parcelable; no share item is
     * preselected in this mode.
     */
    public static Intent newIntent(Context context, VideoEntity video) {
        return new Intent(context, UploadVideoActivity.class)
                .putExtra(EXTRA_MODE, RE_POST)
                .putExtra(EXTRA_VIDEO_ENTITY, video);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_video);
        setDisplayHomeAsUpEnabled(true);
        TextView btnPublish = (TextView) findViewById(R.id.btn_publish);
        ShareItem selectedShare = null;
        // With the -1 default no case matches, so videoFile and video both stay null and the
        // button keeps its layout text.
        uploadMode = getIntent().getIntExtra(EXTRA_MODE, -1);
        switch (uploadMode) {
            case POST:
                btnPublish.setText(R.string.publish);
                videoFile = (File) getIntent().getSerializableExtra(EXTRA_VIDEO_FILE);
                selectedShare = (ShareItem) getIntent().getSerializableExtra(EXTRA_SELECTED_SHARE);
                setupThumbAndBlurView(videoFile);
                break;
            case RE_POST:
                btnPublish.setText(R.string.republish);
                video = getIntent().getParcelableExtra(EXTRA_VIDEO_ENTITY);
                // Prefills the text fields with the existing title and hashtags so republishing
                // starts from the current values.
                setupVideoInfo(video.getTitle(), video.getHashtags());
                setupThumbAndBlurView(video);
                break;
        }
        // Runs after the switch so that a share item taken from a POST intent can preselect its
        // switch; in RE_POST mode it is null.
        setupShareItems((RecyclerView) findViewById(R.id.recycler_view), selectedShare);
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

    public void onPublishClick(View view) {
        switch (uploadMode) {
            case POST:
                publishVideo();
                break;
            case RE_POST:
                republishVideo();
                break;
        }
    }

    private void setupVideoInfo(String title, String hashtags) {
        ((EditText) findViewById(R.id.title_view)).setText(title);
        ((EditText) findViewById(R.id.hashtag_view)).setText(hashtags);
    }

    private void publishVideo() {
        String title = ((EditText) findViewById(R.id.title_view)).getText().toString();
        String hashtags = ((EditText) findViewById(R.id.hashtag_view)).getText().toString();
        {
            // Uses the file path as the key, so a second tap while the same file is still
            // uploading does not enqueue it twice; sharing or returning home still happens either
            // way.
            if (!UploadQueueWrapper.getInstance().isUploading(videoFile.getPath())) {
                long userId = UserManager.getInstance(this).getUserId();
                String localeCode = UserManager.getInstance(this).getUser().getLocaleCode();
                UploadQueueWrapper.getInstance().addRequest(this, userId, localeCode, title, hashtags, videoFile.getPath());
            }
            // Sharing does not wait for the upload: the local file goes to the share target right
            // away.
            if (adapter.getSelectedShare() != null) {
                shareVideo(videoFile);
            } else {
                returnToHomeActivity();
            }
        }
    }

    private void republishVideo() {
        String title = ((EditText) findViewById(R.id.title_view)).getText().toString();
        String hashtags = ((EditText) findViewById(R.id.hashtag_view)).getText().toString();
        // Unlike publishVideo, nothing follows this call directly; the next step runs only from
        // the service's success callback.
        resmashVideo(title, hashtags);
    }

    /**
     * Runs only after a successful resmash response, including the already-resmashed code. With a
     * share target chosen, it shares the cached file if it exists and otherwise downloads it
     * first; with none, it goes straight home.
     */
    private void completeRepublishVideo() {
        if (adapter.getSelectedShare() != null) {
            File videoFile = ContentFacade.getVideoFile(video.get_id());
            if (videoFile.exists()) {
                shareVideo(videoFile);
            } else {
                downloadVideo();
            }
        } else {
            returnToHomeActivity();
        }
    }

    private void setupShareItems(RecyclerView recyclerView, ShareItem selectedShare) {
        // Every entry of ShareItem.SHARE_ITEMS gets a row; setSelectedShare only records the item,
        // and onBindViewHolder later turns on the matching switch.
        adapter = new ShareListAdapter(this, ShareItem.SHARE_ITEMS);
        adapter.setSelectedShare(selectedShare);
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    private void setupThumbAndBlurView(File videoFile) {
        ImageView thumbVideo = (ImageView) findViewById(R.id.video_thumb);
        final ImageView blurredView = (ImageView) findViewById(R.id.blurred_image);
        // A null thumbnail leaves both image views empty and the blur view unconfigured.
        Bitmap thumbBitmap = ThumbUtils.createVideoThumbnail(videoFile.getPath(), 1);
        if (thumbBitmap != null) {
            thumbVideo.setImageBitmap(thumbBitmap);
            // Passes the full width and half the height to crop, so a 640x480 thumbnail gives a
            // 640x240 request for the blurred background.
            blurredView.setImageBitmap(BitmapUtils.crop(thumbBitmap, thumbBitmap.getWidth(), (thumbBitmap.getHeight() / 2), null, false));
            BlurringView blurringView = (BlurringView) findViewById(R.id.blurring_view);
            blurringView.setBlurredView(blurredView);
            blurringView.setDownsampleFactor(6);
            blurringView.setBlurRadius(20);
        }
    }

    /**
     * Unlike the File overload, the preview comes from a URL: Glide loads the sharp thumbnail
     * straight into its view and fetches a separate 200x200 bitmap asynchronously for the blurred
     * background.
     */
    private void setupThumbAndBlurView(VideoEntity video) {
        ImageView thumbVideo = (ImageView) findViewById(R.id.video_thumb);
        final ImageView blurredView = (ImageView) findViewById(R.id.blurred_image);
        GlideUtils.loadImage(this, video.getVideoPreview(), thumbVideo);
        GlideUtils.getBitmap(this, video.getVideoPreview(), 200, 200, new GlideUtils.TargetListener<Bitmap>() {
            @Override
            public void onResponse(Bitmap cacheFile) {
                blurredView.setImageBitmap(BitmapUtils.crop(cacheFile, cacheFile.getWidth(), (cacheFile.getHeight() / 2), null, false));
                BlurringView blurringView = (BlurringView) findViewById(R.id.blurring_view);
                blurringView.setBlurredView(blurredView);
                blurringView.setDownsampleFactor(6);
                blurringView.setBlurRadius(20);
                // Forces a redraw because the blur source is attached asynchronously, after the
                // view may already have drawn.
                blurringView.invalidate();
            }

            @Override
            public void onErrorResponse() {
                Log.d("setupThumbAndBlurView", "onErrorResponse");
            }
        });
    }

    private void resmashVideo(String title, String hashtags) {
        Long userId = UserManager.getInstance(this).getUserId();
        // Sends the edited title and hashtags with the video id, with a wait dialog from this
        // activity shown during the request.
        new ResmashVideoService(this, userId, video.get_id(), true)
                .setTitle(title)
                .setHashtags(hashtags)
                .setListener(new RemoteService.Listener<Void>() {

                    @Override
                    public void onSuccess(String controller, String serviceName, RemoteService.Response<Void> response) {
                        Log.d("UploadVideoActivity.onSuccess", "onSuccess: " + response);
                        // Both branches go on to completeRepublishVideo, so a video that was
                        // already resmashed can still be shared; only a new resmash broadcasts a
                        // user change.
                        if (ResmashVideoService.VIDEO_ALREADY_RESMASHED_CODE == response.code) {
                            ToastUtils.show(thisActivity(), R.string.video_already_resmashed);
                        } else {
                            ToastUtils.show(thisActivity(), R.string.video_resmash_success);
                            EventBus.bindUserChanged(thisActivity());
                        }
                        completeRepublishVideo();
                    }

                    @Override
                    public void onFail(String controller, String serviceName, RemoteService.Response<Void> response) {
                        Log.e("UploadVideoActivity.onFail", "onFail: " + response);
                        DialogUtils.showGenericError(thisActivity());
                    }

                    @Override
                    public void onError(String controller, String serviceName, Throwable cause) {
                        Log.e("UploadVideoActivity.onError", "cause: " + cause);
                        DialogUtils.showGenericError(thisActivity());
                    }

                }).setPlsWaitDialog(new PlsWaitDialog(this))
                .start();
    }

    /**
     * Callers reach this only with a non-null selection, because each checks getSelectedShare
     * first. The activity returns home right after handing the file to the share item.
     */
    private void shareVideo(File videoFile) {
        ShareItem shareItem = adapter.getSelectedShare();
        shareItem.onShare(getThisActivity(), videoFile);
        returnToHomeActivity();
    }

    /**
     * When the task finishes, shares the file at the cached path for this video id; a failed
     * download shows the generic error and shares nothing.
     */
    private void downloadVideo() {
        new DownloadVideoTask(this, video) {

            @Override
            protected void onPostExecute(Throwable throwable) {
                super.onPostExecute(throwable);
                if (throwable != null) DialogUtils.showGenericError(thisActivity());
                else shareVideo(ContentFacade.getVideoFile(UploadVideoActivity.this.video.get_id()));
            }

        }.enablePWDialog().execute();
    }

    public static class ShareListAdapter extends RecyclerViewAdapter<ShareItem, ShareListAdapter.ViewHolder>
            implements CompoundButton.OnCheckedChangeListener {

        /**
         * The chosen share item, which setSelectedShare may set before any row is bound.
         */
        private ShareItem selectedShare;
        /**
         * The switch that is currently on, kept so the next check can turn it off; null when none
         * is on.
         */
        private CompoundButton selectedSwitch;


        public static class ViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            ImageView iconView;
            SwitchCompat switchView;
            /**
             * Background behind the icon, tinted per item in onBindViewHolder.
             */
            Drawable rectDrawable;


            public ViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.share_title);
                iconView = (ImageView) itemView.findViewById(R.id.ic_share_icon);
                switchView = (SwitchCompat) itemView.findViewById(R.id.switch_view);
                // The getDrawable overload that takes a theme exists only from Lollipop, so older
                // releases use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    rectDrawable = itemView.getContext().getResources().getDrawable(R.drawable.rect_bg, null);
                } else {
                    rectDrawable = itemView.getContext().getResources().getDrawable(R.drawable.rect_bg);
                }
                iconView.setBackground(rectDrawable);
            }
        }

        public ShareListAdapter(Context context, ShareItem[] items) {
            super(context, items, R.layout.share_video_item);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(resId, parent, false);
            ViewHolder viewHolder = new ViewHolder(v);
            // The adapter is the listener for every row, which is how a single selection is kept
            // across rows.
            viewHolder.switchView.setOnCheckedChangeListener(this);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ShareItem item = items.get(position);
            Log.d("ShareListAdapter", "item: " + item);
            // The tag must be set before setChecked, because checking the switch fires
            // onCheckedChanged, which reads the item from this tag.
            holder.switchView.setTag(item);
            // Compares by identity; for the preselected item this turns the switch on, and the
            // listener then records that switch as selectedSwitch.
            holder.switchView.setChecked(item == selectedShare);
            holder.titleView.setText(context.getString(item.getNameResId()));
            holder.iconView.setImageResource(item.getDrawableResId());
            // SRC_IN keeps the drawable's shape and replaces its colour with the item's colour.
            holder.rectDrawable.setColorFilter(context.getResources().getColor(item.getColorResId()), PorterDuff.Mode.SRC_IN);
            holder.titleView.setText(context.getString(item.getNameResId()));
            holder.itemView.setTag(item);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning off the previous switch re-enters this method with isChecked false and
            // clears both fields, so the new values have to be assigned after that call, as they
            // are here.
            if (isChecked) {
                if (selectedSwitch != null) {
                    selectedSwitch.setChecked(false);
                }
                selectedSwitch = buttonView;
                selectedShare = (ShareItem) buttonView.getTag();
            } else {
                // Reached when the user turns off the active switch, which leaves no share target.
                selectedSwitch = null;
                selectedShare = null;
            }
        }

        public ShareItem getSelectedShare() {
            return selectedShare;
        }

        public void setSelectedShare(ShareItem selectedShare) {
            this.selectedShare = selectedShare;
        }
    }

}
