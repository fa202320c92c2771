/*
 * Drives the home, profile, timeline, comment, follow, search, upload and player screens under
 * Robolectric against a stub server. setUp registers a first user, uploads a 1 KB video for that
 * user and keeps its id from the world list, then registers a second user. After each action the
 * checks read the second user's likes, follows and videos from the server, so the screens are
 * expected to act as that user. Helpers read the next started intent by short class name or action
 * and press the positive button of the latest dialog of either AlertDialog kind. Screens load
 * asynchronously, so tests wait with waitUntil or settle and lay out views before clicking them.
 */
package it.tgs.facesmash.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import it.tgs.facesmash.EventBus;
import it.tgs.facesmash.R;
import it.tgs.facesmash.TestApp;
import it.tgs.facesmash.TestRunner;
import it.tgs.facesmash.bean.User;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.model.VideoEntity;
import it.tgs.facesmash.service.GetAllFollowForUser;
import it.tgs.facesmash.service.GetVideoCommentListService;
import it.tgs.facesmash.service.GetWorldVideoListService;
import it.tgs.facesmash.service.UploadVideoService;
import stubs.server.FaceSmashServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home, profile, timelines and the social screens, acted on as a user would.
 */
@RunWith(TestRunner.class)
public class SocialScreensTest {

    private FaceSmashServer server;
    /**
     * Registered first; owner of the video uploaded in setUp.
     */
    private User anna;
    /**
     * Registered last; the checks read this user's likes, follows and videos.
     */
    private User bruno;
    /**
     * Id of the uploaded video, read from the first entry of the world list right after the
     * upload.
     */
    private long annasVideo;

    @Before
    public void setUp() throws Throwable {
        server = TestApp.startServer();
        anna = TestApp.register("anna");
        File video = new File(TestApp.context().getCacheDir(), "anna.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[1024]);
        }
        new UploadVideoService(TestApp.context(), anna.getId(), "en", "anna's video", "#hi", video, null, null).execute();
        annasVideo = new GetWorldVideoListService(TestApp.context(), -1, null).execute().data[0].get_id();
        bruno = TestApp.register("bruno");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Intent next(Activity activity) {
        // Takes the intent off the queue, so each call consumes one; it is null when nothing was
        // started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent;
    }

    private static String started(Activity activity) {
        Intent intent = next(activity);
        // Explicit intents report their short class name, such as .activity.CommentListActivity;
        // implicit ones, like the contact-us mail, report their action instead.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
    }

    private VideoEntity world() throws Throwable {
        // Fetched with the second user's id, so isLikedByMe reflects that user; only the first
        // entry is returned.
        return new GetWorldVideoListService(TestApp.context(), bruno.getId(), null).execute().data[0];
    }

    private static void clickPositive() throws Throwable {
        android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
        // A screen may build either a framework or a support-library AlertDialog, so the cast
        // follows the dialog's real class; settle then lets the button's work finish.
        if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
    }

    @Test
    public void aTimelineRowsActions() throws Throwable {
        UserTimelineActivity timeline = Robolectric.buildActivity(UserTimelineActivity.class,
                UserTimelineActivity.newIntent(TestApp.context(), anna.getId(), "anna")).setup().get();
        ListView list = (ListView) timeline.findViewById(R.id.list_view);
        assertTrue(TestApp.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        // The first user's timeline holds one row, the uploaded video; layOut binds it so its
        // buttons can be found. The like is confirmed by fetching the world list again from the
        // server.
        View row = TestApp.layOut(timeline).findViewById(R.id.btn_like);
        row.performClick();
        assertTrue(TestApp.waitUntil(() -> world().isLikedByMe()));

        TestApp.layOut(timeline).findViewById(R.id.btn_comments).performClick();
        // Each started() call consumes one intent, so this check and the next see only the screen
        // their own button opened.
        assertEquals(".activity.CommentListActivity", started(timeline));
        TestApp.layOut(timeline).findViewById(R.id.btn_resmash).performClick();
        assertEquals(".activity.UploadVideoActivity", started(timeline));

        // the device's player: every stream lasts a second
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        // Playing the thumbnail's stream must make the server count exactly one view for the
        // video.
        TestApp.layOut(timeline).findViewById(R.id.thumb_view).performClick();
        assertTrue("the stream counts a view", TestApp.waitUntil(() -> server.getViews(annasVideo) == 1));

        View options = TestApp.layOut(timeline).findViewById(R.id.btn_video_options);
        options.performClick();
        // the popup hands the chosen item to the adapter, as the row's menu would
        android.support.v7.widget.PopupMenu popup = new android.support.v7.widget.PopupMenu(timeline, options);
        popup.inflate(R.menu.menu_timeline_other_video);
        it.tgs.facesmash.layout.adapter.TimelineAdapter adapter = (it.tgs.facesmash.layout.adapter.TimelineAdapter) list.getAdapter();
        // The adapter handles the copy item by putting a link with the video's stream id on the
        // system clipboard, read back here from the clipboard service.
        adapter.onMenuItemClick(popup.getMenu().findItem(R.id.action_copy_to_clipboard));
        ClipboardManager clipboard = (ClipboardManager) timeline.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("getVideoStream?videoId=" + annasVideo));
        // Reporting twice: the first confirmation files the report, and the second attempt ends in
        // a dialog with the already-reported message.
        adapter.onMenuItemClick(popup.getMenu().findItem(R.id.action_report));
        clickPositive();
        adapter.onMenuItemClick(popup.getMenu().findItem(R.id.action_report));
        clickPositive();
        assertEquals(timeline.getString(R.string.video_already_reported),
                ((android.widget.TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // The follow goes through the activity's click handler and is checked by asking the server
        // for the second user's follow list.
        timeline.onFollowClick(timeline.findViewById(R.id.btn_follow));
        assertTrue(TestApp.waitUntil(() -> new GetAllFollowForUser(TestApp.context(), bruno.getId()).execute().data.following.length == 1));
    }

    @Test
    public void commentsAreListedSentAndDeleted() throws Throwable {
        CommentListActivity comments = Robolectric.buildActivity(CommentListActivity.class,
                CommentListActivity.newIntent(TestApp.context(), annasVideo, anna.getId())).setup().get();
        RecyclerView list = (RecyclerView) comments.findViewById(R.id.recycler_view);
        TestApp.settle();
        ((EditText) comments.findViewById(R.id.comment_edit)).setText("great!");
        // Sending must put one comment both in the list and on the server.
        comments.findViewById(R.id.btn_comment_video).performClick();
        assertTrue(TestApp.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        assertEquals(1, new GetVideoCommentListService(TestApp.context(), annasVideo).execute().data.length);

        // Lays the list out so findViewHolderForAdapterPosition finds the holder for position 0.
        TestApp.layOut(comments);
        // A long press asks to delete the comment; confirming removes it from the list and from
        // the server.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        clickPositive();
        assertTrue(TestApp.waitUntil(() -> list.getAdapter().getItemCount() == 0));
        assertEquals(0, new GetVideoCommentListService(TestApp.context(), annasVideo).execute().data.length);
    }

    @Test
    public void followListsAndUserSearch() throws Throwable {
        SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class).setup().get();
        search.onQueryTextSubmit("ann");
        RecyclerView found = (RecyclerView) search.findViewById(R.id.recycler_view);
        // The query text must match exactly one user, and tapping that result opens the user's
        // timeline.
        assertTrue(TestApp.waitUntil(() -> found.getAdapter() != null && found.getAdapter().getItemCount() == 1));
        TestApp.layOut(search);
        found.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(".activity.UserTimelineActivity", started(search));

        FollowListActivity following = Robolectric.buildActivity(FollowListActivity.class,
                FollowListActivity.newIntentForFollowing(TestApp.context())).setup().get();
        TestApp.settle();
        // The follow is made through the service after the list has loaded, so the row can appear
        // only because onRefresh fetched the list again.
        new it.tgs.facesmash.service.FollowUserService(TestApp.context(), bruno.getId(), anna.getId(), true).execute();
        following.onRefresh();
        RecyclerView list = (RecyclerView) following.findViewById(R.id.recycler_view);
        assertTrue(TestApp.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        TestApp.layOut(following);
        // The row's unfollow button must leave the second user following nobody on the server.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_unfollow).performClick();
        assertTrue(TestApp.waitUntil(() -> new GetAllFollowForUser(TestApp.context(), bruno.getId()).execute().data.following.length == 0));
    }

    @Test
    public void homeProfileAndInfo() throws Throwable {
        // A small file created as a gallery video becomes the grid's last item, a File; clicking
        // that position must open the player.
        File recorded = ContentFacade.newVideoFile();
        try (FileOutputStream out = new FileOutputStream(recorded)) {
            out.write(new byte[16]);
        }
        it.tgs.facesmash.utils.UserManager.getInstance(TestApp.context()).setFirstLaunch(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(0);
        GridView grid = (GridView) TestApp.layOut(home).findViewById(R.id.grid_view);
        assertTrue(TestApp.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItem(grid.getAdapter().getCount() - 1) instanceof File));
        int last = grid.getAdapter().getCount() - 1;
        // The item click is sent with a null view, so only the position reaches the listener.
        grid.performItemClick(null, last, 0);
        assertEquals(".activity.PlayVideoActivity", started(home));

        TestApp.layOut(home).findViewById(R.id.btn_followers).performClick();
        assertEquals(".activity.FollowListActivity", started(home));
        home.onFabClick(home.findViewById(R.id.fab));
        assertEquals(".activity.SmashActivity", started(home));

        // Contact-us starts an implicit SENDTO intent, so started() reports its action.
        shadowOf(home).clickMenuItem(R.id.action_contact_us);
        assertEquals(Intent.ACTION_SENDTO, started(home));

        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(1);
        // On the second page each row starts a screen; the login row logs out on the first tap and
        // opens the login screen on the next one.
        View info = TestApp.layOut(home);
        info.findViewById(R.id.settings_view).performClick();
        assertEquals(".activity.SettingsActivity", started(home));
        info.findViewById(R.id.privacy_view).performClick();
        assertEquals(".activity.WebViewActivity", started(home));
        info.findViewById(R.id.login_view).performClick();
        assertFalse("a logout", it.tgs.facesmash.utils.UserManager.getInstance(home).isUserLoggedIn());
        info.findViewById(R.id.login_view).performClick();
        assertEquals(".activity.LoginActivity", started(home));
        // Rebinds the user-changed listener with the home screen after the logout, then settle
        // runs whatever it posts; the test needs only that neither step throws.
        EventBus.bindUserChanged(home);
        TestApp.settle();
    }

    @Test
    public void theProfileHeaderShowsTheUserWhoLogsIn() throws Throwable {
        it.tgs.facesmash.utils.UserManager.getInstance(TestApp.context()).setFirstLaunch(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(0);
        TestApp.settle();
        TestApp.layOut(home);
        // The login happens after the screen is built, and invalidating each ProfileFragment's
        // header makes it rebind so it shows the new user's name.
        TestApp.logIn(anna);
        for (android.support.v4.app.Fragment page : home.getSupportFragmentManager().getFragments()) {
            if (page instanceof it.tgs.facesmash.layout.fragment.ProfileFragment) ((it.tgs.facesmash.layout.fragment.ProfileFragment) page).invalidateUserHeader();
        }
        View header = TestApp.layOut(home);
        assertEquals("anna", ((android.widget.TextView) header.findViewById(R.id.username_view)).getText().toString());
    }

    @Test
    public void profileTimelineUploadRowsAndRepost() throws Throwable {
        it.tgs.facesmash.utils.UserManager.getInstance(TestApp.context()).setFirstLaunch(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(0);
        it.tgs.facesmash.layout.view.HeaderGridView grid = (it.tgs.facesmash.layout.view.HeaderGridView) TestApp.layOut(home).findViewById(R.id.grid_view);
        // The timeline button appears once the profile header is laid out. After the tap the grid
        // either wraps a header adapter or holds just the header cells, one per column for each
        // header: 3 columns and 1 header give a count of 3.
        assertTrue(TestApp.waitUntil(() -> TestApp.layOut(home).findViewById(R.id.timeline_btn) != null));
        TestApp.layOut(home).findViewById(R.id.timeline_btn).performClick();
        assertTrue(TestApp.waitUntil(() -> grid.getAdapter() instanceof android.widget.WrapperListAdapter
                || grid.getAdapter().getCount() == grid.getNumColumns() * grid.getHeaderViewCount()));

        // Reposting the first world video as the second user must add one video to that user's
        // list on the server.
        UploadVideoActivity repost = Robolectric.buildActivity(UploadVideoActivity.class, UploadVideoActivity.newIntent(TestApp.context(), world())).setup().get();
        ((EditText) repost.findViewById(R.id.title_view)).setText("seen on anna's");
        repost.onPublishClick(repost.findViewById(R.id.btn_publish));
        assertTrue(TestApp.waitUntil(() -> new it.tgs.facesmash.service.GetUserVideoListService(TestApp.context(), bruno.getId()).execute().data.length == 1));
        VideoEntity gone = world();
        // A URL the stub server cannot serve makes fetching the video fail; with the last share
        // switch on, publishing must end in a dialog and start no screen.
        gone.setVideoUrl("https://" + server.getHost() + "/utility/none.mp4");
        UploadVideoActivity failing = Robolectric.buildActivity(UploadVideoActivity.class, UploadVideoActivity.newIntent(TestApp.context(), gone)).setup().get();
        // Drops the intents started while the screen was built, so the null check below sees only
        // what publishing started.
        shadowOf(failing).clearNextStartedActivities();
        RecyclerView shares = (RecyclerView) TestApp.layOut(failing).findViewById(R.id.recycler_view);
        ((android.widget.CompoundButton) shares.getChildAt(shares.getChildCount() - 1).findViewById(R.id.switch_view)).setChecked(true);
        failing.onPublishClick(failing.findViewById(R.id.btn_publish));
        assertTrue("a video that can't be fetched is not shared", TestApp.waitUntil(() -> ShadowAlertDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog));
        assertNull(next(failing));

        it.tgs.facesmash.layout.fragment.ProfileFragment profile = null;
        for (android.support.v4.app.Fragment page : home.getSupportFragmentManager().getFragments()) {
            if (page instanceof it.tgs.facesmash.layout.fragment.ProfileFragment) profile = (it.tgs.facesmash.layout.fragment.ProfileFragment) page;
        }
        // Throws if the home screen holds no ProfileFragment. A refresh must reload the grid so
        // that its last item is a VideoEntity again.
        profile.onRefresh();
        assertTrue("refresh reloads the timeline", TestApp.waitUntil(() ->
                grid.getAdapter().getItem(grid.getAdapter().getCount() - 1) instanceof VideoEntity));

        File recorded = ContentFacade.newVideoFile();
        try (FileOutputStream out = new FileOutputStream(recorded)) {
            out.write(new byte[16]);
        }
        // The header count is kept before the upload so the extra upload row can be counted
        // against it.
        int headers = grid.getHeaderViewCount();
        it.tgs.facesmash.UploadQueueWrapper.getInstance().addRequest(home, bruno.getId(), "en", "up", "", recorded.getPath());
        it.tgs.facesmash.bean.QueueVideo queued = new it.tgs.facesmash.bean.QueueVideo(1, bruno.getId(), "en", "up", "", recorded.getPath());
        android.support.v4.content.LocalBroadcastManager broadcasts = android.support.v4.content.LocalBroadcastManager.getInstance(home);
        // The request is queued, then a START broadcast for the same path is sent by hand; the
        // QueueVideo copies the request's fields so the profile grid adds a row for it.
        broadcasts.sendBroadcast(it.tgs.facesmash.AbstractUploadReceiver.newIntent(it.tgs.facesmash.AbstractUploadReceiver.Event.START, queued));
        TestApp.settle();
        assertEquals("an upload row", headers + 1, grid.getHeaderViewCount());

        // Started services are cleared so the check after the ERROR broadcast sees only the
        // service started for the retry.
        shadowOf((android.app.Application) TestApp.context()).clearStartedServices();
        broadcasts.sendBroadcast(it.tgs.facesmash.AbstractUploadReceiver.newIntent(it.tgs.facesmash.AbstractUploadReceiver.Event.ERROR, queued)
                .putExtra(it.tgs.facesmash.AbstractUploadReceiver.EXTRA_ERROR, new java.io.IOException("down")));
        TestApp.settle();
        assertNotNull("a failed upload is retried", shadowOf((android.app.Application) TestApp.context()).getNextStartedService());

        // Detaching and attaching the fragment rebuilds its view, and the upload row must be
        // carried into the new grid.
        home.getSupportFragmentManager().beginTransaction().detach(profile).commitNow();
        home.getSupportFragmentManager().beginTransaction().attach(profile).commitNow();
        it.tgs.facesmash.layout.view.HeaderGridView regrid = (it.tgs.facesmash.layout.view.HeaderGridView) profile.getView().findViewById(R.id.grid_view);
        assertEquals("the upload row moves to the new grid", headers + 1, regrid.getHeaderViewCount());
        assertTrue(TestApp.waitUntil(() -> regrid.getAdapter() != null));
        // Each header fills one cell per column, so this selects the first position after them,
        // bringing the upload row's cancel button into view: 2 headers and 3 columns select
        // position 6.
        regrid.setSelection(headers * regrid.getNumColumns());
        // Cancelling must remove the upload row and take the file off the upload queue.
        TestApp.layOut(home).findViewById(R.id.upload_cancel_btn).performClick();
        TestApp.settle();
        assertEquals(headers, regrid.getHeaderViewCount());
        assertFalse(it.tgs.facesmash.UploadQueueWrapper.getInstance().isUploading(recorded.getPath()));
    }

    @Test
    public void playShareDeleteAndPublish() throws Throwable {
        File recorded = ContentFacade.newVideoFile();
        // A small file created as a local video for the player to open.
        try (FileOutputStream out = new FileOutputStream(recorded)) {
            out.write(new byte[16]);
        }
        PlayVideoActivity play = Robolectric.buildActivity(PlayVideoActivity.class,
                PlayVideoActivity.newIntent(TestApp.context(), recorded)).setup().get();
        play.findViewById(R.id.share_btn).performClick();
        Intent upload = next(play);
        assertEquals(UploadVideoActivity.class.getName(), upload.getComponent().getClassName());

        UploadVideoActivity publish = Robolectric.buildActivity(UploadVideoActivity.class, upload).setup().get();
        ((EditText) publish.findViewById(R.id.title_view)).setText("from the gallery");
        shadowOf((android.app.Application) TestApp.context()).clearStartedServices();
        publish.onPublishClick(publish.findViewById(R.id.btn_publish));
        // Publishing a local file hands it to UploadQueueService instead of uploading at once, and
        // the queue marks the path as uploading.
        Intent queued = shadowOf((android.app.Application) TestApp.context()).getNextStartedService();
        assertEquals("it.tgs.facesmash.service.UploadQueueService", queued.getComponent().getClassName());
        assertTrue(it.tgs.facesmash.UploadQueueWrapper.getInstance().isUploading(recorded.getPath()));

        // With checkActivities on, Robolectric throws for intents no activity resolves, so the
        // email share finds no app and shows a toast; it is switched off again so the later steps
        // resolve normally.
        shadowOf((android.app.Application) TestApp.context()).checkActivities(true);
        it.tgs.facesmash.bean.ShareItem.EMAIL.onShare(play, recorded);
        assertEquals(play.getString(R.string.app_not_present), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        shadowOf((android.app.Application) TestApp.context()).checkActivities(false);

        // Deleting from the menu, once confirmed, removes the file from disk.
        shadowOf(play).clickMenuItem(R.id.action_delete);
        clickPositive();
        assertFalse(recorded.exists());
    }
}
