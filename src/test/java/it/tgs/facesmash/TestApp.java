package it.tgs.facesmash;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import it.tgs.facesmash.bean.User;
import it.tgs.facesmash.service.LoginUserService;
import it.tgs.facesmash.service.RegisterUserService;
import it.tgs.facesmash.utils.UserManager;
import it.tgs.library.lang.SendEmailService;
import it.tgs.library.util.AssetsManager;
import stubs.server.FaceSmashServer;

/**
 * Test helper: a fresh app for each test (the process-wide singletons live on between Robolectric
 * tests) and the replacement server on loopback, with the app's settings pointing at it.
 */
public final class TestApp {

    private TestApp() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void reset() throws Throwable {
        clear("it.tgs.facesmash.model.DatabaseHelper", "instance");
        clear("it.tgs.library.service.ServiceSession", "currentSession");
        clear("it.tgs.facesmash.utils.UserManager", "instance", "userId", "userProfile");
        clear("it.tgs.facesmash.utils.PreferencesManager", "instance");
        clear("it.tgs.facesmash.facades.BusinessFacade", "_categoryDAO", "_modelDAO", "_videoDAO");
        clear("it.tgs.facesmash.UploadQueueWrapper", "_instance");
        clear("it.tgs.library.util.AssetsManager", "root");
        clear("it.tgs.facesmash.billing.PurchaseManager", "_instance");
        com.android.vending.billing.InAppBillingStandIn.reset();
        for (Object folder : Class.forName("it.tgs.facesmash.facades.ContentFacade$Folder").getEnumConstants()) {
            Field root = folder.getClass().getDeclaredField("root");
            root.setAccessible(true);
            root.set(folder, null);
        }
        AssetsManager.init(context());
    }

    private static void clear(String className, String... fields) throws Throwable {
        Class<?> type = Class.forName(className);
        for (String name : fields) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Resets the app and starts the server, with the app's setting pointing at it. */
    public static FaceSmashServer startServer() throws Throwable {
        reset();
        FaceSmashServer server = new FaceSmashServer(new File("stubs/data"));
        server.start(0);
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(FaceSmashApp.KEY_SERVICE_HOST, server.getHost()).commit();
        return server;
    }

    /**
     * Runs the main looper until the activity starts another one, as the background work it
     * waits for ends; null when it starts none.
     */
    public static org.robolectric.shadows.ShadowActivity.IntentForResult nextStarted(android.app.Activity activity) throws InterruptedException {
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity);
        for (int i = 0; i < 500; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    /** Measures and lays out the activity's window at 480 x 800, as the screen would. */
    public static android.view.View layOut(android.app.Activity activity) {
        android.view.View root = activity.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }

    /** Runs the main looper for a second, for the background work that nothing can be waited on for. */
    public static void settle() throws Throwable {
        for (int i = 0; i < 50; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds, as background work ends; false on time-out. */
    public interface Condition {
        boolean holds() throws Throwable;
    }

    public static boolean waitUntil(Condition condition) throws Throwable {
        for (int i = 0; i < 500; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.holds()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Points the crash mail at an SMTP server on this machine. */
    public static void setMailHost(String host) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(SendEmailService.KEY_SMTP_HOST, host).commit();
    }

    /** Registers a user through the app's service; the session is then that user's. */
    public static User register(String username) throws Throwable {
        User user = new RegisterUserService(context(), username, "secret1", username + "@example.com")
                .setPreferredLocale("en").execute().data;
        UserManager.getInstance(context()).setUser(user);
        UserManager.getInstance(context()).setPassword("secret1");
        return user;
    }

    /** Logs in through the app's service, as the login screen does. */
    public static User logIn(User user) throws Throwable {
        User logged = new LoginUserService(context(), user.getUserName(), "secret1").execute().data;
        UserManager.getInstance(context()).setUser(logged);
        return logged;
    }
}
