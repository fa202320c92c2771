/*
 * Holds one push notification from the server: alert text, badge count, an Act value and optional
 * model and accessory category ids. parseNotification builds it from the push data bundle; a
 * missing or malformed field is logged and left at its default. It is Serializable, so it can be
 * carried inside an Intent or Bundle.
 */
package it.tgs.facesmash.gcm;

import android.os.Bundle;

import it.tgs.library.util.Log;

import java.io.Serializable;

/**
 * Notifica inviata dal server
 */
public class Notification implements Serializable {
    private int badge;
    private String alert;
    private Act act;
    /**
     * Null when the message had no usable mId; accessoryCatId behaves the same way with cat.
     */
    private Long modelId;
    private Long accessoryCatId;

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public Act getAct() {
        return act;
    }

    public void setAct(Act act) {
        this.act = act;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getAccessoryCatId() {
        return accessoryCatId;
    }

    public void setAccessoryCatId(Long accessoryCatId) {
        this.accessoryCatId = accessoryCatId;
    }

    @Override
    public String toString() {
        return "Notification{" +
                "badge=" + badge +
                ", alert='" + alert + '\'' +
                ", act=" + act +
                ", modelId=" + modelId +
                ", accessoryCatId=" + accessoryCatId +
                '}';
    }

    /**
     * parseNotification matches these against the "act" field, ignoring case.
     */
    public enum Act {
        M,
        A,
        N,
        L,
        B,
    }

    /**
     * Crea una nuova notifica dai dati contenuti nel bundle
     */
    public static Notification parseNotification(Bundle data) {
        Notification notification = new Notification();

        // Every field arrives as a string under the keys alert, act, badge, mId and cat. The data
        // bundle itself must not be null.
        String alert = data.getString("alert");
        String stringAct = data.getString("act");
        String stringBadge = data.getString("badge");
        String stringModelId = data.getString("mId");
        String stringCatId = data.getString("cat");

        int badge = 0;
        Act act = null;
        Long modelId = null;
        Long accessoryCatId = null;

        if (stringAct != null) {
            // Upper-casing lets "m" and "M" parse alike. An unknown value is logged and act stays
            // null.
            String stringActInUpperCase = stringAct.toUpperCase();
            try {
                act = Act.valueOf(stringActInUpperCase);
            } catch (IllegalArgumentException e) {
                Log.e("Notification.parseNotification", "IllegalArgumentException:" + e);
            }
        }

        // Long.valueOf throws NumberFormatException for null as well as for bad text, so a missing
        // mId also ends up here and modelId stays null.
        try {
            modelId = Long.valueOf(stringModelId);
        } catch (NumberFormatException e) {
            Log.e("Notification.parseNotification", "NumberFormatException,modelId: " + e);
        }

        try {
            accessoryCatId = Long.valueOf(stringCatId);
        } catch (NumberFormatException e) {
            Log.e("Notification.parseNotification", "NumberFormatException,accessoryCatId: " + e);
        }

        // Badge falls back to 0; for example, "3" gives 3, while "three" or a missing key gives 0.
        try {
            badge = Integer.valueOf(stringBadge);
        } catch (NumberFormatException e) {
            Log.e("Notification.parseNotification", "NumberFormatException,badge: " + e);
        }

        notification.setAlert(alert);
        notification.setBadge(badge);
        notification.setAct(act);
        notification.setModelId(modelId);
        notification.setAccessoryCatId(accessoryCatId);

        return notification;
    }

}
