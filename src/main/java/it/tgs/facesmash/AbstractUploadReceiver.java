/*
 * Defines the broadcast format for upload events and decodes it back into typed callbacks. The
 * sender builds the intent with newIntent, adds the extra that fits the event (progress, response
 * or error) and sends it through LocalBroadcastManager. onReceive reads back the event name and
 * the QueueVideo, then calls the matching abstract method. The action and the extra keys are the
 * contract between sender and receiver, so both sides must use these constants.
 */
package it.tgs.facesmash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import it.tgs.facesmash.bean.QueueVideo;
import it.tgs.library.service.RemoteService;

/**
 * Receives the progress of the video uploads, on the main thread. Each report carries the
 * QueueVideo that the upload service got.
 */
public abstract class AbstractUploadReceiver extends BroadcastReceiver {

    public static final String ACTION_UPLOAD = "it.tgs.facesmash.UPLOAD";
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_QUEUE_VIDEO = "queue_video";
    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_RESPONSE = "response";
    public static final String EXTRA_ERROR = "error";

    /**
     * An event travels as its name() and is rebuilt with valueOf, so an intent with no EXTRA_EVENT
     * or an unknown name makes onReceive throw.
     */
    public enum Event {START, PROGRESS, COMPLETED, FAIL, ERROR}

    /**
     * @return the broadcast of one upload event; extras are added by the sender
     */
    public static Intent newIntent(Event event, QueueVideo queueVideo) {
        return new Intent(ACTION_UPLOAD).putExtra(EXTRA_EVENT, event.name()).putExtra(EXTRA_QUEUE_VIDEO, queueVideo);
    }

    public void register(Context context) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // Removing any earlier registration first keeps a single registration, so a second
        // register call does not make each event arrive twice.
        manager.unregisterReceiver(this);
        manager.registerReceiver(this, new IntentFilter(ACTION_UPLOAD));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set before any extra is read, so that unparcelling the extras can resolve the QueueVideo
        // class.
        intent.setExtrasClassLoader(QueueVideo.class.getClassLoader());
        QueueVideo queueVideo = intent.getParcelableExtra(EXTRA_QUEUE_VIDEO);
        // Read for every event but passed on only for COMPLETED and FAIL; it is null when the
        // sender added none.
        RemoteService.Response response = (RemoteService.Response) intent.getSerializableExtra(EXTRA_RESPONSE);
        switch (Event.valueOf(intent.getStringExtra(EXTRA_EVENT))) {
            case START:
                onStart(queueVideo);
                break;
            case PROGRESS:
                // When the sender left the value out, progress is reported as 0.
                onProgress(queueVideo, intent.getIntExtra(EXTRA_PROGRESS, 0));
                break;
            case COMPLETED:
                onCompleted(queueVideo, response);
                break;
            case FAIL:
                onFail(queueVideo, response);
                break;
            case ERROR:
                onError(queueVideo, (Throwable) intent.getSerializableExtra(EXTRA_ERROR));
                break;
        }
    }

    public abstract void onStart(QueueVideo queueVideo);

    public abstract void onProgress(QueueVideo queueVideo, int progress);

    public abstract void onCompleted(QueueVideo queueVideo, RemoteService.Response response);

    public abstract void onError(QueueVideo queueVideo, Throwable error);

    public abstract void onFail(QueueVideo queueVideo, RemoteService.Response response);
}
