/*
 * Delivers push messages to the app's two messaging services by starting each service with the
 * message fields as intent extras, then checks the notifications that get posted. The first test
 * sends a push through AppUtils.sendPushNotification, reads the data object of the logged payload
 * back from PushSends and copies every key into an intent for FirebaseMessagingReceiver. It starts
 * that service twice: while signed out it posts nothing, and after the user is stored as
 * currentUser it posts one notification with the sent title and text and a content intent into
 * MainActivity flagged fromPush. The other two tests start MyFirebaseMessagingService with a
 * notification body, or with only a data message, and read the notification posted under id 1000.
 */
package com.brabenia.streampat.utils.gcm;

import static com.brabenia.streampat.TestBackend.answer;
import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.FileStorage;
import com.brabenia.streampat.helpers.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Iterator;

/** A message reaches the app as the extras of the intent that starts the service (the Firebase stand-in). */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);
    /**
     * Unique per test, so the PushSends lookup by token and the message text match only this
     * test's send.
     */
    private final String tag = "t" + System.nanoTime();

    @Test
    public void aSentPushShowsItsNotificationOnlyToASignedInUser() throws Exception {
        // The token lets the send reach this user and lets the logged send be found by token.
        sql("INSERT INTO Users (username, firebaseToken) VALUES ('" + tag + "', 'tok" + tag + "')");
        String select = "SELECT * FROM Users WHERE username = '" + tag + "'";
        AppUtils.sendPushNotification(select, "New Purchase", "Someone bought " + tag, context, 0, null);
        String sent = "SELECT payload FROM PushSends WHERE registrationIds LIKE '%tok" + tag + "%'";
        waitFor(() -> rows(sent).size() == 1);
        // Only the payload's data object is replayed; each of its values is read as a string.
        JSONObject data = new JSONObject(rows(sent).get(0).getAsJsonObject().get("payload").getAsString()).getJSONObject("data");
        Intent message = new Intent(context, FirebaseMessagingReceiver.class);
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every data field becomes a string extra, the form in which the service reads an
            // incoming message.
            message.putExtra(key, data.getString(key));
        }

        // Flags 0 and start id 1; a second start below uses id 2 on a new service instance.
        Robolectric.buildService(FirebaseMessagingReceiver.class, message).create().startCommand(0, 1);
        waitFor(() -> true);
        assertEquals(0, manager.getActiveNotifications().length); // signed out: nothing shown

        User user = new User();
        // Signs the same user in from their current row, token included, before the message is
        // delivered again.
        user.loadFromJson((String) answer(cb -> DatabaseRequests.query(context, select, cb))[0]);
        FileStorage.saveToPreferences(context, "currentUser", user);
        Robolectric.buildService(FirebaseMessagingReceiver.class, message).create().startCommand(0, 2);
        waitFor(() -> manager.getActiveNotifications().length == 1);
        Notification shown = manager.getActiveNotifications()[0].getNotification();
        assertEquals("New Purchase", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Someone bought " + tag, shown.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        // The tap opens MainActivity and marks the launch as coming from a push.
        assertTrue(opens.getComponent().getClassName().equals(MainActivity.class.getName()) && opens.getBooleanExtra("fromPush", false));
    }

    @Test
    public void aNotificationMessageShowsItsBody() {
        // The gcm.notification.body extra carries the body of a notification message, as opposed
        // to a data-only message.
        Intent message = new Intent(context, MyFirebaseMessagingService.class).putExtra("gcm.notification.body", "Your album is out " + tag);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        // Posted under the fixed id 1000, with the app name as its title.
        Notification shown = shadowOf(manager).getNotification(1000);
        assertEquals(context.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your album is out " + tag, shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aMessageWithOnlyDataShowsItsMessage() {
        // With no notification part, the data field "message" becomes the notification's text.
        Intent message = new Intent(context, MyFirebaseMessagingService.class).putExtra("message", "Someone liked your song " + tag);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        assertEquals("Someone liked your song " + tag, shadowOf(manager).getNotification(1000).extras.getString(Notification.EXTRA_TEXT));
    }
}
