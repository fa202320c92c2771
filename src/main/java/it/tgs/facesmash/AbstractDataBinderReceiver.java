/*
 * Turns the local broadcasts that EventBus sends into calls on three hook methods. register must
 * run before any hook can fire, and unregister should be paired with it. Both methods go through
 * the context's LocalBroadcastManager, so the hooks run on the main thread.
 */
package it.tgs.facesmash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Receives the changes that {@link EventBus} sends. Registering again replaces the earlier
 * registration.
 */
public abstract class AbstractDataBinderReceiver extends BroadcastReceiver {

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(EventBus.ACTION_GALLERY_CHANGED);
        filter.addAction(EventBus.ACTION_USER_CHANGED);
        filter.addAction(EventBus.ACTION_FOLLOWED_USER);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // LocalBroadcastManager.unregisterReceiver does nothing for a receiver it does not know,
        // so the first register call needs no check before it.
        manager.unregisterReceiver(this);
        manager.registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored, although the filter built in register lets only these three
        // through.
        if (EventBus.ACTION_GALLERY_CHANGED.equals(action)) onGalleryChanged();
        else if (EventBus.ACTION_USER_CHANGED.equals(action)) onUserChanged();
        else if (EventBus.ACTION_FOLLOWED_USER.equals(action)) onFollowedUser();
    }

    /**
     * The hooks are empty rather than abstract, so a subclass overrides only the changes it reacts
     * to.
     */
    public void onGalleryChanged() {
    }

    public void onUserChanged() {
    }

    public void onFollowedUser() {
    }
}
