package it.tgs.facesmash;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Tells the registered {@link AbstractDataBinderReceiver}s that app data changed. The broadcasts
 * are local, and they are delivered on the main thread whatever thread sends them.
 */
public class EventBus {

    static final String ACTION_GALLERY_CHANGED = "it.tgs.facesmash.GALLERY_CHANGED";
    static final String ACTION_USER_CHANGED = "it.tgs.facesmash.USER_CHANGED";
    static final String ACTION_FOLLOWED_USER = "it.tgs.facesmash.FOLLOWED_USER";

    public static void bindGalleryChanged(Context context) {
        send(context, ACTION_GALLERY_CHANGED);
    }

    public static void bindUserChanged(Context context) {
        send(context, ACTION_USER_CHANGED);
    }

    public static void bindFollowedUser(Context context) {
        send(context, ACTION_FOLLOWED_USER);
    }

    private static void send(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }
}
