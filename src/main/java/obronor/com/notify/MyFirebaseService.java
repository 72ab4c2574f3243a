/*
 * Receives Firebase Cloud Messaging callbacks: a new registration token is kept in memory on
 * MyLogin and saved locally, and each incoming message that carries a notification payload is
 * shown as a system notification that opens the login screen.
 */
package obronor.com.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.restaurant.R;
import obronor.com.server.untils.MySaveLocal;
import obronor.com.zaposvn.LoginActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseService";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with only a data payload have no notification part and are dropped here.
        if (remoteMessage.getNotification() != null) {
            sendNotification(remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        try {
            // A null token leaves the stored token unchanged, and any failure while saving is
            // swallowed.
            if (token != null) {
                MyLogin.devicetoken = token;
                MySaveLocal.Save(this, "devicetoken", token);
            }
        } catch (Exception e) {
        }
    }

    private void sendNotification(String messageBody) {
        try {


            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The content tap and the Open action both use request code 0 with the same intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            // The app name serves as the channel id; on Android 8 and later the channel must exist
            // before notify, which is why it is created just below, and creating one that already
            // exists has no effect.
            String channelId = getString(R.string.app_name);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.zapos_logo)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.zapos_logo))
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setPriority(4)
                            .addAction(new NotificationCompat.Action(android.R.drawable.stat_notify_more,
                                    "Open", PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)));
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // With a fixed id of 0, each new message replaces the notification still showing from
            // the previous one.
            notificationManager.notify(/*notification id*/0, notificationBuilder.build());
        } catch (Exception ex) {
            Log.e(TAG, "Failed to show notification", ex);
        }
    }

}
