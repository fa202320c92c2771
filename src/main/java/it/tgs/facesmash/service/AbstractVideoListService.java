/*
 * Turns a server reply that carries a JSON array of videos into a VideoEntity array, dropping
 * entries flagged as deleted, and serves as the shared base for the video-list requests.
 * Subclasses pass their controller and service name. Through saveUserInfo they also decide whether
 * the reply's extra object updates the user's follower and smashes counts in UserManager.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.facesmash.model.VideoEntity;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.service.PostRemoteService;
import it.tgs.library.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractVideoListService extends PostRemoteService<VideoEntity[]> {

    protected AbstractVideoListService(String controller, String serviceName, boolean sendToken, Context context) {
        super(controller, serviceName, ResultType.MULTIPLE, sendToken, context);
    }

    @Override
    protected VideoEntity[] parseResult(Response<VideoEntity[]> resp, JSONArray arrayJsonObject, JSONObject extraJsonObject) throws JSONException {
        List<VideoEntity> videoEntities = new ArrayList<>();
        try {
            Log.d("AbstractVideoListService", "videoEntities: " + arrayJsonObject.length());
            for (int i = 0; i < arrayJsonObject.length(); i++) {
                JSONObject jsonObject = arrayJsonObject.getJSONObject(i);
                VideoEntity videoEntity = ResponseParser.parseVideo(new VideoEntity(), jsonObject);
                // Entries the server marks as deleted are left out, so the result can be shorter
                // than the JSON array: 5 items with 2 deleted give 3.
                if (!videoEntity.isDeleted()) {
                    videoEntities.add(videoEntity);
                }
            }

            if (saveUserInfo()) {
                // optInt yields 0 when a key is absent, so a reply without these fields stores 0
                // for both counts.
                int followersCount = extraJsonObject.optInt("User_Follower");
                Log.d("AbstractVideoListService.parseResult", "followersCount: " + followersCount);
                int smashes = extraJsonObject.optInt("User_Smashes");
                Log.d("AbstractVideoListService.parseResult", "smashes: " + smashes);
                UserManager.getInstance(context).setFollowersCount(followersCount);
                UserManager.getInstance(context).setSmashesCount(smashes);
            }
            return videoEntities.toArray(new VideoEntity[videoEntities.size()]);
        } finally {
            Log.i("AbstractVideoListService.parseResult", "EXIT");
        }
    }

    /**
     * Returning true makes parseResult copy the follower and smashes counts from the extra object
     * into UserManager.
     */
    protected abstract boolean saveUserInfo();
}
