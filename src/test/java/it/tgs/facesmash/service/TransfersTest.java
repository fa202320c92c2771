/*
 * Covers the background work around files and notifications: attachment and video downloads run as
 * AsyncTasks, an upload goes through the queue service, push messages reach the GCM listener, the
 * registration service stores a push token, and crash reports are mailed. setUp starts the stub
 * server, builds a plain Activity for the tasks that need one, and syncs the mask catalogue so
 * that models such as 101 exist locally. Services are built with Robolectric, and their
 * onHandleIntent is called directly, in places through reflection, so the work runs on the test
 * thread. Idling the main looper afterwards delivers anything the tasks or services posted back.
 */
package it.tgs.facesmash.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import it.tgs.facesmash.AbstractUploadReceiver;
import it.tgs.facesmash.MailServer;
import it.tgs.facesmash.TestApp;
import it.tgs.facesmash.TestRunner;
import it.tgs.facesmash.UploadQueueWrapper;
import it.tgs.facesmash.activity.AccessorizeMaskActivity;
import it.tgs.facesmash.activity.HomeActivity;
import it.tgs.facesmash.activity.MaskDetailActivity;
import it.tgs.facesmash.bean.Effect;
import it.tgs.facesmash.bean.QueueVideo;
import it.tgs.facesmash.bean.User;
import it.tgs.facesmash.facades.BusinessFacade;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.gcm.GcmListenerService;
import it.tgs.facesmash.model.VideoEntity;
import it.tgs.library.lang.MailReportExceptionHandler;
import it.tgs.library.lang.SendEmailService;
import it.tgs.library.service.RemoteService;
import stubs.server.FaceSmashServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads, the upload queue, pushes, crash mail and the image search.
 */
@RunWith(TestRunner.class)
public class TransfersTest {

    private FaceSmashServer server;
    private Context context;
    private Activity activity;

    @Before
    public void setUp() throws Throwable {
        server = TestApp.startServer();
        context = TestApp.context();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without this sync, BusinessFacade.getMask and the push handling would find no local mask
        // 101.
        new GetMaskListService(context).setWithCategories(true).execute();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * get blocks up to 20 seconds for the background result and throws TimeoutException after
     * that; idling then lets onPostExecute run before the assertions. In these tests a null result
     * means success and non-null means failure.
     */
    private static <T> T run(android.os.AsyncTask<Void, ?, T> task) throws Throwable {
        task.execute();
        T result = task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void aStandardMaskIsDownloadedAndUnzipped() throws Throwable {
        // The archive is downloaded, unpacked into the model folder, and then removed.
        assertNull(run(new GetMaskAttachmentTask(activity, BusinessFacade.getMask(context, 101))));
        File folder = ContentFacade.getModelFolder(context, 101);
        assertTrue(new File(folder, "model.png").exists());
        assertTrue(!new File(folder, "stream.zip").exists());
    }

    @Test
    public void anAudioEffectIsSaved() throws Throwable {
        assertNull(run(new GetModelAttachmentTask(activity, 301, GetModelAttachmentTask.AttachmentType.AUDIO) {
        }));
        File effect = ContentFacade.getEffectFile(context, 301, Effect.Type.AUDIO);
        // The saved effect must be exactly as long as the stub's source file.
        assertEquals(new File("stubs/data/models/301/model.m4a").length(), effect.length());
    }

    @Test
    public void aVideoIsUploadedThroughTheQueueThenDownloadedForSharing() throws Throwable {
        User user = TestApp.register("anna");
        File recorded = new File(context.getCacheDir(), "recorded.mp4");
        try (FileOutputStream out = new FileOutputStream(recorded)) {
            out.write(new byte[64 * 1024]);
        }
        final List<String> events = new ArrayList<>();
        // Logs events as strings; progress is recorded only at 100, so the expected list does not
        // depend on how many progress steps arrive.
        AbstractUploadReceiver receiver = new AbstractUploadReceiver() {
            public void onStart(QueueVideo video) {
                events.add("start " + video.getTitle());
            }

            public void onProgress(QueueVideo video, int progress) {
                if (progress == 100) events.add("progress 100");
            }

            public void onCompleted(QueueVideo video, RemoteService.Response response) {
                events.add("completed " + response.code);
            }

            public void onError(QueueVideo video, Throwable error) {
                events.add("error " + error);
            }

            public void onFail(QueueVideo video, RemoteService.Response response) {
                events.add("fail " + response.code);
            }
        };
        // It is registered twice, but each event must appear once in the expected list, so a
        // second registration must not double delivery.
        receiver.register(context);
        receiver.register(context);

        // Clearing first makes the next started service the one the queue starts.
        shadowOf((android.app.Application) context).clearStartedServices();
        UploadQueueWrapper.getInstance().addRequest(context, user.getId(), "en", "my first", "#fun", recorded.getPath());
        Intent started = shadowOf((android.app.Application) context).getNextStartedService();
        UploadQueueService service = Robolectric.buildService(UploadQueueService.class, started).create().get();
        // onHandleIntent is called directly, so the whole upload runs on the test thread; the idle
        // that follows delivers the receiver's events.
        service.onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new String[]{"start my first", "progress 100", "completed 0"}, events.toArray());
        assertEquals("[my first]", server.getVideoTitles().toString());

        VideoEntity uploaded = new GetUserVideoListService(context, user.getId()).execute().data[0];
        assertNull(run(new DownloadVideoTask(activity, uploaded)));
        assertEquals(recorded.length(), ContentFacade.getVideoFile(uploaded.get_id()).length());
        // Pointing the URL at a path the server lacks must make the task return a non-null
        // failure.
        uploaded.setVideoUrl("https://" + server.getHost() + "/utility/none.mp4");
        assertNotNull("a missing video is a failure", run(new DownloadVideoTask(activity, uploaded)));
    }

    /**
     * Sends a push intent whose "act" extra picks the action; the tests use "b" (badge only), "M"
     * (mask detail) and "a" (accessorize, with a category). The loop idles the main looper for
     * about 2 seconds so handler posts can show the dialog.
     */
    private void push(String act, String modelId, String category) throws Throwable {
        Intent intent = new Intent(GcmListenerService.ACTION_RECEIVE).putExtra("from", "000000000000")
                .putExtra("alert", "New masks!").putExtra("act", act).putExtra("mId", modelId)
                .putExtra("cat", category).putExtra("badge", "3");
        Robolectric.buildService(GcmListenerService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void thePushTokenReachesTheSession() throws Throwable {
        Intent registration = null;
        // Drains every started service and keeps the last RegistrationIntentService intent.
        for (Intent started; (started = shadowOf((android.app.Application) context).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().endsWith("RegistrationIntentService")) registration = started;
        }
        it.tgs.facesmash.gcm.RegistrationIntentService service = Robolectric.buildService(it.tgs.facesmash.gcm.RegistrationIntentService.class, registration).create().get();
        // onHandleIntent is invoked through reflection so the registration runs synchronously
        // here.
        java.lang.reflect.Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, registration);
        String token = it.tgs.library.service.ServiceSession.getCurrentSession(context).getInstanceId();
        assertTrue(token != null && !token.isEmpty());
    }

    @Test
    public void pushesReachTheActivityInFront() throws Throwable {
        new GetAccessoryListService(context).setWithCategories(true).execute();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Consumes whatever the home screen started, so later calls see only the intents started
        // by the pushes.
        TestApp.nextStarted(home);
        assertEquals(home, it.tgs.facesmash.gcm.NotificationHandler.getNotificationListener());

        push("b", null, null);
        assertNull("a badge opens no dialog", ShadowAlertDialog.getLatestDialog());

        push("M", "101", null);
        assertEquals(MaskDetailActivity.class.getName(), accept(home).intent.getComponent().getClassName());

        push("a", "101", "50");
        org.robolectric.shadows.ShadowActivity.IntentForResult accessorize = accept(home);
        assertEquals(AccessorizeMaskActivity.class.getName(), accessorize.intent.getComponent().getClassName());
        assertEquals(111, accessorize.requestCode);
    }

    /** Checks the push's dialog and presses Go. */
    private static org.robolectric.shadows.ShadowActivity.IntentForResult accept(Activity activity) throws Throwable {
        // Checks that the dialog shows the push's alert text, presses the positive button, and
        // returns the activity it starts.
        android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
        assertEquals("New masks!", ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        return TestApp.nextStarted(activity);
    }

    @Test
    public void aCrashReportIsMailed() throws Throwable {
        try (MailServer mail = new MailServer()) {
            MailReportExceptionHandler.sendError(context, "crash", new IllegalStateException("boom"));
            Intent started;
            // Skips other started services until the one that sends mail.
            do {
                started = shadowOf((android.app.Application) context).getNextStartedService();
            } while (!SendEmailService.class.getName().equals(started.getComponent().getClassName()));
            SendEmailService service = Robolectric.buildService(SendEmailService.class, started).create().get();
            java.lang.reflect.Method handle = SendEmailService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, started);

            // Waits up to 5000 ms for one mail; element 0 must end with "ERROR:crash", element 1
            // is the expected address, and element 2 must contain the exception message.
            String[] report = mail.waitForMails(1, 5000).get(0);
            assertTrue(report[0], report[0].endsWith("ERROR:crash"));
            assertEquals("support@app-reports.example", report[1]);
            assertTrue(report[2].contains("boom"));
        }
    }
}
