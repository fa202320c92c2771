/*
 * Submits an upload record with the user, category, image URL and page URL as request parameters.
 * The response data is ignored and null is returned.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.library.service.PostRemoteService;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUploadService extends PostRemoteService<Void> {

    /**
     * Every value is passed straight through as a parameter, with no checks on null or empty
     * strings here.
     */
    public SetUploadService(Context context, long userId, String username, long categoryId, String category, String imageUrl, String pageUrl) {
        super("utility", "setuploadfromuser", ResultType.SINGLE, true, context);
        addParam("userId", userId);
        addParam("username", username);
        addParam("categoryId", categoryId);
        addParam("category", category);
        addParam("imageUrl", imageUrl);
        addParam("pageUrl", pageUrl);
    }

    @Override
    protected Void parseResult(Response<Void> result, JSONObject jData, JSONObject extra) throws JSONException {
        return null;
    }
}
