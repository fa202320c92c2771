/*
 * Runs a Facebook login from either an Activity or a Fragment. When the login succeeds, it fetches
 * the signed-in profile from the Graph API and hands it to an OnFacebookListener as a User.
 * execute starts the login with the read permissions given to setPermissions and registers this
 * object on the caller's CallbackManager. The host has to forward login results to that manager
 * before onSuccess, onCancel or onError can fire.
 */
package it.tgs.facesmash.service;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import it.tgs.facesmash.bean.User;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSignUpService implements FacebookCallback<LoginResult> {

  private Activity activity;
  private Fragment fragment;
  private OnFacebookListener listener;
  private String[] permissions;
  private String query;

  public FacebookSignUpService(Activity activity, OnFacebookListener listener) {
    this.listener = listener;
    this.activity = activity;
  }

  /**
   * Only one of activity and fragment is set per instance; execute uses activity when it is
   * present and otherwise this fragment.
   */
  public FacebookSignUpService(Fragment fragment, OnFacebookListener listener) {
    this.listener = listener;
    this.fragment = fragment;
  }

  public FacebookSignUpService setPermissions(String... permissions) {
    this.permissions = permissions;
    return this;
  }

  public String[] getPermissions() {
    return permissions;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public void execute(CallbackManager callbackManager) {

    // If permissions were never set, no login is started and only the callback is registered, so
    // results arrive only from a login begun elsewhere.
    if (permissions != null) {
      if (activity != null) {
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(permissions));
      } else {
        LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList(permissions));
      }
    }
    // Registering on the shared LoginManager routes results delivered through callbackManager to
    // this object's onSuccess, onCancel and onError.
    LoginManager.getInstance().registerCallback(callbackManager, this);
  }

  @Override
  public void onSuccess(LoginResult loginResult) {
    Log.d("FacebookSignUpService", "onSuccess: " + loginResult);
    Log.d("FacebookSignUpService", "onSuccess: " + loginResult.getAccessToken());
    Log.d("FacebookSignUpService", "onSuccess: " + loginResult.getAccessToken().getUserId());
    // The me request runs asynchronously, and its onCompleted receives the profile JSON along with
    // the response; whether the response carries an error decides between onUserLoggedIn and
    // onUserLoggedError.
    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
      @Override
      public void onCompleted(JSONObject object, GraphResponse response) {
        if (response.getError() == null) {
          Log.d("FacebookSignUpService", "onCompleted: " + object);
          try {
            User user = parseUser(object);
            listener.onUserLoggedIn(user);
          } catch (JSONException e) {
            Log.d("FacebookSignUpService", "JSONException: " + e);
            listener.onUserLoggedError(e);
          }

        } else {
          Log.d("FacebookSignUpService", "failed: " + object);
          listener.onUserLoggedError(response.getError().getException());
        }
      }
    });

    Bundle parameters = new Bundle();
    // This field list decides which keys come back; parseUser needs name and link, and the picture
    // is requested at 256 by 256.
    parameters.putString("fields", "id, name, first_name, last_name, hometown, gender, email, link, picture.type(square).width(256).height(256)");
    request.setParameters(parameters);
    request.executeAsync();

  }

  /**
   * getString on name and link throws JSONException when either is missing, and onCompleted
   * reports that through onUserLoggedError; a missing email becomes an empty string through
   * optString.
   */
  private User parseUser(JSONObject jsonObject) throws JSONException {

    User user = new User();

    String username = jsonObject.getString("name");
    String link = jsonObject.getString("link");
    String email = jsonObject.optString("email");

    String imageUrl = null;
    // With no picture object the image URL stays null; when one is present, data.url and
    // data.is_silhouette must both exist or parsing fails.
    JSONObject pictureObject = jsonObject.optJSONObject("picture");
    if (pictureObject != null) {
      pictureObject = pictureObject.getJSONObject("data");
      imageUrl = pictureObject.getString("url");
      boolean isSilhouette = pictureObject.getBoolean("is_silhouette");
      String width = pictureObject.optString("width");
      String height = pictureObject.optString("height");
    }

    user.setUserName(username);
    user.setEmail(email);
    user.setImageUrl(imageUrl);
    user.setFacebookLink(link);

    return user;

  }

  @Override
  public void onCancel() {
    listener.onUserLoggedCanceled();
  }

  @Override
  public void onError(FacebookException e) {
    listener.onUserLoggedError(e);
  }


  /**
   * The caller implements this to receive the login outcome, from the SDK callbacks or from the
   * Graph request's completion.
   */
  public interface OnFacebookListener {

    void onUserLoggedCanceled();

    void onUserLoggedIn(User user);

    void onUserLoggedError(Throwable e);

  }

}
