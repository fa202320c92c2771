/*
 * Builds a multipart request to the user/updateuser endpoint that always carries userId and email.
 * The chained setters add the picture file and any optional fields, and each must be called before
 * the request runs. The reply is parsed into a new User.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.facesmash.bean.User;
import it.tgs.library.service.MultipartRemoteService;
import it.tgs.library.service.RemoteService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Updates the logged user's profile: each setter sends its field only when called.
 */
public class UpdateUserService extends MultipartRemoteService<User> {

    public UpdateUserService(Context context, long userId, String email) {
        super("user", "updateuser", RemoteService.ResultType.SINGLE, true, context);
        addParam("userId", userId);
        addParam("email", email);
    }

    public UpdateUserService setPicture(File content) {
        addFile("content", content);
        return this;
    }

    public UpdateUserService setBirthDate(String birthDate) {
        addParam("birthDate", birthDate);
        return this;
    }

    public UpdateUserService setGender(String gender) {
        // Parameter names on the wire differ from the setter names: gender is sent as Sex, and the
        // locale, below, as LocaleCode.
        addParam("Sex", gender);
        return this;
    }

    public UpdateUserService setCountry(String country) {
        addParam("country", country);
        return this;
    }

    public UpdateUserService setPreferredLocale(String preferredLocale) {
        addParam("LocaleCode", preferredLocale);
        return this;
    }

    @Override
    protected User parseResult(Response<User> result, JSONObject response, JSONObject extra) throws JSONException {
        // Ignores result and extra; the User is filled only from the response object.
        return ResponseParser.parseUser(new User(), response);
    }
}
