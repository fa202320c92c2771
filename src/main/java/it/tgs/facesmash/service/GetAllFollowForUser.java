/*
 * Loads a user's followers and followings, returns both in a FollowResponse, and stores the
 * followings in UserManager as a map keyed by followed user id, replacing the previous map. A null
 * result object gives a FollowResponse with both arrays null and leaves the map as it was.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.facesmash.bean.Follower;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.service.PostRemoteService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllFollowForUser extends PostRemoteService<GetAllFollowForUser.FollowResponse> {

    /**
     * A public code value for callers to compare against; this class never reads it.
     */
    public static final int NO_DATA_FOUND_CODE = 6001;

    public GetAllFollowForUser(Context context, long userId) {
        super("utility", "getAllFollowForUser", ResultType.SINGLE, true, context);
        addParam("userId", userId);
    }

    @Override
    protected FollowResponse parseResult(Response<FollowResponse> resp, JSONObject jsonObject, JSONObject extraJsonObject) throws JSONException {

        Follower[] follower = null, following = null;
        if (jsonObject != null){
           // Both arrays must be present, because a missing key throws JSONException before the
           // map is stored.
           JSONArray followerArray = jsonObject.getJSONArray("follower");
            follower = new Follower[followerArray.length()];
            for (int i = 0; i < followerArray.length(); i++){
                follower[i] = ResponseParser.parseFollower(new Follower(), followerArray.getJSONObject(i));
            }
            JSONArray followingArray = jsonObject.getJSONArray("following");
            following = new Follower[followingArray.length()];
            for (int i = 0; i < followingArray.length(); i++){
                following[i] = ResponseParser.parseFollower(new Follower(), followingArray.getJSONObject(i));
            }

            // Duplicate followed ids keep the later entry, so the map can hold fewer entries than
            // the array.
            HashMap<Long, Follower> followingHashMap = new HashMap<>(followingArray.length());
            for (Follower followed : following){
                followingHashMap.put(followed.getFollowUserId(), followed);
            }

            UserManager.getInstance(context).setFollowingMap(followingHashMap);

        }

        return new FollowResponse(follower, following);
    }

    /**
     * A plain holder with public fields; both arrays are null when the reply had no result object.
     */
    public static class FollowResponse {

        public Follower[] followers;
        public Follower[] following;

        public FollowResponse(Follower[] followers, Follower[] following) {
            this.followers = followers;
            this.following = following;
        }

    }
}
