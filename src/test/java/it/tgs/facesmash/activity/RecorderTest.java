package it.tgs.facesmash.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import it.tgs.facesmash.R;
import it.tgs.facesmash.TestApp;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.layout.view.RecButton;
import it.tgs.facesmash.service.GetMaskListService;
import stubs.server.FaceSmashServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording with a mask: the recorder screen, its countdown, and the finished recording muxed into
 * the gallery and played.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    private FaceSmashServer server;

    @Before
    public void setUp() throws Throwable {
        server = TestApp.startServer();
        new GetMaskListService(TestApp.context()).setWithCategories(true).execute();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private VideoRecorderActivity open(long maskId) throws Throwable {
        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class,
                VideoRecorderActivity.newIntent(TestApp.context(), maskId)).setup().get();
        TestApp.settle();
        return recorder;
    }

    @Test
    public void theCountdownStartsAndStopsTheRecording() throws Throwable {
        VideoRecorderActivity recorder = open(101);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        RecButton rec = (RecButton) recorder.findViewById(R.id.rec_button);
        assertEquals("REC", rec.getText().toString());

        rec.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("28", rec.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("REC", rec.getText().toString());
    }

    @Test
    public void theRecordingIsMuxedWithItsSoundThenPlayed() throws Throwable {
        VideoRecorderActivity recorder = open(101);
        File video = ContentFacade.tempVideoFile(recorder);
        copy("/media/video.mp4", video);
        copy("/media/audio.m4a", ContentFacade.tempAudioFile(recorder));
        File[] before = ContentFacade.getVideoFiles();

        recorder.onVideoAvailable(video);
        assertTrue(TestApp.waitUntil(() -> shadowOf(recorder).peekNextStartedActivity() != null));
        Intent play = shadowOf(recorder).getNextStartedActivity();
        File saved = new File(play.getStringExtra("video_path"));
        assertTrue(saved.getParentFile().getPath().endsWith("Movies/FaceSmash"));
        assertEquals(before.length + 1, ContentFacade.getVideoFiles().length);
        assertEquals(saved, ContentFacade.getVideoFiles()[0]);
        com.coremedia.iso.IsoFile mp4 = new com.coremedia.iso.IsoFile(saved.getPath());
        assertEquals("video and sound", 2, mp4.getMovieBox().getBoxes(com.coremedia.iso.boxes.TrackBox.class).size());
        mp4.close();

        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, play).setup().get();
        assertTrue(((TextView) player.findViewById(R.id.timestamp_view)).getText().length() > 0);
    }

    private static void copy(String resource, File to) throws Throwable {
        try (InputStream in = RecorderTest.class.getResourceAsStream(resource)) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
