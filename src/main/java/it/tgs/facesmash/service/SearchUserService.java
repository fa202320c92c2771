/*
 * Searches users by text for a given user, with a result cap. Each returned object is parsed into
 * a Follower.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.facesmash.bean.Follower;
import it.tgs.library.service.PostRemoteService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchUserService extends PostRemoteService<Follower[]> {

    public SearchUserService(Context context, long userId, String search, int max) {
        super("user", "searchUsers", ResultType.MULTIPLE, true, context);
        addParam("userId", userId);
        addParam("Search", search);
        addParam("Max", max);
    }

    @Override
    protected Follower[] parseResult(Response<Follower[]> result, JSONArray response, JSONObject extra) throws JSONException {

        // The array is sized to the response and filled one-to-one. Unlike the video and comment
        // lists, nothing is filtered out, and a missing UserId in any element aborts the parse.
        Follower[] followers = new Follower[response.length()];

        for (int i = 0; i < response.length(); i++) {
            followers[i] = ResponseParser.parseFollower(new Follower(), response.getJSONObject(i));
        }

        return followers;
    }
}
