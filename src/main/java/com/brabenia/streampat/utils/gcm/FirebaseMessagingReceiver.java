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

import androidx.core.app.k_2;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.u;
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
    public void p(u remoteMessage) {
        Map<String, String> data = remoteMessage.e();

        String message = data.get("message");
        String imageUri = data.get("imageUri");
        String myHeading = data.get("title");
        senderFirebaseToken = data.get("senderFirebaseToken");
        fullName = data.get("fullName");
        profilePicture = data.get("profilePicture");
        userId = data.get("userId");

        int notificationType = Integer.parseInt(data.get("notificationType"));

        tinyDB = new TinyDB(this);

        for (Map.Entry<String, String> m : data.entrySet())
            Log.e("daaaaataaaaaaa", m.getKey() + " : " + m.getValue());


        if (User.getCurrentUser().getObjectId() != null) {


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


        try {
            if (imageUri == null) {
                showNotification(title, message, null, type);
            }else{
                // Download the image in the background, then post the notification on the UI side
                c.c.a.a_2.a(new c.c.a.a_2.e_2() {
                    @Override
                    public void a() {
                        final Bitmap bitmap = AppUtils.downloadBitmap(imageUri);
                        c.c.a.a_2.b(new c.c.a.a_2.f_2() {
                            @Override
                            public void a() {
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
    public void r(String token) {
        super.r(token);
        MyFirebaseMessagingService.updateFirebaseToken(token, getApplicationContext());

    }

    final void showNotification(String heading, String message, Bitmap bitmap, final int type) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        Intent notificationIntent = new Intent(this, MainActivity.class);

        notificationIntent.putExtra("fromPush", true);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            CharSequence name = "info";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

            notificationManager.createNotificationChannel(mChannel);
            k_2.c_2 bigTextStyle = new k_2.c_2();
            bigTextStyle.l(message);
            k_2.e_2 builder = new k_2.e_2(this, NOTIFICATION_CHANNEL_ID);
            builder.A(R.drawable.app_icon);
            builder.t(bitmap);
            builder.C(bigTextStyle);
            builder.o(message);// message for notification
            builder.p(heading); // title for notification
            builder.m(androidx.core.content.a_2.d(this, R.color.colorAccent));

            builder.y(1);
            builder.k("msg");
            builder.n(contentIntent);
            builder.j(true);
            builder.x(true);
            Notification mNotification = builder.c();
            notificationManager.notify(1, mNotification);


        } else {


            k_2.e_2 mBuilder =
                    new k_2.e_2(this, "my_channel_01")
                            .t(bitmap)
                            .A(R.drawable.app_icon)

                            .p(heading)
                            .o(message)
                            .m(getResources().getColor(R.color.colorAccent))
                            .j(true)
                            .B(defaultSoundUri)
                            .n(contentIntent);
            notificationManager.notify(1, mBuilder.c());


        }


    }


}
