/*
 * Asks the utility controller to delete a comment on behalf of a user, sending the token, and
 * parses the single object in the reply into a Comment.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.facesmash.bean.Comment;
import it.tgs.library.service.PostRemoteService;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteCommentService extends PostRemoteService<Comment> {

    /**
     * A public code value for callers to compare against; this class never reads it.
     */
    public final static int WRONG_OWNER = 1034;

    public DeleteCommentService(Context context, long commentId, long userId) {
        super("utility", "deleteComment", ResultType.SINGLE, true, context);
        addParam("commentId", commentId);
        addParam("userId", userId);
    }

    @Override
    protected Comment parseResult(Response<Comment> resp, JSONObject jsonObject, JSONObject extraJsonObject) throws JSONException {
        return ResponseParser.parseComment(new Comment(), jsonObject);
    }
}
