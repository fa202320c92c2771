/*
 * Exercises the video recorder screen under Robolectric with a stub server and a single front
 * camera registered at index 0. Each test opens the recorder for a mask and lets it settle, then
 * presses the rec button, whose label counts seconds down while recording and reads REC otherwise.
 * To finish a recording, tests copy a bundled MP4 and M4A into place and call onStopped and
 * onVideoAvailable as the camera recorder would; the screen then muxes them into the gallery and
 * starts the player. Two tests pin down timing: a tap during muxing must start nothing, and the
 * sound used is the one available when recording began.
 */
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
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import it.tgs.facesmash.R;
import it.tgs.facesmash.TestApp;
import it.tgs.facesmash.TestRunner;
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
@RunWith(TestRunner.class)
public class RecorderTest {

    private FaceSmashServer server;

    @Before
    public void setUp() throws Throwable {
        server = TestApp.startServer();
        new GetMaskListService(TestApp.context()).setWithCategories(true).execute();
        // A front-facing camera is registered at index 0 so the recorder has a camera to open; the
        // first test checks that index 0 is the one opened.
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
        // Lets the mask and camera setup finish before a test presses any button.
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
        // Idling the main looper moves the countdown on: after two seconds the label reads 28, and
        // 29 seconds more (31 in all) run past its end, so the recording stops and the label
        // returns to REC.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("28", rec.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("REC", rec.getText().toString());
    }

    @Test
    public void theRecordingIsMuxedWithItsSoundThenPlayed() throws Throwable {
        VideoRecorderActivity recorder = open(101);
        File video = ContentFacade.tempVideoFile(recorder);
        // The video and sound go into the temp files the screen muxes from; the gallery is listed
        // first, so the check can confirm that exactly one file is added.
        copy("/media/video.mp4", video);
        copy("/media/audio.m4a", ContentFacade.tempAudioFile(recorder));
        File[] before = ContentFacade.getVideoFiles();

        recorder.onVideoAvailable(video);
        assertTrue(TestApp.waitUntil(() -> shadowOf(recorder).peekNextStartedActivity() != null));
        Intent play = shadowOf(recorder).getNextStartedActivity();
        File saved = new File(play.getStringExtra("video_path"));
        // The muxed file is written into Movies/FaceSmash and listed first by getVideoFiles;
        // reading its movie box with mp4parser's IsoFile shows both tracks.
        assertTrue(saved.getParentFile().getPath().endsWith("Movies/FaceSmash"));
        assertEquals(before.length + 1, ContentFacade.getVideoFiles().length);
        assertEquals(saved, ContentFacade.getVideoFiles()[0]);
        com.coremedia.iso.IsoFile mp4 = new com.coremedia.iso.IsoFile(saved.getPath());
        assertEquals("video and sound", 2, mp4.getMovieBox().getBoxes(com.coremedia.iso.boxes.TrackBox.class).size());
        // The IsoFile keeps the file open until it is closed.
        mp4.close();

        // The player is built from the very intent the recorder started and must show a non-empty
        // timestamp.
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, play).setup().get();
        assertTrue(((TextView) player.findViewById(R.id.timestamp_view)).getText().length() > 0);
    }

    /** A recorded video, apart from the file that the host's recorder writes. */
    private static File recorded(VideoRecorderActivity recorder) throws Throwable {
        File video = new File(recorder.getCacheDir(), "recorded.mp4");
        copy("/media/video.mp4", video);
        // The sound still goes to the temp audio file, the one the muxing reads.
        copy("/media/audio.m4a", ContentFacade.tempAudioFile(recorder));
        return video;
    }

    @Test
    public void aTapWhileMuxingStartsNoRecording() throws Throwable {
        VideoRecorderActivity recorder = open(101);
        RecButton rec = (RecButton) recorder.findViewById(R.id.rec_button);
        rec.performClick();
        TestApp.settle();
        // The first tap starts recording and the second stops it, just as the host recorder sees
        // taps.
        rec.performClick();
        // the recorder reports the end, then the file, which is muxed when the next tap comes
        recorder.onStopped();
        recorder.onVideoAvailable(recorded(recorder));
        // This tap arrives while the muxing is under way; two seconds later the label must still
        // read REC, so no countdown began.
        rec.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("no new countdown", "REC", rec.getText().toString());
    }

    @Test
    public void theSoundIsTheOneChosenWhenTheRecordingStarted() throws Throwable {
        VideoRecorderActivity recorder = open(444);
        File effect = ContentFacade.getEffectFile(recorder, 301, it.tgs.facesmash.bean.Effect.Type.AUDIO);
        File downloaded = new File(effect.getPath() + ".later");
        // The effect file is moved aside before recording starts, so at that moment the mask's
        // sound is not on disk; putting it back mid-recording must not change which sound is used.
        assertTrue(effect.renameTo(downloaded));
        RecButton rec = (RecButton) recorder.findViewById(R.id.rec_button);
        rec.performClick();
        TestApp.settle();
        // the effect's download ends while the microphone records
        assertTrue(downloaded.renameTo(effect));
        rec.performClick();
        recorder.onStopped();
        recorder.onVideoAvailable(recorded(recorder));
        assertTrue(TestApp.waitUntil(() -> shadowOf(recorder).peekNextStartedActivity() != null));
        // The default of 0 keeps a missing audio_id extra from matching the -1 the check expects.
        assertEquals("the microphone's", -1, shadowOf(recorder).getNextStartedActivity().getLongExtra("audio_id", 0));
    }

    private static void copy(String resource, File to) throws Throwable {
        // Copies a classpath resource over the target, replacing any file already there; a missing
        // resource gives a null stream and Files.copy throws.
        try (InputStream in = RecorderTest.class.getResourceAsStream(resource)) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
