/*
 * Builds the H.264 encoder format used for recording and probes whether the device can create such
 * an encoder. videoFormat sets the size, surface colour input, bit rate, frame rate and key-frame
 * interval. isMediaCodecAvailable configures a real encoder with that format, asks it for an input
 * surface, and then releases both.
 */
package it.tgs.library.glRecorder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import it.tgs.library.util.Log;

/**
 * The H.264 surface encoder that GLRecorder records with.
 */
public class VideoRecorder {

    static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    static final int FRAME_RATE = 30;
    static final int I_FRAME_INTERVAL = 1;

    static MediaFormat videoFormat(int width, int height) {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Four bits per pixel per second; for example, 1280x720 gives 3,686,400 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        return format;
    }

    /**
     * @return true when an H.264 encoder with a surface input can be set up at this size
     */
    public static boolean isMediaCodecAvailable(Context context, int width, int height) {
        MediaCodec encoder = null;
        Surface surface = null;
        try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(videoFormat(width, height), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = encoder.createInputSurface();
            // A configured encoder that yields an input surface counts as usable. Any throw, such
            // as one for an unsupported size, gives false.
            return surface != null;
        } catch (Throwable t) {
            Log.w("VideoRecorder.isMediaCodecAvailable", "t = " + t);
            return false;
        } finally {
            // Both are released on every path, so the probe keeps no codec afterwards.
            if (surface != null) surface.release();
            if (encoder != null) encoder.release();
        }
    }
}
