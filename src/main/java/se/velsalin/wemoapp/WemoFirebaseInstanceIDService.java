/*
 * Receives each new Firebase messaging token and passes it to the shared Wemo instance as the
 * device token.
 */
package se.velsalin.wemoapp;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class WemoFirebaseInstanceIDService extends FirebaseMessagingService {
    private static final String TAG = "WemoFirebaseIIDService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Only the event is logged, not the token value.
        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        Wemo.getInstance().setDeviceToken(token);
    }
}
