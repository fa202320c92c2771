/*
 * Counts activity lifecycle callbacks in static fields and remembers which activity was last
 * resumed. Any code can then ask, process-wide, whether the app is visible or alive. The counters
 * move only once an instance is registered as the Application's lifecycle callbacks.
 */
package it.tgs.facesmash.gcm;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tiene traccia del ciclo di vita delle activity e dell'activity in primo piano
 */
public class NotificationHandler implements Application.ActivityLifecycleCallbacks {

    private static int created;
    private static int destroyed;
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;

    private static Activity startedActivity;

    /**
     * True while more activities have been started than stopped, meaning at least one is on
     * screen.
     */
    public static boolean isVisible() {
        return started > stopped;
    }

    /**
     * True while more activities have been created than destroyed, meaning at least one instance
     * still exists.
     */
    public static boolean isAlive() {
        return created > destroyed;
    }

    public static Activity getStartedActivity() {
        return startedActivity;
    }

    /**
     * The activity in front, when it takes pushes through the package's NotificationListener, the
     * one that BaseActivity implements.
     */
    public static it.tgs.facesmash.gcm.NotificationListener getNotificationListener() {
        return startedActivity instanceof it.tgs.facesmash.gcm.NotificationListener ?
                (it.tgs.facesmash.gcm.NotificationListener) startedActivity : null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        created++;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        destroyed++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
        // Set on resume and cleared only by the pause of that same activity, so a late pause from
        // an older activity cannot wipe the newer one.
        startedActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused++;
        if (startedActivity == activity) {
            startedActivity = null;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stopped++;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public static String printLog() {
        return "NotificationHandler.print: " +
                " created = " + created + ", destroyed = " + destroyed +
                ", resumed = " + resumed + ", paused = " + paused +
                ", started = " + started + ", stopped = " + stopped;
    }

    /**
     * Separate from the top-level NotificationListener and with a different method.
     * getNotificationListener checks for the top-level one by its full name.
     */
    public interface NotificationListener {
        public void onNotificationArrived(Notification notification);
    }
}
