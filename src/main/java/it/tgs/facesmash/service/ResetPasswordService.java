/*
 * Asks the server to reset the password of the given username. No response data is parsed, so the
 * result is always null.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.library.service.PostRemoteService;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordService extends PostRemoteService<Void> {

    public ResetPasswordService(Context context, String username) {
        super("user", "resetPassword", ResultType.SINGLE, false, context);
        addParam("username", username);
    }

    @Override
    protected Void parseResult(Response<Void> result, JSONObject jData, JSONObject extra) throws JSONException {
        return null;
    }
}
