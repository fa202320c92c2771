/*
 * Requests the hashtag video list through the shared video-list base class and returns false from
 * saveUserInfo.
 */
package it.tgs.facesmash.service;

import android.content.Context;

public class GetVideoByHashtagsService extends AbstractVideoListService {

    protected GetVideoByHashtagsService(Context context) {
        super("utility", "hashtagVideoList", false, context);
    }

    @Override
    protected boolean saveUserInfo() {
        return false;
    }


}
