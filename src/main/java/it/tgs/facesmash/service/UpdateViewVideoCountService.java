/*
 * Posts one view of a video to utility/updateViewVideoCount with the user and video ids; nothing
 * in the reply is read.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.library.service.PostRemoteService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts one view of a video; userId is 0 when nobody is logged in.
 */
public class UpdateViewVideoCountService extends PostRemoteService<Void> {

    public UpdateViewVideoCountService(Context context, long userId, long videoId) {
        super("utility", "updateViewVideoCount", ResultType.SINGLE, false, context);
        addParam("userId", userId);
        addParam("videoId", videoId);
    }

    @Override
    protected Void parseResult(Response<Void> result, JSONObject jData, JSONObject extra) throws JSONException {
        // Null is the only possible result, since the Void response has no content to parse.
        return null;
    }
}
