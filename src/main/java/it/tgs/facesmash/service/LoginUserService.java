/*
 * Logs a user in with a username and password. It sends a fixed "AND" registration_id, and on a
 * parsed response it stores the credentials in the current ServiceSession.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.facesmash.bean.User;
import it.tgs.library.service.PostRemoteService;
import it.tgs.library.service.RemoteService;
import it.tgs.library.service.ServiceSession;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUserService extends PostRemoteService<User> {

    public static final int EMAIL_EXPIRED_CODE = 1603;

    /**
     * The credentials are kept as fields so parseResult can write them to the session once the
     * server answers.
     */
    private String username;
    private String password;

    public LoginUserService(Context context, String username, String password) {
        super("user", "loginuser", RemoteService.ResultType.SINGLE, false, context);
        this.username = username;
        this.password = password;
        addParam("username", username);
        addParam("password", password);
        addParam("registration_id", "AND");
    }

    @Override
    protected User parseResult(Response<User> result, JSONObject response, JSONObject extra) throws JSONException {

        // The session is updated before the user is parsed, so a response missing a required user
        // field still leaves these credentials stored.
        ServiceSession.getCurrentSession(context).setUsername(username);
        ServiceSession.getCurrentSession(context).setPassword(password);

        return ResponseParser.parseUser(new User(), response);
    }
}
