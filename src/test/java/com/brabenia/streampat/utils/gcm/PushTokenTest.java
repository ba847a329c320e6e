/*
 * Calls FirebaseMessagingReceiver.onNewToken on a Robolectric-built service twice against the test
 * backend. The first call comes with the stored current user cleared, and the second comes after
 * TestBackend.signIn as tag + "a". The first call is checked straight away by querying for its
 * token. The second is polled with waitFor until the Users row and the stored user agree. The tag
 * suffix keeps this run's rows apart from rows left by other runs.
 */
package com.brabenia.streampat.utils.gcm;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.brabenia.streampat.TestBackend;
import com.brabenia.streampat.helpers.FileStorage;
import com.brabenia.streampat.helpers.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J29: a new push token from the push service is kept in the signed-in user's row and stored user; signed out, it is not kept. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String tag = "t" + System.nanoTime();

    /**
     * Takes the first row with that username, so the username must already exist; an empty result
     * makes get(0) throw.
     */
    private String token(String username) {
        return rows("SELECT firebaseToken FROM Users WHERE username = '" + username + "'").get(0).getAsJsonObject().get("firebaseToken").getAsString();
    }

    @Test
    public void aNewTokenIsKeptForTheSignedInUserOnly() {
        sql("INSERT INTO Users (username, firebaseToken) VALUES ('" + tag + "b', 'old" + tag + "')");
        FileStorage.saveToPreferences(context, "currentUser", null); // signed out
        Robolectric.buildService(FirebaseMessagingReceiver.class).create().get().onNewToken("early" + tag);
        waitFor(() -> true);
        assertNull(User.getCurrentUser().getObjectId());
        assertEquals(0, rows("SELECT * FROM Users WHERE firebaseToken = 'early" + tag + "'").size());

        TestBackend.signIn(tag + "a", "firebaseToken = 'old" + tag + "'");
        Robolectric.buildService(FirebaseMessagingReceiver.class).create().get().onNewToken("new" + tag);
        waitFor(() -> ("new" + tag).equals(token(tag + "a")) && ("new" + tag).equals(User.getCurrentUser().getString("firebaseToken")));
        // Row b was seeded with the same old token text that signIn is given for a, so a change
        // matched by token instead of by username would show up here.
        assertEquals("old" + tag, token(tag + "b"));
    }
}
