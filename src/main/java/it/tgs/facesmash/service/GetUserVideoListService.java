/*
 * Downloads a user's video list, replaces the locally stored videos with it, and refreshes the
 * cached following map and counters. parseResult does all the work inside one database
 * transaction. It deletes every stored video, then inserts each video in the response that is not
 * flagged deleted. It then reads the follow data from the extra object into UserManager. The
 * transaction is marked successful only if every step completes.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.facesmash.bean.Follower;
import it.tgs.facesmash.model.DatabaseHelper;
import it.tgs.facesmash.model.VideoDAO;
import it.tgs.facesmash.model.VideoEntity;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.service.PostRemoteService;
import it.tgs.library.service.RemoteService;
import it.tgs.library.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserVideoListService extends PostRemoteService <VideoEntity[]> {

    public GetUserVideoListService(Context context, long ownerId) {
        super("utility", "getUserVideoList", ResultType.MULTIPLE, false, context);
        addParam("ownerId", ownerId);
    }

    @Override
    protected VideoEntity[] parseResult(RemoteService.Response<VideoEntity[]> response, JSONArray jData, JSONObject extra) throws JSONException {

        ArrayList <VideoEntity> list = new ArrayList<>();

        DatabaseHelper helper = DatabaseHelper.instance(context);
        try {
            helper.beginTransaction();

            VideoDAO dao = (VideoDAO) helper.getDAO(VideoEntity.class);
            // The table is emptied before inserting, so after a successful call it holds exactly
            // this response's non-deleted videos.
            dao.deleteAll();

            for (int i=0; i<jData.length(); i++) {

                VideoEntity video = ResponseParser.parseVideo(new VideoEntity(), jData.getJSONObject(i));
                // Deleted videos are left out of both the database and the returned array, so the
                // array's order follows the response minus those entries.
                if (!video.isDeleted()) {
                    dao.insert(video);
                    list.add(video);
                }
            }

            JSONArray userFollowingArray = extra.getJSONArray("User_Following");
            HashMap<Long, Follower> followersMap = new HashMap<>(userFollowingArray.length());
            for (int i=0; i<userFollowingArray.length(); i++) {
                Follower follower = ResponseParser.parseFollower(new Follower(), userFollowingArray.getJSONObject(i));
                // Entries are keyed by the followed user's id, so a duplicate id keeps the later
                // entry. A missing FollowUserId reads as 0, so such entries share key 0.
                followersMap.put(follower.getFollowUserId(), follower);
            }
            Log.d("GetUserVideoListService.parseResult", "followers:" + followersMap.size());

            // The map is stored before the counters are read, so a missing "User_Follower" or
            // "User_Smashes" key throws after the map has been updated but before the counters
            // change.
            UserManager.getInstance(context).setFollowingMap(followersMap);

            //user's smashes and followers
            int followersCount = extra.getInt("User_Follower");
            Log.d("GetUserVideoListService.parseResult", "followersCount:" + followersCount);

            int smashesCount = extra.getInt("User_Smashes");
            Log.d("GetUserVideoListService.parseResult", "smashes:" + smashesCount);

            UserManager.getInstance(context).setFollowersCount(followersCount);
            UserManager.getInstance(context).setSmashesCount(smashesCount);

            helper.setTransactionSuccessful();

        } finally {
            // Runs even when parsing throws, so the transaction always ends, but it ends without
            // the successful mark in that case.
            helper.endTransaction();
            Log.i("GetUserVideoListService.parseResult", "EXIT");
        }

        return list.toArray(new VideoEntity[list.size()]);
    }
}
