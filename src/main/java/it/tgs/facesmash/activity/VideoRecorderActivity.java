/*
 * Each front-camera preview frame goes to the native face tracker, whose pose moves the MaskDrawer
 * inside SceneRenderer, while GLRecorderRender records what the GLSurfaceView renders to a
 * temporary file. A UtilsSemaphore gates taps on the RecButton: a tap takes the lock, which is
 * released when the recorder reports started or aborted, when muxing completes or fails, on a
 * video error, or when a pause aborts the recording. The recording flag and recordedEffect are
 * shared by start and stop, the lifecycle callbacks and onVideoAvailable, which chooses the audio
 * to mux from recordedEffect.
 */
package it.tgs.facesmash.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;

import java.io.File;
import java.io.IOException;

import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.AudioEffect;
import it.tgs.facesmash.bean.Effect;
import it.tgs.facesmash.bean.Mask;
import it.tgs.facesmash.drawer.MaskDrawer;
import it.tgs.facesmash.drawer.SceneRenderer;
import it.tgs.facesmash.facades.BusinessFacade;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.layout.view.RecButton;
import it.tgs.facesmash.service.GetModelAttachmentTask;
import it.tgs.facesmash.utils.PreferencesManager;
import it.tgs.facesmash.utils.UtilsSemaphore;
import it.tgs.fft.FaceTrackerJNI;
import it.tgs.library.glRecorder.GLRecorderRender;
import it.tgs.library.glRecorder.Muxer;
import it.tgs.library.glRecorder.OnRecorderListener;
import it.tgs.library.glRecorder.WatermarkDrawer;
import it.tgs.library.graphics.PreviewMetaData;
import it.tgs.library.util.AssetsManager;
import it.tgs.library.util.Log;
import it.tgs.library.util.ToastUtils;

/**
 * Records a video wearing a mask: the front camera's preview with the mask drawn where the face
 * tracker finds the face. The recording lasts until the RecButton's countdown ends or the user
 * stops it; the sound is the mask's audio effect, or else the microphone. Video and sound are
 * then muxed into the gallery and the video opens in PlayVideoActivity.
 */
public class VideoRecorderActivity extends BaseActivity implements OnRecorderListener, RecButton.OnCountDownListener,
        Camera.PreviewCallback {

    private static final String MASK_ID = "mask_id";

    public static Intent newIntent(Context context, long maskId) {
        return new Intent(context, VideoRecorderActivity.class).putExtra(MASK_ID, maskId);
    }

    /**
     * A tap goes ahead only when lock() succeeds, so taps made while a start, stop or mux is still
     * pending are ignored.
     */
    private final UtilsSemaphore semaphore = new UtilsSemaphore();
    private final FaceTrackerJNI faceTracker = new FaceTrackerJNI();
    private Mask mask;
    private AudioEffect audioEffect;
    private GLSurfaceView glSurfaceView;
    private SceneRenderer sceneRenderer;
    private MaskDrawer maskDrawer;
    private GLRecorderRender recorder;
    private RecButton recButton;
    private Camera camera;
    private MediaRecorder microphone;
    private MediaPlayer effectPlayer;
    /** the effect chosen when the recording started; null when the microphone records */
    private File recordedEffect;
    /**
     * True from startRecording until a stop, an abort on pause or a video error; onPause and
     * onFinish read it to decide whether there is anything to end.
     */
    private boolean recording;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recorder);

        mask = BusinessFacade.getMask(this, getIntent().getLongExtra(MASK_ID, 0));
        if (mask == null) {
            ToastUtils.show(this, R.string.mask_not_found);
            finish();
            return;
        }
        // Only the first AudioEffect among the mask's effects is used; any others are ignored.
        for (Effect effect : BusinessFacade.getEffects(this, mask.getId())) {
            if (effect instanceof AudioEffect) {
                audioEffect = (AudioEffect) effect;
                break;
            }
        }
        // The audio is fetched in the background and the screen does not wait for it; a recording
        // started before the download ends finds no file and falls back to the microphone.
        if (audioEffect != null && !ContentFacade.isEffectAvailable(this, audioEffect)) {
            new GetModelAttachmentTask(this, audioEffect.getId(), GetModelAttachmentTask.AttachmentType.AUDIO) {
            }.execute();
        }
        faceTracker.initDetector(AssetsManager.getAssetPath(this, "model"));

        sceneRenderer = new SceneRenderer(this);
        maskDrawer = new MaskDrawer(this, ContentFacade.getModelFile(this, mask), ContentFacade.getGeometryValues(this, mask));
        sceneRenderer.setGeometryDrawer(maskDrawer);
        glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
        recorder = GLRecorderRender.setRenderer(glSurfaceView, sceneRenderer);
        recorder.setWatermarkDrawer(new WatermarkDrawer(this, R.drawable.watermark));
        // HD gives 720x1280, otherwise 480x640; in both sizes the width is the smaller side.
        if (PreferencesManager.getInstance(this).isVideoHDEnabled()) recorder.setVideoSize(720, 1280);
        else recorder.setVideoSize(480, 640);
        // The same temporary file is used as output for every recording of this screen.
        recorder.setOutputFile(ContentFacade.tempVideoFile(this));
        recorder.setOnRecorderListener(this);

        recButton = (RecButton) findViewById(R.id.rec_button);
        recButton.setOnCountDownListener(this);
        recButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!semaphore.lock()) return;
                if (recording) stopRecording();
                else startRecording();
            }
        });

        final View wizardView = findViewById(R.id.wizard_view);
        // The wizard overlay appears until it is tapped once; the flag is then saved, so later
        // visits skip it.
        if (PreferencesManager.getInstance(this).isWizardEnabled()) {
            wizardView.setVisibility(View.VISIBLE);
            wizardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wizardView.setVisibility(View.GONE);
                    PreferencesManager.getInstance(VideoRecorderActivity.this).setWizardEnabled(false);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mask is null only when onCreate stopped early, leaving the camera, renderer and views
        // unset, so resume and pause skip them.
        if (mask == null) return;
        openCamera();
        sceneRenderer.onResume();
        glSurfaceView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mask == null) return;
        // Leaving while recording aborts rather than stops, so no file is delivered; the sound is
        // released and the tap lock freed here, since this is the end of that recording.
        if (recording) {
            recording = false;
            recButton.stop();
            stopSound();
            recorder.abortRecording();
            semaphore.unlock();
        }
        // The GL view and renderer pause before the camera is released.
        glSurfaceView.onPause();
        sceneRenderer.onPause();
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // sceneRenderer is null when onCreate returned before building it.
        if (sceneRenderer != null) sceneRenderer.tearDown();
    }

    private void openCamera() {
        // Falls back to camera 0 when the loop finds no front-facing camera.
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e("VideoRecorderActivity.openCamera", "e = " + e, e);
            ToastUtils.show(this, R.string.camera_not_available);
            return;
        }
        // Reread for cameraId because, without a front camera, info still holds the last camera
        // the loop examined.
        Camera.getCameraInfo(cameraId, info);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The preview callback is what feeds onPreviewFrame, which drives tracking.
        camera.setPreviewCallback(this);
        sceneRenderer.setPreviewMetaData(size.width, size.height, previewRotation(info),
                info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? PreviewMetaData.FACING_FRONT : PreviewMetaData.FACING_BACK);
        sceneRenderer.setCamera(camera);
    }

    /**
     * Angle between the camera image and the screen: a front camera with orientation 270 on an
     * unrotated display gives (360 - 270 % 360) % 360 = 90, and a back camera with orientation 90
     * on a display rotated 90 gives (90 - 90 + 360) % 360 = 0; the outer % 360 turns a front
     * result of 360 into 0.
     */
    private int previewRotation(Camera.CameraInfo info) {
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before the preview stops and the camera is released, so no
            // frame reaches the tracker afterwards.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            // The renderer is told that the camera is gone, so it holds no released camera.
            sceneRenderer.setCamera(null);
        }
    }

    /**
     * The mask is drawn only while the tracker sees a face, at the face's pose.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // The size is read per frame from the camera that sent it, since the tracker needs the
        // buffer's dimensions.
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        boolean face = faceTracker.processFrame(data, size.width, size.height);
        if (face) {
            float[] pose = faceTracker.getFacePose();
            // The first six values of the tracker's pose are handed to the drawer in their order.
            maskDrawer.setPose(pose[0], pose[1], pose[2], pose[3], pose[4], pose[5]);
        }
        // With no face the geometry is hidden, so the mask never stays frozen at the last pose.
        sceneRenderer.showGeometry(face);
    }

    private void startRecording() {
        // The flag is set first, then the countdown, the video recorder and the sound start in
        // that order.
        recording = true;
        recButton.start();
        recorder.startRecording();
        startSound();
    }

    /**
     * Neither this method nor onStopped releases the tap lock; that waits for the mux or a video
     * error.
     */
    private void stopRecording() {
        recording = false;
        recButton.stop();
        stopSound();
        recorder.stopRecording();
    }

    /**
     * Null when the mask has no audio effect, no file path is known, or the file is not yet on
     * disk.
     */
    private File effectFile() {
        File file = audioEffect == null ? null : ContentFacade.getEffectFile(this, audioEffect);
        return file != null && file.exists() ? file : null;
    }

    /**
     * The mask's audio effect plays; without one the microphone records.
     */
    private void startSound() {
        File effect = effectFile();
        // Remembered so that onVideoAvailable muxes the same sound that played, even if the
        // download finishes mid-recording.
        recordedEffect = effect;
        try {
            if (effect != null) {
                effectPlayer = new MediaPlayer();
                effectPlayer.setDataSource(effect.getPath());
                effectPlayer.prepare();
                effectPlayer.start();
            } else {
                microphone = new MediaRecorder();
                // With background noise reduction on, the voice communication source is used
                // instead of the plain microphone.
                microphone.setAudioSource(PreferencesManager.getInstance(this).isBackgroundNoisesReduced()
                        ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC);
                microphone.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                microphone.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                microphone.setOutputFile(ContentFacade.tempAudioFile(this).getPath());
                microphone.prepare();
                microphone.start();
            }
        } catch (IOException | RuntimeException e) {
            Log.e("VideoRecorderActivity.startSound", "e = " + e, e);
        }
    }

    private void stopSound() {
        try {
            if (effectPlayer != null) effectPlayer.release();
            if (microphone != null) {
                microphone.stop();
                microphone.release();
            }
        } catch (RuntimeException e) {
            Log.e("VideoRecorderActivity.stopSound", "e = " + e, e);
        }
        // Both are cleared even if releasing threw, so the next start builds new ones and a later
        // stopSound does nothing.
        effectPlayer = null;
        microphone = null;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // The countdown's end stops the recording only if the user has not already stopped it.
        if (recording) stopRecording();
    }

    @Override
    public void onStarted() {
        // Once the recorder has started, the lock is freed so the next tap can stop.
        semaphore.unlock();
    }

    /**
     * The tap lock is held until the mux ends, since a new recording would rewrite the video that
     * it reads.
     */
    @Override
    public void onStopped() {
    }

    @Override
    public void onAborted() {
        // An abort ends the attempt, so taps are allowed again.
        semaphore.unlock();
    }

    /**
     * Muxes the recorded video with its sound into the gallery, then opens it.
     */
    @Override
    public void onVideoAvailable(File videoFile) {
        File effect = recordedEffect;
        // The audio is the effect file that played, or else the microphone's temporary file;
        // audioId is -1 whenever the microphone was used.
        File audio = effect != null ? effect : ContentFacade.tempAudioFile(this);
        final File output = ContentFacade.newVideoFile();
        final long audioId = audioEffect != null && effect != null ? audioEffect.getId() : -1;
        Muxer.startMuxing(videoFile.getPath(), audio.getPath(), output.getPath(), new Muxer.OnMuxListener() {
            @Override
            public void onMuxCompleted() {
                // The lock is freed before leaving, and on a mux error too, so the user can record
                // again.
                semaphore.unlock();
                startActivity(PlayVideoActivity.newIntentFromRecorder(VideoRecorderActivity.this, output, mask.getId(), audioId));
                finish();
            }

            @Override
            public void onMuxError() {
                semaphore.unlock();
                ToastUtils.show(VideoRecorderActivity.this, R.string.video_not_saved);
            }
        });
    }

    @Override
    public void onVideoError() {
        // A failed recording resets the flag, the button and the sound, as a stop would, and frees
        // the lock.
        semaphore.unlock();
        recording = false;
        recButton.stop();
        stopSound();
        ToastUtils.show(this, R.string.video_not_saved);
    }
}
