/*
 * Keeps the saved push token current: whenever the instance ID token is refreshed, it requests a
 * new one for the shared sender id and stores it in shared preferences, only logging an I/O
 * failure.
 */
package com.weldalia.booksforge.magazines;

import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import java.io.IOException;

public class GcmIdListenerService extends InstanceIDListenerService {

    /**
     * Called when the InstanceID token is updated; fetches and stores the new token.
     */
    @Override
    public void onTokenRefresh() {
        try {
            InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
            // getToken waits on network I/O, which is where the IOException comes from.
            String token = instanceID.getToken(CommonUtilities.SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            SharedPreferenceUtility.storeRegistrationId(getApplicationContext(), token);
        } catch (IOException e) {
            Log.e("GcmIdListenerService", "Error while getting new token: " + e.toString());
        }
    }
}
