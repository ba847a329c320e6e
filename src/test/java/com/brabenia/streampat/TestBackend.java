package com.brabenia.streampat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.helpers.FileStorage;
import com.brabenia.streampat.helpers.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The tests' way to the stand-in back end (stubs/server/start.sh must have run): rows through the app's own DatabaseRequests. */
public final class TestBackend {
    private TestBackend() {
    }

    /** Idles the main looper (where the app's answers arrive) until the condition holds, at most 20 s. */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for the back end", done.getAsBoolean());
    }

    /** Runs one request and waits for its callback: {body, code}. */
    public static Object[] answer(Consumer<ResultCallback> request) {
        Object[] answer = new Object[2];
        request.accept((body, code) -> {
            answer[0] = body;
            answer[1] = code;
        });
        waitFor(() -> answer[0] != null);
        assertNotNull(answer[0]);
        return answer;
    }

    public static JsonObject json(Object body) {
        return JsonParser.parseString((String) body).getAsJsonObject();
    }

    /** Runs SQL that must succeed (INSERT, UPDATE, DELETE or SELECT) and gives the answer's JSON. */
    public static JsonObject sql(String sql) {
        Object[] answer = answer(cb -> DatabaseRequests.query(RuntimeEnvironment.getApplication(), sql, cb));
        assertTrue(sql + " -> " + answer[0], (Integer) answer[1] == 1);
        return json(answer[0]);
    }

    /** The rows a query finds (empty when none). */
    public static JsonArray rows(String select) {
        JsonObject answer = sql(select);
        return answer.has("object") ? answer.getAsJsonArray("object") : new JsonArray();
    }

    /** The userId of the Users row with that username. */
    public static String userId(String username) {
        return rows("SELECT userId FROM Users WHERE username = '" + username + "'").get(0).getAsJsonObject().get("userId").getAsString();
    }

    /** "title: message" of the latest alert dialog, "" when none was shown. */
    public static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /** Makes a Users row (username, then "column = value, ..." or ""; null: the row exists) and stores it as the signed-in user, as sign-in does; gives its userId. */
    public static String signIn(String username, String sets) {
        if (sets != null) sql("INSERT INTO Users SET username = '" + username + "'" + (sets.isEmpty() ? "" : ", " + sets));
        Object[] row = answer(cb -> DatabaseRequests.query(RuntimeEnvironment.getApplication(), "SELECT * FROM Users WHERE username = '" + username + "'", cb));
        User user = new User();
        user.loadFromJson((String) row[0]);
        FileStorage.saveToPreferences(RuntimeEnvironment.getApplication(), "currentUser", user);
        return user.getObjectId();
    }
}
