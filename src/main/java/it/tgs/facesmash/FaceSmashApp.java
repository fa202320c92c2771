package it.tgs.facesmash;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.facebook.FacebookSdk;

import java.util.Arrays;

import it.tgs.facesmash.gcm.NotificationHandler;
import it.tgs.facesmash.gcm.RegistrationIntentService;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.lang.MailReportExceptionHandler;
import it.tgs.library.util.AssetsManager;
import it.tgs.library.util.Log;

/**
 * The application: sets up what every screen needs and gives the app-wide settings.
 */
public class FaceSmashApp extends Application {

    /**
     * Setting (default shared preferences) with the server's host[:port]; its default is
     * R.string.service_host.
     */
    public static final String KEY_SERVICE_HOST = "service_host";

    private static FaceSmashApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FacebookSdk.sdkInitialize(this);
        MailReportExceptionHandler.setAsDefaultUncaughtExceptionHandler(this);
        registerActivityLifecycleCallbacks(new NotificationHandler());
        AssetsManager.init(this);
        startService(new Intent(this, RegistrationIntentService.class));
    }

    public static String serviceHost() {
        return PreferenceManager.getDefaultSharedPreferences(instance)
                .getString(KEY_SERVICE_HOST, instance.getString(R.string.service_host));
    }

    public static String getProfilePicUrl(long userId) {
        return "https://" + serviceHost() + "/user/getProfilePicture?userId=" + userId;
    }

    public static String getVideoPreviewUrl(long videoId) {
        return "https://" + serviceHost() + "/utility/getVideoPreview?videoId=" + videoId;
    }

    private static PackageInfo packageInfo() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName() {
        return packageInfo().versionName;
    }

    public static int getVersionCode() {
        return packageInfo().versionCode;
    }

    public static String getVersionApp() {
        return instance.getString(R.string.version, getVersionName(), getVersionCode());
    }

    public static boolean isDebugMode() {
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Stores the running version: the wizard and the update slides are shown once, so the first
     * launch ends here.
     */
    public static void updateVersionCode(Context context) {
        UserManager userManager = UserManager.getInstance(context);
        userManager.setVersionCode(getVersionCode());
        userManager.setFirstLaunch(false);
    }

    /**
     * @return the public key of the in-app billing, from its setting
     */
    public static String composeString() {
        return instance.getString(R.string.billing_public_key);
    }

    /**
     * @return the name of the device's first Google account, or null
     */
    public static String getPrimaryGoogleAccountName(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            return accounts.length > 0 ? accounts[0].name : null;
        } catch (SecurityException e) {
            Log.w("FaceSmashApp.getPrimaryGoogleAccountName", "e = " + e);
            return null;
        }
    }

    /**
     * @return the array with its real element type, or null for null
     */
    public static <T extends Parcelable> T[] parseParcelableArray(Class<T> type, Parcelable[] array) {
        if (array == null) return null;
        @SuppressWarnings("unchecked")
        T[] result = Arrays.copyOf(array, array.length, (Class<T[]>) java.lang.reflect.Array.newInstance(type, 0).getClass());
        return result;
    }
}
