package it.tgs.fft;

import java.io.File;

/**
 * STAND-IN for the native face tracker (libFaceTracker_32_17.so), which cannot be had here. It
 * has no detector: initialisation succeeds when the tracker's model folder exists, and no face
 * is ever found.
 */
public class FaceTrackerJNI {

    private boolean initialised;

    public boolean initDetector(String modelDir) {
        initialised = modelDir != null && new File(modelDir).isDirectory();
        return initialised;
    }

    /**
     * Looks for a face in a camera frame (NV21).
     *
     * @return whether the last frame had a face: never, here
     */
    public boolean processFrame(byte[] frame, int width, int height) {
        return false;
    }

    public boolean faceDetected() {
        return false;
    }

    /**
     * @return the face's pose in the last frame: x, y, size, rotation x, y, z (radians)
     */
    public float[] getFacePose() {
        return new float[]{0, 0, 1, 0, 0, 0};
    }
}
