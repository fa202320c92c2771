/*
 * Sends a follow or unfollow request for userIdToFollow on behalf of userId. When the reply is
 * parsed, it mirrors the change in UserManager's cached following map and then signals EventBus.
 * The optional setters supply the name, image and locale stored with a new Follower, so they take
 * effect only if they are called before parseResult runs.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.facesmash.EventBus;
import it.tgs.facesmash.bean.Follower;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.service.PostRemoteService;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowUserService extends PostRemoteService<Void> {

    private boolean status;
    private long userId;
    private long userIdToFollow;

    private String imageUrl;
    private String username;
    private String localeCode;

    public FollowUserService(Context context, Long userId, Long userIdToFollow, boolean status) {
        super("utility", "followUser", ResultType.SINGLE, true, context);
        this.status = status;
        // userId and userIdToFollow are unboxed into long fields, so a null argument throws
        // NullPointerException.
        this.userId = userId;
        this.userIdToFollow = userIdToFollow;
        addParam("userId", userId);
        addParam("userIdToFollow", userIdToFollow);
        addParam("status", status ? "on" : "off");
    }

    public FollowUserService setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public FollowUserService setUsername(String username) {
        this.username = username;
        return this;
    }

    public FollowUserService setLocaleCode(String localeCode) {
        this.localeCode = localeCode;
        return this;
    }

    @Override
    protected Void parseResult(Response<Void> resp, JSONObject jsonObject, JSONObject extraJsonObject) throws JSONException {

        // If the following map has not been loaded, no entry is added or removed, but EventBus is
        // still notified.
        if (UserManager.getInstance(context).getFollowingMap() != null){
            if (status){
                // The follow time comes from the device clock when the reply is parsed, not from
                // the server.
                Follower follower = new Follower(userId, userIdToFollow, System.currentTimeMillis(), username, imageUrl, localeCode);
                UserManager.getInstance(context).getFollowingMap().put(userIdToFollow, follower);
            }else {
                UserManager.getInstance(context).getFollowingMap().remove(userIdToFollow);
            }
        }

        EventBus.bindFollowedUser(context);
        return null;
    }
}
