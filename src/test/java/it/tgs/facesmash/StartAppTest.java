/*
 * Robolectric tests of the app start. Each test gets the stub server and the mail server in setUp,
 * where TestApp.startServer first resets the process-wide singletons, and both are stopped in
 * tearDown. launch walks MainActivity through its permission request, then pumps the main looper
 * through TestApp.nextStarted until setup opens another activity. The tests cover a granted first
 * launch that ends on Home with its data stored and the wizard shown once, a refused permission, a
 * logged-in launch that syncs the user's videos and moves the old gallery, and the debug buttons.
 */
package it.tgs.facesmash;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;

import it.tgs.facesmash.activity.HomeActivity;
import it.tgs.facesmash.activity.VideoRecorderActivity;
import it.tgs.facesmash.facades.BusinessFacade;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.model.CategoryEntity;
import it.tgs.facesmash.model.DatabaseHelper;
import stubs.server.FaceSmashServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as the README runs it: the replacement server and the mail stand-in on loopback,
 * MainActivity launched with every permission granted as the user would, setup left to finish.
 * It prints the activity on screen and writes its picture to target/start/screen.png. It is also
 * the first launch's test.
 */
@RunWith(TestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    /**
     * launch reads each permission's state in this order, so the results array passed to the
     * callback matches it entry by entry.
     */
    static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WAKE_LOCK};

    private FaceSmashServer server;
    private MailServer mail;

    @Before
    public void setUp() throws Throwable {
        // startServer resets the app's static state, so it runs before anything else touches the
        // app.
        server = TestApp.startServer();
        mail = new MailServer();
    }

    @After
    public void tearDown() {
        // Both servers take free ports when they start, so stopping them here lets the next test
        // start fresh ones.
        server.stop();
        mail.close();
    }

    /** Launches MainActivity, grants the permissions and waits until setup opens the next screen. */
    static Intent launch(boolean grant) throws Throwable {
        // setup runs create, start and resume; MainActivity asks for permissions at once, which
        // Robolectric records as an activity started for result with the REQUEST_PERMISSIONS
        // action.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        ShadowApplication app = shadowOf((android.app.Application) TestApp.context());
        int[] results = new int[PERMISSIONS.length];
        // On refusal only CAMERA is explicitly denied; the other entries report whatever state
        // they already had.
        if (grant) app.grantPermissions(PERMISSIONS);
        else app.denyPermissions(Manifest.permission.CAMERA);
        for (int i = 0; i < results.length; i++) {
            // The results are read back from the activity rather than assumed, so they reflect
            // what the grant or deny actually set.
            results[i] = main.checkSelfPermission(PERMISSIONS[i]);
        }
        // The test delivers the permission result itself, as the system dialog would.
        main.onRequestPermissionsResult(0, PERMISSIONS, results);
        // nextStarted gives null when nothing starts within its 500 tries of idle plus 20 ms
        // sleep.
        org.robolectric.shadows.ShadowActivity.IntentForResult next = TestApp.nextStarted(main);
        return next == null ? null : next.intent;
    }

    @Test
    public void firstLaunch() throws Throwable {
        Intent home = launch(true);
        assertNotNull("setup opens Home", home);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        // Setup has stored both masks, the model's preview image, the own category and exactly one
        // accessory in category 50.
        assertNotNull(BusinessFacade.getMask(TestApp.context(), 444));
        assertNotNull(BusinessFacade.getMask(TestApp.context(), 445));
        assertTrue(new File(ContentFacade.getModelFolder(TestApp.context(), 444), "preview.png").exists());
        assertNotNull(DatabaseHelper.getDAO(CategoryEntity.class, TestApp.context()).getById(CategoryEntity.MY_CATEGORY_ID));
        assertEquals(1, BusinessFacade.getAccessoriesByCategory(TestApp.context(), 50).length);

        // Clears earlier started intents, so getNextStartedActivity sees only what this Home
        // starts.
        shadowOf((android.app.Application) TestApp.context()).clearNextStartedActivities();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // Runs the work Home posted to the main looper, so the wizard has been started before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoRecorderActivity.class.getName(), wizard.getComponent().getClassName());

        shadowOf((android.app.Application) TestApp.context()).clearNextStartedActivities();
        // A second Home with the same intent starts no wizard, so the first one left state behind
        // that suppresses it.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("the wizard shows once", shadowOf(again).getNextStartedActivity());

        System.out.println("On screen: " + activity.getClass().getSimpleName());
        System.out.println("Screenshot: " + screenshot(activity).getAbsolutePath());
    }

    @Test
    public void aRefusedPermissionKeepsTheSplash() throws Throwable {
        // A refused permission leaves no next screen and shows the toast with this text.
        assertNull(launch(false));
        assertEquals("PERMISSION_MANDATORY", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoggedInLaunchSyncsTheOwnVideosAndMovesTheOldGallery() throws Throwable {
        // register also sets the session to this user, which the upload and the launch then use.
        it.tgs.facesmash.bean.User anna = TestApp.register("anna");
        File upload = new File(TestApp.context().getCacheDir(), "upload.mp4");
        try (FileOutputStream out = new FileOutputStream(upload)) {
            out.write(new byte[8]);
        }
        // Uploads an 8-byte video titled synced for the user, so the server holds one video for
        // the launch to sync.
        new it.tgs.facesmash.service.UploadVideoService(TestApp.context(), anna.getId(), "en", "synced", "", upload, null, null).execute();
        File oldGallery = ContentFacade.getOldGalleryDir(TestApp.context());
        oldGallery.mkdirs();
        File old = new File(oldGallery, "old.mp4");
        try (FileOutputStream out = new FileOutputStream(old)) {
            out.write(new byte[32]);
        }
        // A fixed timestamp, so the expected file name below can be computed from it.
        long date = 1262347200000L;
        assertTrue(old.setLastModified(date));

        assertNotNull(launch(true));
        it.tgs.facesmash.model.VideoEntity[] own = BusinessFacade.getVideoFromOwnerId(TestApp.context(), anna.getId());
        assertEquals(1, own.length);
        assertEquals("synced", own[0].getTitle());

        // The old file is moved, not copied: it is gone, and the new file keeps its time and its
        // 32 bytes.
        assertTrue(!old.exists());
        File moved = ContentFacade.getVideoFiles()[0];
        // The name comes from the last-modified time formatted in the default time zone; the moved
        // file is taken as the first of getVideoFiles.
        assertEquals(new java.text.SimpleDateFormat("'video_'yyyyMMdd_HHmmss'.mp4'").format(new java.util.Date(date)), moved.getName());
        assertEquals(date, moved.lastModified());
        assertEquals(32, moved.length());
    }

    @Test
    public void theDebugButtons() throws Throwable {
        // The flag is set on the shared ApplicationInfo and cleared in finally, so later tests in
        // the process are not in debug mode.
        TestApp.context().getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(View.VISIBLE, main.findViewById(R.id.test_btn_layout).getVisibility());
            shadowOf((android.app.Application) TestApp.context()).clearNextStartedActivities();
            main.findViewById(R.id.test_camera).performClick();
            main.findViewById(R.id.test_recorder).performClick();
            // The next activity started for result is expected to be the recorder, opened with
            // mask_id 402 as a long extra.
            Intent recorder = TestApp.nextStarted(main).intent;
            assertEquals(VideoRecorderActivity.class.getName(), recorder.getComponent().getClassName());
            assertEquals(402, recorder.getLongExtra("mask_id", 0));

            shadowOf((android.app.Application) TestApp.context()).clearNextStartedActivities();
            main.findViewById(R.id.start_btn).performClick();
            Intent home = TestApp.nextStarted(main).intent;
            assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
            // In debug mode the start button opens Home and MainActivity is not finished.
            assertTrue("debug keeps the splash", !main.isFinishing());
        } finally {
            // The inverted mask clears only the debug bit and leaves the other flags as they were.
            TestApp.context().getApplicationInfo().flags &= ~android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }

    static File screenshot(Activity activity) throws Exception {
        // The decor view is laid out at 480x800, matching the bitmap it is drawn into.
        View root = TestApp.layOut(activity);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // A relative path, so it resolves against the working directory of the test run; its
        // folder is made first.
        File file = new File("target/start/screen.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
