package it.tgs.library.glRecorder;

import java.io.File;

/**
 * The listener interface for receiving the recorder status (started, stopped, aborted, video available or error).
 *
 * All methods are mandatory but you can leave empty methods for the events you don't handle (i.e. you don't want to do anything when the recording starts).
 *
 * @see GLRecorderRender
 *
 */
public interface OnRecorderListener {
    /**
     * Called when the recording is started.<br>
     * Use the method {@link GLRecorderRender#startRecording()} to start the record and start this event.
     */
    void onStarted();
    /**
     * Called when the recording is stopped.<br>
     * Use the method {@link GLRecorderRender#stopRecording()} to stop the record and start this event.
     */
    void onStopped();
    /**
     * Called when the recording is aborted.<br>
     * Use the method {@link GLRecorderRender#abortRecording()} to abort the record and start this event.
     */
    void onAborted();
    /**
     * Called when a video is available.<br>
     * The {@link File} parameter will point to the physical file of the resulting video (previously set with {@link GLRecorderRender#setOutputFile(java.io.File)}).
     *
     * @param videoFile the video {@link File}
     */
    void onVideoAvailable(File videoFile);
    /**
     * Called when a error happens.<br>
     */
    void onVideoError();
}
