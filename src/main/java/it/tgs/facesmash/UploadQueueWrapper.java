/*
 * Process-wide in-memory registry of pending video uploads keyed by video path. addRequest records
 * a QueueVideo and starts UploadQueueService for it; isUploading and removeUploadRequest query and
 * clear the map, and retryRequest resends a registered entry.
 */
package it.tgs.facesmash;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;

import it.tgs.facesmash.bean.QueueVideo;
import it.tgs.facesmash.service.UploadQueueService;
import it.tgs.library.util.Log;

public class UploadQueueWrapper {
    /**
     * Cap on the stored retry counter.
     */
    public static final int RETRY_COUNT = 2;
    private static UploadQueueWrapper _instance;
    /**
     * Keyed by video path, so adding the same path again replaces the earlier entry.
     */
    private ArrayMap<String, QueueVideo> requestProcessMap;

    private UploadQueueWrapper(){
        requestProcessMap = new ArrayMap<>();
    }

    public static UploadQueueWrapper getInstance() {
        if(_instance == null) {
            _instance = new UploadQueueWrapper();
        }
        return _instance;
    }

    public void addRequest(Context context, long ownerId, String localeCode, String title, String hashtags, String videoPath){
        Log.d("UploadQueueWrapper.addRequest", "ENTRY");
        // Request id is the current time in ms, so two requests created in the same millisecond
        // share an id.
        long requestId = System.currentTimeMillis();
        QueueVideo queueVideo = new QueueVideo(requestId, ownerId, localeCode, title, hashtags, videoPath);
        requestProcessMap.put(videoPath, queueVideo);
        doRequest(context, queueVideo);
    }

    public boolean isUploading(String videoPath){
        return requestProcessMap.containsKey(videoPath);
    }

    public boolean removeUploadRequest(String videoPath) {
        return requestProcessMap.remove(videoPath) != null;
    }

    /**
     * Returns false only when the path is not registered; otherwise the service is started again
     * and true is returned.
     */
    public boolean retryRequest(Context context, String videoPath){
        QueueVideo queueVideo = requestProcessMap.get(videoPath);
        if(queueVideo != null) {
            int retryCount = queueVideo.getRetryCount();
            // The counter stops at RETRY_COUNT: from 2 it stays 2, yet doRequest still runs.
            if(retryCount < RETRY_COUNT) {
                retryCount++;
                queueVideo.setRetryCount(retryCount);
            }
            doRequest(context, queueVideo);
            return true;
        }
        return false;
    }

    /**
     * Each call starts the service with a fresh intent carrying the same QueueVideo.
     */
    void doRequest(Context context, QueueVideo queueVideo){
        Intent intent = UploadQueueService.newIntent(context, queueVideo);
        context.startService(intent);
    }
}
