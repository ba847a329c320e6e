/*
 * Checks AppUtils and User against the live database: signing in through SignUpDialog saves the
 * user row and a push token, and the playback gates follow purchases, plans and ownership. It also
 * checks that sendPushNotification and postFeedbackRequest reach every user a query selects. The
 * private helpers build state the way the app does: userRow fetches a Users row as JSON through
 * DatabaseRequests, signIn loads that row into a User saved as currentUser, and tracksOf blocks
 * until TrackFetcher has built one artist's MediaTrack list. The gates read the saved current
 * user, so after the database changes the tests call AppUtils.refreshCurrentUser before they
 * assert.
 */
package com.brabenia.streampat.helpers;

import static com.brabenia.streampat.TestBackend.answer;
import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.dialogs.SignUpDialog;
import com.brabenia.streampat.query.TrackCallback;
import com.brabenia.streampat.query.TrackFetcher;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The signed-in user, the purchase gates and pushes to the users a query selects; needs the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Unique per test from the nanosecond clock, so the usernames, album names and file names
     * built from it match only this test's rows.
     */
    private final String tag = "t" + System.nanoTime();

    private String userId(String username) {
        // Returns the first matching row's userId as text; if no user has that name, get(0) on the
        // empty array throws.
        return rows("SELECT userId FROM Users WHERE username = '" + username + "'").get(0).getAsJsonObject().get("userId").getAsString();
    }

    private String userRow(String username) {
        // The first value answer passes back is the row JSON that User.loadFromJson reads.
        return (String) answer(cb -> DatabaseRequests.query(context, "SELECT * FROM Users WHERE username = '" + username + "'", cb))[0];
    }

    /** Stores the user's row as the current user, as SignUpDialog.saveUserAndOpenMain does. */
    private void signIn(String username) {
        User user = new User();
        user.loadFromJson(userRow(username));
        FileStorage.saveToPreferences(context, "currentUser", user);
    }

    private List<MediaTrack> tracksOf(String artist) {
        // A one-slot array so the anonymous callback can hand back its list; a plain local would
        // have to be effectively final.
        List<MediaTrack>[] loaded = new List[1];
        // The WHERE on Users.username keeps only joined rows, and ORDER BY musicId puts the album
        // track, which is inserted first, at index 0 and the single at index 1.
        TrackFetcher.fetchTracks(context, "SELECT Music.*, Users.username FROM Music LEFT OUTER JOIN Users ON Users.userId = Music.ownerId "
                + "WHERE Users.username = '" + artist + "' ORDER BY Music.musicId", new TrackCallback() {
            public void onTracksLoaded(List<MediaTrack> tracks) {
                loaded[0] = tracks;
            }

            // Neither this nor onFailure sets loaded[0], so the wait below sees a result only from
            // onTracksLoaded.
            public void onNoTracks() {
            }

            public void onFailure() {
            }
        });
        waitFor(() -> loaded[0] != null);
        return loaded[0];
    }

    @Test
    public void signInKeepsTheUserRowAndItsPushTokenAndSignOutLeavesAnEmptyUser() {
        sql("INSERT INTO Users (username, fullName, userType) VALUES ('" + tag + "', 'Ann Listener', 0)");
        Activity activity = Robolectric.setupActivity(Activity.class);
        // With false as its last argument this stores the row as the current user and starts
        // MainActivity from the given activity.
        SignUpDialog.saveUserAndOpenMain(userRow(tag), activity, false);

        User user = User.getCurrentUser();
        assertEquals(userId(tag), user.getObjectId());
        assertEquals(tag, user.getUsername());
        assertEquals("Ann Listener", user.getString("fullName"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> !User.getCurrentUser().getString("firebaseToken").isEmpty()); // the token, saved to the row, comes back with it
        assertEquals(User.getCurrentUser().getString("firebaseToken"),
                rows("SELECT firebaseToken FROM Users WHERE username = '" + tag + "'").get(0).getAsJsonObject().get("firebaseToken").getAsString());

        FileStorage.saveToPreferences(context, "currentUser", null); // ProfileActivity.logout
        // After sign-out getCurrentUser still returns a User, with a null object id rather than
        // null itself.
        assertNull(User.getCurrentUser().getObjectId());
        // A guest cannot play any track, even an empty MediaTrack.
        assertFalse(AppUtils.canPlayMusic(new MediaTrack()));
    }

    @Test
    public void fullTracksPlayOnlyWithABoughtAlbumAnActivePlanOrForTheirArtist() throws Exception {
        // The listener's balance of 10 covers the album's price of 5; the artist starts at 0.
        sql("INSERT INTO Users (username, balance) VALUES ('" + tag + "', 10), ('" + tag + "art', 0)");
        String listener = userId(tag), artist = userId(tag + "art");
        sql("INSERT INTO Collections (collectionName, artistId, price, forStream) VALUES ('" + tag + "', " + artist + ", 5, 0)");
        String album = rows("SELECT collectionId FROM Collections WHERE collectionName = '" + tag + "'").get(0).getAsJsonObject().get("collectionId").getAsString();
        // An album track of 200 seconds, and a single of 180 seconds with a NULL collectionId.
        sql("INSERT INTO Music (ownerId, collectionId, title, source, duration) VALUES (" + artist + ", " + album + ", 'On the album', '"
                + tag + "a.mp3', 200), (" + artist + ", NULL, 'A single', '" + tag + "b.mp3', 180)");

        signIn(tag);
        List<MediaTrack> tracks = tracksOf(tag + "art");
        assertFalse(AppUtils.canPlayMusic(tracks.get(0)));
        assertFalse(AppUtils.canPlayMusic(tracks.get(1)));
        // Before any purchase, the album track's media URL points at the preview copy.
        assertTrue(tracks.get(0).getMediaUrl().endsWith("/previews/" + tag + "a.mp3"));
        assertFalse(AppUtils.isCollectionBought(album, artist));

        // Buys the album over HTTP as the app does; the reply is JSON carrying "success":1.
        assertTrue(post("https://music.example/app_reloaded/buy_album.php", "userId=" + listener + "&collectionId=" + album + "&amount=5").contains("\"success\":1"));
        answer(cb -> AppUtils.refreshCurrentUser(context, cb)); // as PayAlbumDialog does after a purchase
        new TinyDB(context).putString("localMyCollections", // the playlist collections PlaylistFragment keeps
                rows("SELECT PlayLists.*, Collections.* FROM PlayLists JOIN Collections USING (collectionId) WHERE userId = " + listener).toString());
        // Fetched again because the media URLs are built at fetch time, so the purchase shows only
        // in new tracks.
        tracks = tracksOf(tag + "art");
        assertTrue(AppUtils.canPlayMusic(tracks.get(0)));
        assertTrue(tracks.get(0).getMediaUrl().endsWith("/full_tracks/" + tag + "a.mp3"));
        assertTrue(AppUtils.isCollectionBought(album, artist));
        // Buying the album unlocks only its own track; the single stays locked.
        assertFalse(AppUtils.canPlayMusic(tracks.get(1)));

        sql("UPDATE Users SET hasActiveSubscription = 1 WHERE userId = " + listener); // UpgradeDialog's plan
        answer(cb -> AppUtils.refreshCurrentUser(context, cb));
        // The same track objects are checked again: once the refreshed user holds a plan, the
        // single plays without being fetched again.
        assertTrue(AppUtils.canPlayMusic(tracks.get(1)));

        signIn(tag + "art");
        // The artist plays their own single and counts as owning their album, with no purchase and
        // no plan.
        assertTrue(AppUtils.canPlayMusic(tracks.get(1)));
        assertTrue(AppUtils.isCollectionBought(album, artist));
    }

    @Test
    public void pushAndNotificationReachEachUserTheQuerySelects() {
        // Four users, two of them with empty push tokens.
        sql("INSERT INTO Users (username, firebaseToken) VALUES ('" + tag + "', ''), ('" + tag + "a', 'tok" + tag + "a'), ('"
                + tag + "b', 'tok" + tag + "b'), ('" + tag + "c', '')");
        signIn(tag);
        // LIKE with _ matches the tag followed by exactly one character, so it selects the a, b
        // and c users but not the sender.
        String select = "SELECT * FROM Users WHERE username LIKE '" + tag + "_'";
        AppUtils.sendPushNotification(select, "New Purchase", "Someone's bought " + tag, context, 0, null);
        AppUtils.postFeedbackRequest(select, "Someone's bought " + tag, context, 0, null);

        String sent = "SELECT registrationIds, payload FROM PushSends WHERE payload LIKE '%" + tag + "%'";
        String saved = "SELECT receiverId FROM Notifications WHERE senderId = " + userId(tag) + " AND message = 'Someone''s bought " + tag + "'";
        // Expects a single batched send and one saved notification for each of the three selected
        // users, including the user with no token.
        waitFor(() -> rows(sent).size() == 1 && rows(saved).size() == 3);
        JsonArray push = rows(sent);
        String ids = push.get(0).getAsJsonObject().get("registrationIds").getAsString();
        // The message includes the failing id list; exactly two ids means the two empty tokens
        // were left out.
        assertTrue(ids, ids.contains("tok" + tag + "a") && ids.contains("tok" + tag + "b") && ids.split(",").length == 2);
        assertTrue(push.get(0).getAsJsonObject().get("payload").getAsString().contains("New Purchase"));
    }

    /**
     * Sends form data as a POST and returns the body; the request goes out when the response
     * stream is read, and an error status makes getInputStream throw.
     */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
