/*
 * Plays one local video file and lets the user share, upload or delete it, next to the current
 * user's name, language and icon. onCreate reads the path extra set by the newIntent factories and
 * builds videoFile from it, then wires the player and the user panel. Every later share, upload
 * and delete step works on that same path. The share buttons go through startShareVideoActivity,
 * which asks for login before opening UploadVideoActivity. While an UploadVideoFragment is on the
 * back stack, Back pops it and onResume keeps the playback controls hidden.
 */
package it.tgs.facesmash.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdView;

import it.tgs.facesmash.EventBus;
import it.tgs.facesmash.R;
import it.tgs.facesmash.UploadQueueWrapper;
import it.tgs.facesmash.bean.ShareItem;
import it.tgs.facesmash.bean.User;
import it.tgs.facesmash.layout.fragment.UploadVideoFragment;
import it.tgs.facesmash.utils.AnalyticsUtils;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.facesmash.utils.Formatter;
import it.tgs.facesmash.utils.GlideUtils;
import it.tgs.facesmash.utils.IntentUtils;
import it.tgs.facesmash.utils.LocaleUtils;
import it.tgs.facesmash.utils.PreferencesManager;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.util.Log;
import it.tgs.library.util.StringUtils;
import it.tgs.library.util.ToastUtils;

import java.io.File;
import java.util.Locale;

public class PlayVideoActivity extends BaseActivity implements View.OnClickListener, UploadVideoFragment.Listener {

    /**
     * Intent keys: FROM_RECORDER is used as the intent action rather than an extra, and the mask
     * and audio ids are read only when that action is set.
     */
    private static final String VIDEO_PATH = "video_path";
    private static final String FROM_RECORDER = "from_recorder";
    private static final String MASK_ID = "mask_id";
    private static final String AUDIO_ID = "audio_id";
    /**
     * Raw path string from the intent; it feeds the video URI, the upload request and the delete
     * step, while videoFile, built from it in onCreate, feeds the share steps and timestamp.
     */
    private String videoPath;
    private File videoFile;
    /**
     * Created in setupVideoView during onCreate, before onResume or showUploadFragment call hide
     * on it.
     */
    private MediaController mediaController;

    public static Intent newIntent(Context context, String videoPath) {
        return new Intent(context, PlayVideoActivity.class)
                .putExtra(VIDEO_PATH, videoPath);
    }

    /**
     * Passes the absolute path, whereas newIntentFromRecorder passes getPath, which stays relative
     * if the File was relative.
     */
    public static Intent newIntent(Context context, File videoFile) {
        return newIntent(context, videoFile.getAbsolutePath());
    }

    /**
     * Setting the action is what makes onPrepared report playback analytics with these two ids;
     * without it they are never read.
     */
    public static Intent newIntentFromRecorder(Context context, File videoFile, long maskId, long audioId) {
        return newIntent(context, videoFile.getPath()).setAction(FROM_RECORDER).putExtra(MASK_ID, maskId).putExtra(AUDIO_ID, audioId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play_video);
        setDisplayHomeAsUpEnabled(true);

        setupAdView((AdView) findViewById(R.id.adView));

        videoPath = getIntent().getStringExtra(VIDEO_PATH);
        Log.d("PlayVideoActivity.onCreate", "videoPath = " + videoPath);

        // A missing path stops creation here, so videoFile is non-null in every method that runs
        // afterwards.
        if (videoPath == null) {
            throw new UnsupportedOperationException("No video path specified");
        }
        else {
            videoFile = new File(videoPath);
        }

        VideoView videoView = (VideoView)findViewById(R.id.video_view);
        setupVideoView(videoView);
        setupUserView();

        // The rate prompt appears on each creation of this screen until preferences record the app
        // as rated.
        if (!PreferencesManager.getInstance(this).isRatedApp()) {
            DialogUtils.showRateDialog(this);
        }
    }

    @Override
    public void onUploadVideoClick(String title, String hashtags) {

        Log.d("PlayVideoActivity.onUploadVideoClick", title);
        Log.d("PlayVideoActivity.onUploadVideoClick", hashtags);

        uploadVideo(title, hashtags);
        // The upload itself runs in the shared queue, so leaving the screen right after queuing
        // does not cancel it.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public void onCancelClick() {
        hideUploadFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the playback controls hidden while the upload fragment is on screen after
        // returning to the activity.
        if (fragmentIsShowing())
            mediaController.hide();
    }

    @Override
    public void onBackPressed() {
        // Back first pops the upload fragment; only with an empty back stack does it leave the
        // activity.
        if (fragmentIsShowing())
            hideUploadFragment();
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Each share button maps to one ShareItem; clicks from any other view id do nothing.
        switch (v.getId()) {

            case R.id.share_fb_btn:
                startShareVideoActivity(ShareItem.FACEBOOK);
                break;

            case R.id.share_instagram_btn:
                startShareVideoActivity(ShareItem.INSTAGRAM);
                break;

            case R.id.share_whatsapp_btn:
                startShareVideoActivity(ShareItem.WHATSAPP);
                break;

            case R.id.share_btn:
                startShareVideoActivity(ShareItem.OTHERS);
                break;
        }
    }

    /**
     * notes receives the hashtags string from onUploadVideoClick; user id and locale code come
     * from the stored user, and the request carries the path string as passed in the intent.
     */
    private void uploadVideo(String title, String notes) {
        long userId = UserManager.getInstance(this).getUserId();
        String localeCode = UserManager.getInstance(this).getUser().getLocaleCode();

        UploadQueueWrapper.getInstance().addRequest(this, userId, localeCode, title, notes, videoPath);
    }

    private void startShareVideoActivity(ShareItem selectedShare) {
        // A user who is not logged in gets the login prompt and no navigation happens.
        if (UserManager.getInstance(this).isUserNotLoggedIn()) {
            DialogUtils.showRequiredLoginDialog(this);
        } else {
            startActivity(UploadVideoActivity.newIntent(this, videoFile, selectedShare));
        }
    }

    /**
     * Lists ShareItem.SEND_ITEMS in a dialog; the tapped item performs its own share of videoFile,
     * and a null item at that position is skipped.
     */
    private void showSendVideoDialog() {
        ArrayAdapter<ShareItem> adapter = new ArrayAdapter<ShareItem>(
                this,
                android.R.layout.simple_list_item_1,
                ShareItem.SEND_ITEMS);

        new AlertDialog.Builder(this)
                .setTitle(R.string.send)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                ShareItem item = adapter.getItem(position);
                                if (item != null) {
                                    item.onShare(getThisActivity(), videoFile);
                                }
                            }
                        }
                ).show();
    }

    private void setupVideoView(VideoView videoView) {

        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        mediaController.setMediaPlayer(videoView);

        // The path is parsed as-is, so a plain file path gives a URI with no scheme.
        Uri videoUri = Uri.parse(videoPath);

        videoView.setMediaController(mediaController);
        videoView.setVideoURI(videoUri);

        // Read once and kept final so the anonymous prepared listener can use it.
        final String action = getIntent().getAction();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                // Recorder playback reports the mask id, audio id (each -1 if its extra is absent)
                // and the duration in milliseconds.
                if (FROM_RECORDER.equals(action)) {
                    long maskId = getIntent().getLongExtra(MASK_ID, -1);
                    long audioId = getIntent().getLongExtra(AUDIO_ID, -1);
                    AnalyticsUtils.sendVideoPlayed(PlayVideoActivity.this, maskId, audioId, mp.getDuration());
                }

                // With autoplay on, the video starts and loops; otherwise it seeks to 1 ms so a
                // frame is shown without starting playback.
                if (PreferencesManager.getInstance(PlayVideoActivity.this).isAutoplay()) {
                    mp.start();
                    mp.setLooping(true);
                } else {
                    mp.seekTo(1);
                }

                // Controls appear once the player is prepared, in both the autoplay and paused
                // cases.
                mediaController.show();
            }
        });
    }

    /**
     * The timestamp comes from the file's last-modified time, which File reports as 0 when the
     * file does not exist.
     */
    private void setupUserView() {
        User user = UserManager.getInstance(this).getUser();

        // set default, will be overwritten by user data
        ((TextView) findViewById(R.id.country_view)).setText(Locale.getDefault().getDisplayLanguage());
        ((TextView) findViewById(R.id.timestamp_view)).setText(Formatter.getTimeAgo(this, videoFile.lastModified()));

        if (user != null) {

            ((TextView) findViewById(R.id.username_view)).setText(user.getUserName());

            // An empty or null locale code leaves the device language shown.
            if (StringUtils.isNotEmpty(user.getLocaleCode())) {
                ((TextView) findViewById(R.id.country_view)).setText(
                        LocaleUtils.formatLanguageForView(user.getLocaleCode()));
            }

            GlideUtils.loadUserIcon(this, user, (ImageView) findViewById(R.id.user_icon_view));
        }
    }

    /**
     * Hides the controls first, then adds the fragment over the whole content area; adding it to
     * the back stack is what lets fragmentIsShowing and Back detect and remove it.
     */
    private void showUploadFragment() {
        mediaController.hide();
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_down, R.animator.slide_up, R.animator.slide_down, R.animator.slide_up)
                .add(android.R.id.content, new UploadVideoFragment())
                .addToBackStack(null)
        .commit();
    }

    /**
     * Any back-stack entry counts as the upload fragment, since showUploadFragment is what pushes
     * entries here.
     */
    boolean fragmentIsShowing() {
        return getFragmentManager().getBackStackEntryCount() > 0;
    }

    /**
     * popBackStack is queued, so the fragment is removed after this call returns.
     */
    private void hideUploadFragment() {
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_play_video, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Confirming deletes the file at videoPath; success needs the file to exist and the delete
        // to succeed, then it signals a gallery change and navigates up, otherwise it shows the
        // failure toast.
        if (item.getItemId() == R.id.action_delete) {
            DialogUtils.showAlert(this, R.string.dialog_delete_video_title, R.string.dialog_delete_video_message,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            File file = new File(videoPath);
                                            if (file.exists() && file.delete()) {
                                                ToastUtils.show(thisActivity(), getString(R.string.delete_video_success));
                                                EventBus.bindGalleryChanged(thisActivity());
                                                NavUtils.navigateUpFromSameTask(thisActivity());
                                            }
                                            else {
                                                ToastUtils.show(thisActivity(), getString(R.string.delete_video_fail));
                                            }
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    },
                                    null);
        }
        // Every item, including delete, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the share analytics event, then opens the Facebook share dialog with the local file
     * URI and a fixed hashtag title.
     */
    private void shareVideoFacebook(File videoFile) {

        AnalyticsUtils.sendShareFacebook(this);

        ShareVideo shareVideo = new ShareVideo.Builder()
                .setLocalUrl(Uri.fromFile(videoFile))
                .build();
        ShareVideoContent shareVideoContent = new ShareVideoContent.Builder()
                .setVideo(shareVideo)
                .setContentTitle("#facesmash")
                .build();

        ShareDialog.show(this, shareVideoContent);
    }

    /**
     * Targets the Instagram app by package name; the analytics event is sent before startActivity,
     * so an attempt is recorded even when the app is missing and the toast is shown.
     */
    private void shareVideoInstagram(File videoFile) {
        final String PACKAGE = "com.instagram.android";
        Intent intent = IntentUtils.getShareVideoIntent(videoFile, PACKAGE);

        try {
            AnalyticsUtils.sendShareInstagram(this);
            startActivity(intent);
        }
        catch(ActivityNotFoundException e) {
            ToastUtils.show(this, R.string.app_not_present);
        }
    }
}
