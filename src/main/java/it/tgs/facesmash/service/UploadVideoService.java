package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.library.service.MultipartRemoteService;
import it.tgs.library.service.ProgressMultiPartEntity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Uploads a recorded video with its title, hashtags, language and, when there is one, its
 * thumbnail.
 */
public class UploadVideoService extends MultipartRemoteService<Void> {

    public UploadVideoService(Context context, long ownerId, String localeCode, String title, String hashtags,
                              File video, byte[] thumbnail, ProgressMultiPartEntity.OnProgressListener listener) {
        super("utility", "uploadVideo", ResultType.SINGLE, true, context);
        addParam("ownerId", ownerId);
        addParam("locale", localeCode);
        addParam("title", title);
        addParam("hashtags", hashtags);
        addFile("video", video);
        if (thumbnail != null) addByteArray("thumbnail", thumbnail);
        setOnProgressListener(listener);
    }

    /**
     * The uploaded video is read back with the user's timeline.
     */
    @Override
    protected Void parseResult(Response<Void> result, JSONObject jData, JSONObject extra) throws JSONException {
        return null;
    }
}
