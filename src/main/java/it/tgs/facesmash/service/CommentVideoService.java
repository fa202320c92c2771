/*
 * Posts a user's comment on a video to the utility controller with the token, then reads the
 * single object in the reply into a Comment through ResponseParser.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.facesmash.bean.Comment;
import it.tgs.library.service.PostRemoteService;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentVideoService extends PostRemoteService<Comment> {

    public CommentVideoService(Context context, long videoId, long userId, String comment) {
        super("utility", "commentVideo", ResultType.SINGLE, true, context);
        addParam("videoId", videoId);
        addParam("userId", userId);
        addParam("content", comment);
    }

    @Override
    protected Comment parseResult(Response<Comment> resp, JSONObject jsonObject, JSONObject extraJsonObject) throws JSONException {
        // Each reply fills a new Comment instance.
        return ResponseParser.parseComment(new Comment(), jsonObject);
    }

}
