/*
 * Receives each push message, turns its data bundle into a Notification and always posts a system
 * notification for it. When BaseActivity.currentActivity is set and implements
 * NotificationListener, the parsed notification is also handed to that activity, so an open screen
 * can react straight away. The same field decides what a tap opens: the current activity's class
 * when one is set, otherwise HomeActivity built from the notification.
 */
package it.tgs.facesmash.gcm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;

import it.tgs.facesmash.R;
import it.tgs.facesmash.activity.BaseActivity;
import it.tgs.facesmash.activity.HomeActivity;
import it.tgs.library.util.Log;

/**
 * Mostro sempre la notifica con la classe NotificationCompat; se l'app è aperta
 * la notifica viene passata anche alla callback <b>onNotificationReceived</b>
 */
public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {
    /**
     * A fixed id, so each new push replaces the one still shown instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d("GcmListenerService.onMessageReceived", "Data: " + data);
        Notification notification = Notification.parseNotification(data);
        Log.d("GcmListenerService.onMessageReceived", "notification: " + notification);

        // Posted before the listener call, so the notification appears whether or not the app is
        // open.
        sendNotification(BaseActivity.currentActivity, notification);

        if (BaseActivity.currentActivity != null) {
            if (BaseActivity.currentActivity instanceof NotificationListener) {
                ((NotificationListener) BaseActivity.currentActivity)
                        .onNotificationReceived(notification);
            }
            Log.d("it.tgs.facesmash.gcm.GcmListenerService", "APP APERTA");
        } else {
            Log.d("it.tgs.facesmash.gcm.GcmListenerService", "APP CHIUSA");
        }
    }

    /**
     * Mostra la notifica in foreground e in background
     */
    private void sendNotification(Activity activity, Notification notification) {
        PendingIntent pendingIntent;
        // With an open activity, the intent only brings that screen back and carries no
        // notification data. Otherwise the home intent is built from the notification itself.
        if (activity != null) {
            Intent intent = new Intent(this, activity.getClass());
            // NEW_TASK is required to start an activity from a service. CLEAR_TOP with SINGLE_TOP
            // reuses an existing instance of the target instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so only
            // the latest notification's intent stays valid.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            Intent intent = BaseActivity.newIntentFromNotification(this,
                    HomeActivity.class, notification);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // The alert text serves as both content and ticker, and setAutoCancel removes the
        // notification once it is tapped.
        NotificationCompat.Builder mBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notification.getAlert())
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                .setColor(getResources().getColor(R.color.colorAccent))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setTicker(notification.getAlert())
                .setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
