/*
 * Keeps the signed-in user's push token up to date and shows a plain notification for each
 * incoming message. updateFirebaseToken stores the token in the cached user, saves that user to
 * preferences, sends an update to the remote database, and refreshes the current user when the
 * callback fires. This class's own onNewToken only logs the token. onMessageReceived ensures a
 * high-importance channel exists on Android O and later before posting.
 */
package com.brabenia.streampat.utils.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.brabenia.streampat.R;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.FileStorage;
import com.brabenia.streampat.helpers.User;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        Log.e("NEW_TOKEN", token);
    }

    public static void updateFirebaseToken(String token, final Context context) {

        // Does nothing when no user id is stored, so a token that arrives before sign-in is not
        // saved here.
        if (User.getCurrentUserFor(context).getObjectId() != null) {
            User currentUser = User.getCurrentUserFor(context);
            currentUser.setFirebaseToken(token);
            FileStorage.saveToPreferences(context, "currentUser", currentUser);

            // Built by concatenation: token "abc" and user "42" give Users SET firebaseToken =
            // 'abc' WHERE userId = '42'.
            String sqlQuery = "Users SET "
                    + "firebaseToken" + " = '" + token + "' WHERE "
                    + "userId" + " = '" + User.getCurrentUser().getObjectId() + "'";

            DatabaseRequests.update(context, sqlQuery, new ResultCallback() {
                @Override
                public void onResult(String result, int code) {
                    // Neither result nor code is inspected; the user is refreshed whatever the
                    // outcome.
                    AppUtils.refreshCurrentUser(context);
                }
            });
        }
    }

    @Override
    public void onMessageReceived(com.google.firebase.messaging.RemoteMessage remoteMessage) {

        Map<String, String> params = remoteMessage.getData();
        // The JSON form of the data map is used only for the log line below.
        JSONObject object = new JSONObject(params);
        Log.e("JSON_OBJECT", object.toString());

        // Vibration timings in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
        long[] pattern = {0, 1000, 500, 1000};
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("Jordan_channel", "Your Notifications", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(pattern);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.getNotificationChannel("Jordan_channel").canBypassDnd();
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Jordan_channel");
        mBuilder.setAutoCancel(true);
        mBuilder.setColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorAccent));
        mBuilder.setContentTitle(getString(R.string.app_name));
        // Uses the notification payload body when present; data-only messages fall back to the
        // "message" field.
        mBuilder.setContentText(remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : params.get("message"));
        mBuilder.setDefaults(Notification.PRIORITY_LOW);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(R.drawable.ic_launcher_background);
        mBuilder.setAutoCancel(true);

        // Fixed id 1000 replaces this service's previous notification. It differs from the id 1
        // used by FirebaseMessagingReceiver, so one of each can show at the same time.
        notificationManager.notify(1000, mBuilder.build());

    }
}
