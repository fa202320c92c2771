/*
 * Registers a new account through a multipart request. It carries username, email, password and a
 * fixed "AND" registration_id, plus optional extras added by chainable setters. On a parsed
 * response it stores the credentials in the current ServiceSession, as login does.
 */
package it.tgs.facesmash.service;

import android.content.Context;

import it.tgs.facesmash.bean.User;
import it.tgs.library.service.MultipartRemoteService;
import it.tgs.library.service.RemoteService;
import it.tgs.library.service.ServiceSession;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserService extends MultipartRemoteService<User> {

    /**
     * Public result-code constants that callers can compare against.
     */
    public static final int INVALID_EMAIL = 1029;
    public static final int INVALID_PASSWORD = 1703;
    public static final int USER_ALREADY_REGISTERED = 1702;
    public static final int EMAIL_ALREADY_IN_USE = 1704;

    private String username;
    private String password;


    public RegisterUserService(Context context, String username, String password, String email) {
        super("user", "registeruser", RemoteService.ResultType.SINGLE, false, context);

        this.username = username;
        this.password = password;

        addParam("username", username);
        addParam("email", email);
        addParam("password", password);
        addParam("registration_id", "AND");
    }

    /**
     * Attaches the file as the multipart part "content". Like the other setters, it returns this
     * so calls can be chained before execution.
     */
    public RegisterUserService setPicture(File content) {
        addFile("content", content);
        return this;
    }

    public RegisterUserService setBirthDate(String birthDate) {
        addParam("birthDate", birthDate);
        return this;
    }

    public RegisterUserService setFacebookUrl(String facebookUrl) {
        addParam("facebookurl", facebookUrl);
        return this;
    }

    public RegisterUserService setCountry(String country) {
        addParam("country", country);
        return this;
    }

    /**
     * Uses the same "LocaleCode" parameter name as the world video list request.
     */
    public RegisterUserService setPreferredLocale(String preferredLocale) {
        addParam("LocaleCode", preferredLocale);
        return this;
    }


    @Override
    protected User parseResult(Response<User> result, JSONObject response, JSONObject extra) throws JSONException {

        // As in login, credentials reach the session before parseUser runs, so they stay stored
        // even if user parsing throws.
        ServiceSession.getCurrentSession(context).setUsername(username);
        ServiceSession.getCurrentSession(context).setPassword(password);

        return ResponseParser.parseUser(new User(), response);
    }
}
