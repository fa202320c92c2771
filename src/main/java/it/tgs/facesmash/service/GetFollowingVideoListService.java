/*
 * Requests the video list from users that userId follows, sending the token, and on every parse
 * also stores the follower and smashes counts from the reply.
 */
package it.tgs.facesmash.service;

import android.content.Context;

public class GetFollowingVideoListService extends AbstractVideoListService {

    public GetFollowingVideoListService(Context context, Long userId) {
        super("utility", "getFollowingVideoList", true, context);
        addParam("userId", userId);
    }

    @Override
    protected boolean saveUserInfo() {
        return true;
    }

}
