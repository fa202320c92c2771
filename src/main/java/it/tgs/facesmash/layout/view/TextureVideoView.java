/*
 * setVideoPath releases any previous MediaPlayer, creates a new one and prepares it
 * asynchronously. The surface from onSurfaceTextureAvailable is attached once both the player and
 * the surface exist, whichever comes first. A prepared flag is set by the prepared callback and
 * cleared on error or release. Each MediaPlayerControl call that reaches the player checks this
 * flag, so a MediaController may call them early and get neutral values. The caller's prepared and
 * error listeners are wrapped, so the flag is updated before they run.
 */
package it.tgs.facesmash.layout.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import java.io.IOException;

import it.tgs.library.util.Log;

/**
 * A TextureView that plays a video from a path or URL with a MediaPlayer, and that a
 * MediaController can drive.
 */
public class TextureVideoView extends TextureView implements MediaController.MediaPlayerControl, TextureView.SurfaceTextureListener {

    /**
     * Null while no video is open; each setVideoPath replaces it with a new player.
     */
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private String path;
    /**
     * Wraps the current SurfaceTexture; it is null before the texture is available and after it is
     * destroyed.
     */
    private Surface surface;
    /**
     * True only from the player's onPrepared until the next error or release.
     */
    private boolean prepared;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setMediaController(MediaController mediaController) {
        this.mediaController = mediaController;
    }

    public MediaController getMediaController() {
        return mediaController;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setVideoPath(String path) {
        this.path = path;
        openVideo();
    }

    private void openVideo() {
        // Releasing first means a new path never leaves the previous player alive, and a null path
        // leaves no player at all.
        release();
        if (path == null) return;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (onPreparedListener != null) onPreparedListener.onPrepared(mp);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                prepared = false;
                // Returning false when no listener handles the error lets MediaPlayer go on to
                // call its completion listener, as it does for unhandled errors.
                return onErrorListener != null && onErrorListener.onError(mp, what, extra);
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            // If the texture is not available yet, onSurfaceTextureAvailable attaches the surface
            // later.
            if (surface != null) mediaPlayer.setSurface(surface);
            // The prepared callback marks completion; until it fires, every control method returns
            // its neutral value.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            Log.w("TextureVideoView.openVideo", "e = " + e);
            // A failure to set the source reaches the caller through the same error listener, with
            // MEDIA_ERROR_UNKNOWN and extra 0.
            if (onErrorListener != null) onErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            release();
        }
        path = null;
    }

    /**
     * Frees the player; a later setVideoPath opens a new one.
     */
    public void suspend() {
        release();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (mediaPlayer != null) mediaPlayer.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true tells TextureView to release the SurfaceTexture itself; only the Surface
        // wrapper is released here.
        if (surface != null) surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    @Override
    public void start() {
        if (prepared) mediaPlayer.start();
    }

    @Override
    public void pause() {
        if (prepared && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        // Returns -1 for an unknown duration until the player is prepared.
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int position) {
        if (prepared) mediaPlayer.seekTo(position);
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Reports fully buffered once prepared and 0 before, without asking the player.
        return prepared ? 100 : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return prepared ? mediaPlayer.getAudioSessionId() : 0;
    }
}
