/*
 * Turns a video report on or off for a user. The status is sent as "on" or "off", and the response
 * data is ignored.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.library.service.PostRemoteService;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportVideoService extends PostRemoteService<Void> {

    public static final int ALREADY_REPORTED = 199;

    public ReportVideoService(Context context, long userId, long videoId, boolean on) {
        super("utility", "reportVideo", ResultType.SINGLE, true, context);
        addParam("userId", userId);
        addParam("videoId", videoId);
        addParam("status", on ? "on" : "off");
    }

    @Override
    protected Void parseResult(Response<Void> result, JSONObject jData, JSONObject extra) throws JSONException {
        // Returning null means only success or failure of the request matters to callers.
        return null;
    }
}
