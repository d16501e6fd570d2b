/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived reads the
 * robotId and message entries from a non-empty data payload and passes them to sendNotification.
 * That method builds an intent for MainActivity that carries the robot id under the RobotId extra.
 * On Android 8.0 and later the notification uses a high-importance channel. On older versions it
 * is built without a channel and plays the default notification sound.
 */
package se.velsalin.wemoapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class WemoFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> extras = remoteMessage.getData();
            String robotId = extras.get("robotId");
            String message = extras.get("message");

            sendNotification(message, robotId);
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

    }

    private void sendNotification(String message, String robotId) {
        Context context = this;
        Intent intent = new Intent(context, MainActivity.class);
        // If MainActivity is already running in the task, the activities above it are closed and
        // it comes to the top, so no second copy is stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("RobotId", robotId);

        // FLAG_IMMUTABLE is required from Android 12 on. Each robot gets its own request code, so
        // a message for another robot does not reuse the earlier intent and its robot id.
        PendingIntent pIntent = PendingIntent.getActivity(context, String.valueOf(robotId).hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "WemoConnect01";
            Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setSmallIcon(R.mipmap.app_icon)
                    .setContentTitle("Wemo Connect")
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent);

            // Creating the channel on every message is allowed, because an existing channel with
            // the same id keeps its settings, including the importance the user chose.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title", NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(channel);
            // The current time in milliseconds, cast to int, is the notification id. Each message
            // therefore adds its own notification instead of replacing the last one. The cast
            // keeps only the low 32 bits, so the id can be negative.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        }
        else {
            // Without channels, the sound is set on the builder itself, using the default
            // notification ringtone fetched above.
            Notification.Builder notificationBuilder = new Notification.Builder(context)
                    .setSmallIcon(R.mipmap.app_icon)
                    .setContentTitle("Wemo Connect")
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pIntent);

            notificationManager.notify((int) System.currentTimeMillis() /* ID of notification */, notificationBuilder.build());
        }
    }
}
