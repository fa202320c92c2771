package it.tgs.library.glRecorder;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Wrapper renderer for {@link GLRecorder}.
 *
 * The {@link GLRecorderRender} attach a {@link android.opengl.GLSurfaceView GLSurfaceView} and a {@link android.opengl.GLSurfaceView.Renderer Renderer}
 * and wraps it, listening to it events, to forward them to the {@link GLRecorder}, that will record the onDrawFrame events.
 *
 * The {@link GLRecorderRender} is configured statically by call the method {@link #setRenderer(android.opengl.GLSurfaceView, android.opengl.GLSurfaceView.Renderer)}.
 * This method will return you the instance of the {@link GLRecorderRender} that can be used
 * to call the 'start', 'stop' and 'abort' recording methods and to set a {@link OnRecorderListener listener}.
 */
public class GLRecorderRender implements GLSurfaceView.Renderer {

    private final GLSurfaceView glSurfaceView;
    private final GLSurfaceView.Renderer renderer;

    private EGLConfig mEGLConfig;

    private GLRecorder glRecorder;

    private WatermarkDrawer watermarkDrawer;

    /**
     * Attach to the {@link GLSurfaceView} given the {@link android.opengl.GLSurfaceView.Renderer} to wrap, and return
     * an instance of {@link GLRecorderRender} that can be used to call the record functions (including 'start',
     * 'stop' and 'abort' recording and 'set listener').
     *
     * @param glSurfaceView the target {@link GLSurfaceView}
     * @param renderer the original {@link android.opengl.GLSurfaceView.Renderer renderer} that will be attached to the {@link GLSurfaceView}
     * @return the {@link GLRecorderRender} attached to the {@link GLSurfaceView}
     */
    public static GLRecorderRender setRenderer(GLSurfaceView glSurfaceView, GLSurfaceView.Renderer renderer) {

        GLRecorderRender glRecorderRender = new GLRecorderRender(glSurfaceView, renderer);

        // GLSurfaceView accepts the config chooser and client version only before setRenderer, so
        // these two calls must stay ahead of it. The same chooser is handed to the recorder so
        // both surfaces share one EGL setup.
        glSurfaceView.setEGLConfigChooser(GLRecorder.mDefaultConfigChooser);
        // Setup GLES.2 Context
        glSurfaceView.setEGLContextClientVersion(2);
        // Attach this renderer to the GLSurfaceView
        glSurfaceView.setRenderer(glRecorderRender);

        return glRecorderRender;
    }

    /**
     * Private, so the only way to get an instance is setRenderer, which also configures the view.
     */
    private GLRecorderRender(GLSurfaceView glSurfaceView, GLSurfaceView.Renderer renderer)
    {
        Log.d("RecorderRender.RecorderRender", "ENTRY");
        this.glSurfaceView = glSurfaceView;
        this.renderer = renderer;

        // Created up front so the output file, size and listener setters work before any surface
        // exists.
        glRecorder = new GLRecorder();

}

    /**
     * Set this before the surface is created: onSurfaceCreated initializes the drawer only if it
     * is already present. The same drawer is shared with the recorder.
     */
    public void setWatermarkDrawer(WatermarkDrawer watermarkDrawer) {
        this.watermarkDrawer = watermarkDrawer;
        this.glRecorder.setWatermarkDrawer(watermarkDrawer);
    }

    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config)
    {
        Log.d("RecorderRender.onSurfaceCreated", "ENTRY");
        // Save config for later
        mEGLConfig = config;
        // Call wrapper
        renderer.onSurfaceCreated(glUnused, config);

        if (watermarkDrawer != null)
            watermarkDrawer.onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height)
    {
        Log.d("RecorderRender.onSurfaceChanged", "Size: " + width + ", " + height);
        // Call wrapper
        renderer.onSurfaceChanged(glUnused, width, height);

        // Runs on every surface change, so the recorder is reconfigured after each resize. The
        // size is passed before the config that starts recorder setup.
        glRecorder.setSurfaceSize(width, height);

        // Initialize recorder
        glRecorder.setEGLConfig(mEGLConfig);

        if (watermarkDrawer != null)
            watermarkDrawer.onSurfaceChanged(width, height);
    }

    /**
     * Above 0: frames left with the large centered watermark. 0: move it to the corner on the next
     * frame. -1: already moved. Written on the caller's thread and read on the GL thread, both
     * under this object's lock.
     */
    int watermarkCount = 0;
    public void startRecording() {
        // Queue a recorder start to OpenGLThread
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                glRecorder.startRecording();
            }
        });
        // Set immediately, while the start runs later on the GL thread, so the countdown can begin
        // a few frames before recording does.
        synchronized (this) {
            watermarkCount = 10;
            if (watermarkDrawer != null)
                watermarkDrawer.setAlign(WatermarkDrawer.CENTER, 0.9f);
        }
    }

    public void abortRecording() {
        // Queue a recorder abort to OpenGLThread
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                glRecorder.abortRecording();
            }
        });
    }

    public void stopRecording() {
        // Queue a recorder stop to OpenGLThread
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                glRecorder.stopRecording();
            }
        });
    }

    @Override
    public void onDrawFrame(GL10 glUnused)
    {
        // Only the wrapped renderer's output between beginDraw and endDraw belongs to the recorded
        // frame.
        glRecorder.beginDraw();

        // Keep the watermark big and centered for the first frames, then move it to the corner
        if (watermarkDrawer != null) {
            // After startRecording, 10 frames count down and the 11th frame moves the watermark to
            // bottom-right at 0.3. The value starts at 0, so without recording the first frame
            // already moves it.
            synchronized (this) {
                if (watermarkCount > 0)  watermarkCount--;
                else if (watermarkCount == 0)
                {
                    watermarkDrawer.setAlign(WatermarkDrawer.BOTTOM | WatermarkDrawer.RIGHT, 0.3f);
                    watermarkCount = -1;
                }
            }
        }
        // Call wrapper
        renderer.onDrawFrame(glUnused);

        glRecorder.endDraw();
    }

    public void setOutputFile(String outputFile) {
        glRecorder.setOutputFile(outputFile);
    }

    public void setOutputFile(File outputFile) {
        glRecorder.setOutputFile(outputFile);
    }

    public void setOnRecorderListener(OnRecorderListener listener) {
        glRecorder.setOnRecorderListener(listener);
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        glRecorder.setVideoSize(videoWidth, videoHeight);
    }
}
