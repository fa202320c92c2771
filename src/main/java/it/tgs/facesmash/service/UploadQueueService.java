/*
 * Takes one QueueVideo per intent on the IntentService worker thread, so uploads run one after
 * another. For each video it broadcasts START, reads a thumbnail, and runs UploadVideoService
 * synchronously while relaying progress. It then broadcasts COMPLETED or FAIL with the response,
 * or ERROR with the Throwable if anything threw. Every broadcast carries the same QueueVideo, so
 * receivers can tell which upload it concerns.
 */
package it.tgs.facesmash.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;

import it.tgs.facesmash.AbstractUploadReceiver;
import it.tgs.facesmash.bean.QueueVideo;
import it.tgs.library.service.ProgressMultiPartEntity;
import it.tgs.library.service.RemoteService;
import it.tgs.library.util.Log;

/**
 * Uploads the videos that UploadQueueWrapper queues, one at a time, and reports each step to the
 * {@link AbstractUploadReceiver}s with the QueueVideo it got.
 */
public class UploadQueueService extends IntentService {

    private static final String EXTRA_QUEUE_VIDEO = "queue_video";

    public static Intent newIntent(Context context, QueueVideo queueVideo) {
        return new Intent(context, UploadQueueService.class).putExtra(EXTRA_QUEUE_VIDEO, queueVideo);
    }

    public UploadQueueService() {
        super("UploadQueueService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The class loader is set before the Parcelable extra is read, so that QueueVideo can be
        // unmarshalled with its own class loader.
        intent.setExtrasClassLoader(QueueVideo.class.getClassLoader());
        final QueueVideo queueVideo = intent.getParcelableExtra(EXTRA_QUEUE_VIDEO);
        Log.d("UploadQueueService.onHandleIntent", "queueVideo = " + queueVideo);
        send(AbstractUploadReceiver.newIntent(AbstractUploadReceiver.Event.START, queueVideo));
        try {
            File video = new File(queueVideo.getVideoPath());
            RemoteService.Response<Void> response = new UploadVideoService(this, queueVideo.getOwnerId(),
                    queueVideo.getLocaleCode(), queueVideo.getTitle(), queueVideo.getHashtags(), video,
                    thumbnail(video), new ProgressMultiPartEntity.OnProgressListener() {
                // Starts at -1 so that the first percentage, even 0, is always broadcast.
                private int last = -1;

                @Override
                public void onTransferred(int percentage) {
                    // Drops repeated percentages, so many transfer callbacks at 42 produce a
                    // single PROGRESS broadcast for 42.
                    if (percentage == last) return;
                    last = percentage;
                    send(AbstractUploadReceiver.newIntent(AbstractUploadReceiver.Event.PROGRESS, queueVideo)
                            .putExtra(AbstractUploadReceiver.EXTRA_PROGRESS, percentage));
                }
            }).execute();
            // Codes below FIRST_ERROR_CODE count as success. Higher codes become FAIL, which
            // differs from ERROR because the request itself completed.
            boolean success = response.code < RemoteService.Response.FIRST_ERROR_CODE;
            send(AbstractUploadReceiver.newIntent(success ? AbstractUploadReceiver.Event.COMPLETED : AbstractUploadReceiver.Event.FAIL, queueVideo)
                    .putExtra(AbstractUploadReceiver.EXTRA_RESPONSE, response));
        } catch (Throwable t) {
            // Catching Throwable turns a missing file, a network failure or a runtime error alike
            // into one ERROR broadcast, instead of ending the worker.
            Log.w("UploadQueueService.onHandleIntent", "t = " + t);
            send(AbstractUploadReceiver.newIntent(AbstractUploadReceiver.Event.ERROR, queueVideo)
                    .putExtra(AbstractUploadReceiver.EXTRA_ERROR, t));
        }
    }

    /**
     * @return a JPEG frame of the video, or null when none can be read
     */
    private static byte[] thumbnail(File video) {
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(video.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
        if (frame == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 80 of 100; when no frame can be read, null is returned instead and
        // UploadVideoService then sends no thumbnail part.
        frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    private void send(Intent intent) {
        // LocalBroadcastManager delivers these intents only to receivers registered inside this
        // app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
