/*
 * Fetches the comments of one video and returns those not flagged deleted, in response order.
 * Nothing is stored locally. An optional fromDate parameter can be added before the request is
 * made.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.facesmash.bean.Comment;
import it.tgs.library.service.PostRemoteService;
import it.tgs.library.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVideoCommentListService extends PostRemoteService<Comment[]> {

    public GetVideoCommentListService(Context context, long videoId) {
        super("utility", "getVideoCommentList", ResultType.MULTIPLE, true, context);
        addParam("videoId", videoId);
    }

    /**
     * Adds fromDate as an extra request parameter next to videoId.
     */
    public void setFromDate(long fromDate) {
        addParam("fromDate", fromDate);
    }

    @Override
    protected Comment[] parseResult(Response<Comment[]> result, JSONArray response, JSONObject extra) throws JSONException {

        ArrayList <Comment> list = new ArrayList<>();

        // The finally block only logs. A JSONException from a malformed comment still propagates
        // to the caller, and no partial list is returned.
        try {
            Log.d("GetVideoCommentListService", "comments.length: " + response.length());

            for (int i = 0; i < response.length(); i++) {
                Comment comment = ResponseParser.parseComment(new Comment(), response.getJSONObject(i));
                if (!comment.isDeleted()) {
                    list.add(comment);
                }
            }

        } finally {
            Log.i("GetVideoCommentListService.parseResult", "EXIT");
        }

        return list.toArray(new Comment[list.size() ]);
    }
}
