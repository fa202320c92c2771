/*
 * Fetches the push token on the IntentService worker thread and saves it to preferences. Unlike
 * InstanceIdHelper, it does not update any session.
 */
package it.tgs.facesmash.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import it.tgs.facesmash.R;
import it.tgs.facesmash.utils.PreferencesManager;
import it.tgs.library.util.Log;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        // The name labels the worker thread that runs onHandleIntent.
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Holding the class lock makes token fetches through this block run one at a time. An
            // IOException is only logged and nothing is saved.
            synchronized (RegistrationIntentService.class) {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(getString(R.string.gcm_senderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Log.d("getGcmTokenInBackground.doInBackground", "Token: " + token);
                PreferencesManager.getInstance(this).setInstanceId(token);
            }
        } catch (IOException e) {
            Log.d("getGcmTokenInBackground.doInBackground", "IOException:" + e);
        }
    }
}
