/*
 * Builds a utility request, sent with the token, that deletes a video owned by ownerId. Chained
 * setters can add the video id and the physical-deletion flag before the call, and the reply body
 * is ignored.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.library.service.PostRemoteService;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteUserVideoService extends PostRemoteService<Void> {

    public DeleteUserVideoService(Context context, long ownerId) {
        super("utility", "deleteUserVideo", ResultType.SINGLE, true, context);
        addParam("ownerId", ownerId);
    }

    public DeleteUserVideoService setVideoId(long videoId) {
        addParam("videoId", videoId);
        return this;
    }

    public DeleteUserVideoService setPhysically(boolean physically) {
        // The key is sent exactly as written, so changing it changes what the server receives.
        addParam("phisically", physically);
        return this;
    }

    @Override
    protected Void parseResult(Response<Void> resp, JSONObject jsonObject, JSONObject extraJsonObject) throws JSONException {
        return null;
    }

}
