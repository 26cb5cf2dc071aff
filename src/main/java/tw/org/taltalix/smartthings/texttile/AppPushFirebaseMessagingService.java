/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. When a message has a notification
 * payload, its body is shown as a system notification that opens MainActivity. A "NOTIFICATION"
 * broadcast follows, and then the body is broadcast under the package-name action with a BODY
 * extra. Data payloads are only logged. Each new token is logged and handed to
 * TextileApi.registerDevice.
 */
package tw.org.taltalix.smartthings.texttile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AppPushFirebaseMessagingService  extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * The builder and the channel created on Android O and later both use this id, and the two
     * must match for the notification to be posted on those versions.
     */
    private static final String pushChannel = "fcm_default_channel";

    private void handleDataPayload() {

    }
    private void showNotification(String body){
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes any activities above an existing MainActivity in its task instead of
        // stacking another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int requestCode = 0;
        // With FLAG_ONE_SHOT, the PendingIntent can be sent only once, by the first tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, pushChannel)
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(this.getString(R.string.app_name))
                .setContentText(body).setAutoCancel(true).setSound(defaultSoundUri).setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, so older versions skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(pushChannel, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(IdGenerator.nextId(), notificationBuilder.build());
        // After the notification is posted, a bare "NOTIFICATION" action is broadcast for any
        // receiver listening for it.
        sendBroadcast(new Intent("NOTIFICATION"));
    }

    private void sendTokenToServer(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        Log.e(TAG, "Refreshed token: " + token);
        TextileApi.registerDevice(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            handleDataPayload();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Data-only messages carry no notification body to show or forward.
        if (remoteMessage.getNotification() == null) {
            return;
        }

        showNotification(remoteMessage.getNotification().getBody());

        // The body is broadcast after the notification is shown. FLAG_INCLUDE_STOPPED_PACKAGES
        // lets the broadcast reach apps in the stopped state as well.
        Intent broadcastIntent = new Intent();
        broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        broadcastIntent.setAction("tw.org.taltalix.smartthings.texttile");
        broadcastIntent.putExtra("BODY", remoteMessage.getNotification().getBody());
        this.sendBroadcast(broadcastIntent);


    }
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        sendTokenToServer(token);
    }
}
