/*
 * Keeps the signed-in user's profile and account flags in a private shared preferences file,
 * through one synchronized, lazily created instance. The profile is stored as Gson JSON under
 * "user" and cached in static fields that getUser and getUserId refill from storage when they are
 * empty. logout and close clear that cache. The password is stored after passing through
 * Encryptor, while the follower, following and smash counts live only in memory.
 */
package it.tgs.facesmash.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import it.tgs.facesmash.bean.Follower;
import it.tgs.facesmash.bean.User;
import it.tgs.library.service.ServiceSession;
import it.tgs.library.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserManager {

    private static final String SEED = "PLACEHOLDER_SEED";
    private static UserManager instance;

    /**
     * Static, so the cached profile belongs to the class rather than the instance. loadUser always
     * sets both fields together.
     */
    private static Long userId;
    private static User userProfile;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private HashMap<Long, Follower> followingMap;
    private int smashesCount;
    private int followersCount;

    public static synchronized UserManager getInstance(Context context) {
        if (instance == null) instance = new UserManager(context);
        return instance;
    }

    // This class is not publicly instantiable.
    private UserManager(Context context) {
        preferences = context.getSharedPreferences("it.tgs.facesmash.user_preferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.commit();
    }

    /**
     * Removes only the stored profile and password, so remember-me, first-launch, encoder and
     * version flags survive logout. The server session is dropped too, and the result is that of
     * the final commit.
     */
    public boolean logout(Context context) {
        editor.remove("user");
        editor.remove("password");

        userProfile = null;
        userId = null;

        //Cleanup data
        this.smashesCount = 0;
        this.followersCount = 0;
        this.followingMap = null;

        //Clean session
        ServiceSession session = ServiceSession.getCurrentSession(context);
        session.removeSession();

        return editor.commit();
    }

    /**
     * getInstance keeps returning this instance after close, but with null preferences and editor.
     * Calls that read or write settings must not follow close.
     */
    public void close() {
        this.preferences = null;
        this.editor = null;
        userProfile = null;
        userId = null;
    }

    public void setRememberMe(boolean rememberMe) {
        editor.putBoolean("remember_me", rememberMe);
        editor.commit();
    }

    public boolean getRememberMe() {
        return preferences.getBoolean("remember_me", false);
    }

    /**
     * The timestamp is stored with the user id as its key, so each account keeps its own value.
     * When the static id is not cached (it is not reloaded here), the call stores nothing, and
     * getLastUpdate returns 0.
     */
    public void setLastUpdate(long lastUpdate) {
        if (userId != null) {
            editor.putLong(String.valueOf(userId), lastUpdate);
            editor.commit();
        }
    }

    public long getLastUpdate() {
        return (userId != null)? preferences.getLong(String.valueOf(userId), 0) : 0;
    }

    /**
     * Writes first and then calls loadUser, so the static cache is rebuilt from the stored JSON
     * and matches storage.
     */
    public void setUser(User userProfile) {
        Gson gson = new Gson();
        editor.putString("user", gson.toJson(userProfile));
        editor.commit();

        loadUser();
    }

    /**
     * When nothing is stored, the static fields are left as they were.
     */
    private  void loadUser() {
        String jsonUser = preferences.getString("user", null);
        if (jsonUser != null) {
            Gson gson = new Gson();
            userProfile = gson.fromJson(jsonUser, User.class);
            it.tgs.library.util.Log.d("UserManager.loadUserProfile", "userProfile = " + userProfile);
            userId = userProfile.getId();
        }
    }

    public User getUser() {
        //Return current userProfile
        if (userProfile == null) loadUser(); //cache for successive calls
        return userProfile;
    }

    public Long getUserId() {
        if (userId == null) loadUser();
        return userId;
    }

    public String getUserName() {
        User userProfile = getUser();
        return (userProfile == null)? null : userProfile.getUserName();
    }

    public String getEmail() {
        User userProfile = getUser();
        return (userProfile == null)? null : userProfile.getEmail();
    }

    public String getImageUrl() {
        User userProfile = getUser();
        return (userProfile == null)? null : userProfile.getImageUrl();
    }

    public String getBirthDate() {
        User userProfile = getUser();
        return (userProfile == null)? null : userProfile.getBirthDate();
    }

    /**
     * Stores whatever encrypt returns. A null password or a cipher failure passes null to
     * putString, which removes the key, so getPassword then returns null.
     */
    public void setPassword(String password) {
        editor.putString("password", encrypt(password));
        editor.commit();
    }

    public String getPassword() {
        String secret = preferences.getString("password", null);
        return (secret != null)? decrypt(secret) : null;
    }

    public boolean setEncoderValidated(boolean isEncoderValid) {
        editor.putBoolean("is_encoder_valid", isEncoderValid);
        return editor.commit();
    }

    public boolean isEncoderValidated() {
        return preferences.getBoolean("is_encoder_valid", false);
    }

    public void setFirstLaunch(boolean isFirstLaunch) {
        editor.putBoolean("first_launch", isFirstLaunch);
        editor.commit();
    }

    public boolean isFirstLaunch() {
        return preferences.getBoolean("first_launch", true);
    }

    public int getVersionCode() {
        return preferences.getInt("version_code", -1);
    }

    public boolean setVersionCode(int versionCode) {
        editor.putInt("version_code", versionCode);
        return editor.commit();
    }

    /**
     * True from either the static cache or the stored JSON; the JSON is not parsed here.
     */
    public boolean isUserLoggedIn() {
        return userProfile != null || preferences.getString("user", null) != null;
    }

    public boolean isUserNotLoggedIn() {
        return !isUserLoggedIn();
    }

    /**
     * Until setFollowingMap is called the map is null, and every lookup answers false.
     */
    public boolean isFollowing(long userId) {
        return followingMap != null && followingMap.containsKey(userId);
    }

    public void setFollowingMap(HashMap<Long, Follower> followingMap) {
        this.followingMap = followingMap;
    }

    public HashMap<Long, Follower> getFollowingMap() {
        return  followingMap;
    }

    /**
     * Copies the map's values into a new array in the map's iteration order, or returns an empty
     * array when no map is set.
     */
    public Follower[] getFollowings() {
        ArrayList<Follower> followings = new ArrayList<>();
        if (followingMap != null) {
            for (Map.Entry<Long, Follower> entry : followingMap.entrySet()) {
                followings.add(entry.getValue());
            }
        }
        return followings.toArray(new Follower[followings.size()]);
    }

    public int getFollowingCount() {
        return (followingMap != null)? followingMap.size() : 0;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(int followersCount) {
        this.followersCount = followersCount;
    }

    public int getSmashesCount() {
        return smashesCount;
    }

    public void setSmashesCount(int smashesCount) {
        this.smashesCount = smashesCount;
    }

    /**
     * Errors from Encryptor are logged and turned into a null return rather than thrown.
     */
    private static String encrypt(String password) {
        String secret = null;
        if (password != null) {
            try {
                secret = Encryptor.cipher(SEED, password);
            } catch (Exception e) {
                Log.w("UserManager.decrypt", "Errore durante il cipher.", e);
            }
        }
        return secret;
     }

    private static String decrypt(String encryptedPassword) {
        String password = null;
        if (encryptedPassword != null) {
            try {
                password = Encryptor.decipher(SEED, encryptedPassword);
            } catch (Exception e) {
                Log.w("UserManager.decrypt", "Errore durante il decipher.", e);
            }
        }
        return password;
    }

}
