/*
 * Sends a like or unlike for one video on behalf of a user. The boolean becomes the status
 * parameter "on" or "off".
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.library.service.PostRemoteService;

import org.json.JSONException;
import org.json.JSONObject;

public class LikeVideoService extends PostRemoteService<Void> {

    public LikeVideoService(Context context, long userId, long videoId, boolean on) {
        super("utility", "likeVideo", ResultType.SINGLE, true, context);
        addParam("userId", userId);
        addParam("videoId", videoId);
        addParam("status", on ? "on" : "off");
    }

    /**
     * The response data is ignored and null is the result, so callers learn only whether the
     * request succeeded.
     */
    @Override
    protected Void parseResult(Response<Void> result, JSONObject jData, JSONObject extra) throws JSONException {
        return null;
    }
}
