/*
 * Callback through which an open activity receives each parsed push notification.
 */
package it.tgs.facesmash.gcm;

public interface NotificationListener {

    void onNotificationReceived(Notification notification);

}
