/*
 * Data messages delivered to WemoFirebaseMessagingService post notifications, and a notification's
 * tap intent opens its robot's screen for a saved user. A token passed to onNewToken is saved in
 * the app's preferences. Logging in with no stored token makes the app fetch the Firebase token,
 * save it and register it with the back end's hub.
 */
package se.velsalin.wemoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    private String savedToken() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("deviceToken", "");
    }

    @Test
    public void aPushMessageNotifiesAndItsTapOpensTheRobot() {
        // Each message reaches the service through its start command with a messaging-event
        // intent. Two robots get messages, so the chosen notification must carry R2's own intent
        // and not just the latest one.
        for (String robotId : new String[]{"R1", "R2"}) {
            Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                    .putExtra("from", "backend").putExtra("robotId", robotId).putExtra("message", robotId + ": gripper vacuum lost");
            Robolectric.buildService(WemoFirebaseMessagingService.class, message).create().startCommand(0, 1);
        }

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "R2: gripper vacuum lost".equals(n.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();

        // A saved user who has accepted the terms lets MainActivity open the robot from the intent
        // without showing login.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("userId", "U1").putString("password", "secret").putBoolean("hasAcceptedAppTerms", true).commit();
        // getSavedIntent gives the intent inside the notification's PendingIntent, so starting it
        // acts as a tap.
        start(shadowOf(notification.contentIntent).getSavedIntent());
        waitForScreen(RobotFragment.class);
        assertEquals("Beta", text(R.id.txtRobotName));
    }

    @Test
    public void aNewTokenIsSavedWithTheUser() {
        startAndLogIn("anna@acme.example", "secret", RobotListFragment.class);
        Robolectric.buildService(WemoFirebaseInstanceIDService.class).create().get().onNewToken("token-2");

        assertEquals("token-2", savedToken());
    }

    @Test
    public void hubSignInFetchesAndSavesATokenWhenNoneIsStored() {
        // The Firebase token must be available and non-empty, since the saved token is compared
        // with it.
        assertFalse(FirebaseMessaging.getInstance().getToken().getResult().isEmpty());
        startAndLogIn("anna@acme.example", "secret", RobotListFragment.class);

        waitFor("the token", () -> !savedToken().isEmpty());
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), savedToken());
        waitFor("the token at the hub", () -> server.deviceTokens().contains(savedToken()));
    }
}
