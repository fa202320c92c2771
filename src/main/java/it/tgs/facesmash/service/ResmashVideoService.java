/*
 * Toggles a resmash of a video for a user via the status "on" or "off". Optional title and
 * hashtags can be added through chainable setters, and the response data is discarded.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.library.service.PostRemoteService;

import org.json.JSONException;
import org.json.JSONObject;

public class ResmashVideoService extends PostRemoteService<Void> {

    public static int VIDEO_ALREADY_RESMASHED_CODE = 199;

    public ResmashVideoService(Context context, Long userId, Long videoId, boolean on) {
        super("utility", "resmashVideo", ResultType.SINGLE, true, context);
        addParam("userId", userId);
        addParam("videoId", videoId);
        addParam("status", on ? "on" : "off");
    }

    /**
     * Title and hashtags are sent only if these setters are called before the request executes.
     */
    public ResmashVideoService setTitle (String title){
        addParam("title", title);
        return this;
    }

    public ResmashVideoService setHashtags (String hashtags){
        addParam("hashtags", hashtags);
        return this;
    }

    @Override
    protected Void parseResult(Response<Void> result, JSONObject jData, JSONObject extra) throws JSONException {
        return null;
    }
}
