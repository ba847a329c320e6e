/*
 * Handles incoming push data messages and, only when a current user has an object id, posts a
 * notification that opens MainActivity. When an image URI is present, the bitmap is downloaded in
 * a background job and the notification is posted back on the main thread; otherwise it is posted
 * at once without a large icon. Token refreshes are passed to
 * MyFirebaseMessagingService.updateFirebaseToken. Both SDK branches post with id 1, so each new
 * notification replaces the previous one.
 */
package com.brabenia.streampat.utils.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.arasthel.asyncjob.AsyncJob;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonParser;
import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.User;

import java.util.Map;

public class FirebaseMessagingReceiver extends FirebaseMessagingService {

    private JsonParser parser;
    private TinyDB tinyDB;
    private String senderFirebaseToken;
    private String fullName;
    private String profilePicture;
    private String userId;
    private String setSeenQuery;

    public FirebaseMessagingReceiver() {
        new Handler();
        parser = new JsonParser();
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        String message = data.get("message");
        String imageUri = data.get("imageUri");
        String myHeading = data.get("title");
        senderFirebaseToken = data.get("senderFirebaseToken");
        fullName = data.get("fullName");
        profilePicture = data.get("profilePicture");
        userId = data.get("userId");

        // notificationType must be present and numeric; otherwise parseInt throws before any
        // notification is built. GcmSender sends it as a quoted digit string, for example "2".
        int notificationType = Integer.parseInt(data.get("notificationType"));

        tinyDB = new TinyDB(this);

        for (Map.Entry<String, String> m : data.entrySet())
            Log.e("daaaaataaaaaaa", m.getKey() + " : " + m.getValue());


        // Messages that arrive while no user object id is stored are dropped without any
        // notification.
        if (User.getCurrentUser().getObjectId() != null) {


            // Every type ends up in the same method: 0 is passed through as 0, and any other
            // value, including 1, is passed as 2.
            switch (notificationType) {
                case 0:
                    showNotificationWithImage(myHeading, message, imageUri, 0);
                    break;


                case 2:
                    showNotificationWithImage(myHeading, message, imageUri, 2);
                    break;

                default:
                    showNotificationWithImage(myHeading, message, imageUri, 2);
                    break;
            }

        }


    }


    private void showNotificationWithImage(final String title, final String message, final String imageUri, final int type) {


        // The try covers only the scheduling of the job; anything thrown later inside the
        // background job is not caught here.
        try {
            // A null URI skips the download, and the notification then has no large icon.
            if (imageUri == null) {
                showNotification(title, message, null, type);
            }else{
                // Download the image in the background, then post the notification on the UI side
                AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {
                        final Bitmap bitmap = AppUtils.downloadBitmap(imageUri);
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                showNotification(title, message, bitmap, type);
                            }
                        });
                    }


                });
            }
        } catch (Exception e) {


            AppUtils.logError(e.toString(), e.getMessage(), this);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Sends the new token to the stored user and the server through the static helper on the
        // other service class.
        MyFirebaseMessagingService.updateFirebaseToken(token, getApplicationContext());

    }

    final void showNotification(String heading, String message, Bitmap bitmap, final int type) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and closes activities
        // above it; the fromPush extra marks the launch as coming from a notification.
        Intent notificationIntent = new Intent(this, MainActivity.class);

        notificationIntent.putExtra("fromPush", true);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With FLAG_ONE_SHOT the pending intent can be sent only once, and request code 0 is
        // shared by every notification posted here.
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // From Android O a notification must belong to a channel; creating a channel again with
        // the same id is allowed, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            CharSequence name = "info";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

            notificationManager.createNotificationChannel(mChannel);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            builder.setSmallIcon(R.drawable.app_icon);
            // A null bitmap leaves the large icon unset.
            builder.setLargeIcon(bitmap);
            builder.setStyle(bigTextStyle);
            builder.setContentText(message);// message for notification
            builder.setContentTitle(heading); // title for notification
            builder.setColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorAccent));

            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory("msg");
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(true);
            // Keeps sound and vibration from repeating when id 1 is posted again while still
            // showing.
            builder.setOnlyAlertOnce(true);
            Notification mNotification = builder.build();
            notificationManager.notify(1, mNotification);


        } else {


            // Before Android O the channel id is ignored, so the sound is set directly on the
            // builder.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "my_channel_01")
                            .setLargeIcon(bitmap)
                            .setSmallIcon(R.drawable.app_icon)

                            .setContentTitle(heading)
                            .setContentText(message)
                            .setColor(getResources().getColor(R.color.colorAccent))
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(contentIntent);
            notificationManager.notify(1, mBuilder.build());


        }


    }


}
