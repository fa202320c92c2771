/*
 * Writes each analytics event as one info line in the app Log; the Context arguments are never
 * used. Every public method passes send an event name followed by alternating key and value
 * arguments.
 */
package it.tgs.facesmash.utils;

import android.content.Context;

import it.tgs.facesmash.bean.User;
import it.tgs.library.util.Log;

/**
 * The app's analytics events. No analytics backend can be had, so each event goes to the app's
 * Log with its name and values.
 */
public class AnalyticsUtils {

    private static final String TAG = "AnalyticsUtils";

    public enum CropEvent {START, COMPLETE}

    public enum CropAction {EDIT, GOOGLE, PHOTO}

    public enum SpotAction {CLOSED, VIEWED}

    private static void send(String event, Object... values) {
        StringBuilder text = new StringBuilder(event);
        // Values are read two at a time, so an odd trailing value is dropped, and with no values
        // only the name is logged. For example, the arguments "crop", "event", START, "action",
        // EDIT give "crop: event=START, action=EDIT".
        for (int i = 0; i + 1 < values.length; i += 2) {
            text.append(i == 0 ? ": " : ", ").append(values[i]).append('=').append(values[i + 1]);
        }
        Log.i(TAG, text.toString());
    }

    public static void sendCrop(Context context, CropEvent event, CropAction action) {
        send("crop", "event", event, "action", action);
    }

    public static void sendGoogleSearch(Context context, String query) {
        send("google_search", "query", query);
    }

    public static void sendRegisteredUser(Context context, User user) {
        // user must not be null, since getId is called on it directly.
        send("registered_user", "userId", user.getId(), "locale", user.getLocaleCode());
    }

    public static void sendInAppPurchaseComplete(Context context, String sku) {
        send("in_app_purchase", "sku", sku);
    }

    public static void sendVideoPlayed(Context context, long maskId, long audioId, int duration) {
        send("video_played", "maskId", maskId, "audioId", audioId, "duration", duration);
    }

    public static void sendShareFacebook(Context context) {
        send("share", "network", "facebook");
    }

    public static void sendShareInstagram(Context context) {
        send("share", "network", "instagram");
    }

    public static void sendShareWhatsapp(Context context) {
        send("share", "network", "whatsapp");
    }

    public static void sendSpot(Context context, SpotAction action, String spotId) {
        send("spot", "action", action, "id", spotId);
    }

    public static void sendAppShare(Context context) {
        send("app_share");
    }
}
