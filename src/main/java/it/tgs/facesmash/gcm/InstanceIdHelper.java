package it.tgs.facesmash.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import it.tgs.facesmash.R;
import it.tgs.facesmash.utils.PreferencesManager;
import it.tgs.library.service.ServiceSession;
import it.tgs.library.util.Log;

import java.io.IOException;

/**
 * Fetches and deletes this install's push token off the main thread. Each change is mirrored into
 * saved preferences and into the given session. The sender id is read from resources once at
 * construction and used by both calls.
 */
public class InstanceIdHelper {

    private final Context mContext;
    private final String senderId;

    public InstanceIdHelper(Context context) {
        this.mContext = context;
        this.senderId = mContext.getString(R.string.gcm_senderId);
    }

    /**
     * On success the token is stored first in preferences and then in the session. An IOException
     * is only logged, leaving both unchanged.
     */
    public void setGcmTokenInBackground(final ServiceSession session) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    InstanceID instanceID = InstanceID.getInstance(mContext);
                    // A blocking network call, which is why it runs in doInBackground rather than
                    // on the caller's thread.
                    String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                    Log.d("getGcmTokenInBackground.doInBackground", "Token: " + token);
                    PreferencesManager.getInstance(mContext).setInstanceId(token);

                    // aggiorna anche la sessione corrente con il nuovo token
                    session.setInstanceId(token);

                } catch (IOException e) {
                    Log.d("getGcmTokenInBackground.doInBackground", "IOException:" + e);
                }
                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {
            }
        }.execute();
    }

    /**
     * Reverses setGcmTokenInBackground: it revokes the token with the same sender id and scope,
     * then clears preferences and sets the session's id to null. On IOException neither is
     * cleared.
     */
    public void deleteGcmTokenInBackground(final ServiceSession session) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    InstanceID instanceID = InstanceID.getInstance(mContext);
                    instanceID.deleteToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                    PreferencesManager.getInstance(mContext).removeGCMToken();
                    session.setInstanceId(null);
                } catch (IOException e) {
                    Log.d("deleteGcmTokenInBackground.doInBackground", "IOException:" + e);
                }
                return null;
            }
        }.execute();
    }

}
