/*
 * Exercises DatabaseRequests and TrackFetcher against the running back end. Each call goes through
 * TestBackend.answer, which hands a callback cb to the request and returns what cb received as an
 * array: the response at index 0 and a number at index 1. The assertions expect 1 there on success
 * and 0 on failure. Every test names its rows with a nanosecond tag so they do not clash.
 */
package com.brabenia.streampat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.brabenia.streampat.TestBackend.answer;
import static com.brabenia.streampat.TestBackend.json;

import android.content.Context;

import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.query.TrackCallback;
import com.brabenia.streampat.query.TrackFetcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Needs the stand-in back end up (stubs/server/start.sh); each test makes its own rows. */
@RunWith(RobolectricTestRunner.class)
public class BackEndTest {
    /**
     * The Robolectric application is the context every request is made with.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final String tag = "t" + System.nanoTime();

    @Test
    public void fetchTracksReturnsTheTracksOfTheRows() {
        answer(cb -> DatabaseRequests.insert(context, "INSERT INTO Users (username, fullName) VALUES ('" + tag + "', 'Some Artist')", cb));
        // The song is tied to the user through the SELECT on the tagged username, so no id needs
        // reading back.
        answer(cb -> DatabaseRequests.insert(context, "INSERT INTO Music (ownerId, title, source, image, duration) SELECT userId, "
                + "'First song', 'a.mp3', 'a.jpg', 201 FROM Users WHERE username = '" + tag + "'", cb));
        // A one-element array lets the anonymous callback hand the list out, since a lambda or
        // inner class can only capture effectively final locals.
        List<MediaTrack>[] loaded = new List[1];
        // The join supplies the owner's username and profile columns next to each Music row, which
        // TrackFetcher turns into MediaTrack objects.
        answer(cb -> TrackFetcher.fetchTracks(context, "SELECT Music.*, Users.username, Users.fullName, Users.profilePicture, Users.verified "
                + "FROM Music LEFT OUTER JOIN Users ON Users.userId = Music.ownerId WHERE Users.username = '" + tag + "'", new TrackCallback() {
            // Each branch must call cb, or answer would get no result; only this one fills loaded,
            // so the assertions below fail with a NullPointerException if no tracks or an error
            // come back.
            public void onTracksLoaded(List<MediaTrack> tracks) {
                loaded[0] = tracks;
                cb.onResult("loaded", 1);
            }

            public void onNoTracks() {
                cb.onResult("none", 0);
            }

            public void onFailure() {
                cb.onResult("failure", 0);
            }
        }));
        assertEquals(1, loaded[0].size());
        MediaTrack track = loaded[0].get(0);
        assertEquals("First song", track.getMediaTitle());
        // The artist shown is the username (the tag), not the full name Some Artist.
        assertEquals(tag, track.getMediaArtist());
        assertEquals(201, track.getFullDuration());
        // The source file name a.mp3 is appended to a fixed full_tracks path.
        assertEquals("https://audio-host.example/app_reloaded/tracks/full_tracks/a.mp3", track.getFullTrackUrl());
    }

    @Test
    public void updateAndInsertChangeRowsAndAnswerSuccess() {
        assertEquals(1, answer(cb -> DatabaseRequests.insert(context, "INSERT INTO Users (username, balance) VALUES ('" + tag + "', 50)", cb))[1]);
        // The statement text starts at the table name, with no UPDATE keyword.
        assertEquals(1, answer(cb -> DatabaseRequests.update(context, "Users SET balance = balance - 20 WHERE username = '" + tag + "'", cb))[1]);

        Object[] row = answer(cb -> DatabaseRequests.query(context, "SELECT balance FROM Users WHERE username = '" + tag + "'", cb));
        assertEquals(1, row[1]);
        // 50 - 20 = 30; the response holds the rows under "object", and the balance is compared as
        // a double within 0.001.
        assertEquals(30.0, json(row[0]).getAsJsonArray("object").get(0).getAsJsonObject().get("balance").getAsDouble(), 0.001);
    }

    @Test
    public void sqlTheDatabaseRejectsReachesTheCallbackAsFailure() {
        // The database rejects the unknown column, so index 1 holds 0 and the response carries an
        // error code and a message naming the column.
        Object[] answer = answer(cb -> DatabaseRequests.update(context, "Users SET noSuchColumn = 1 WHERE username = '" + tag + "'", cb));
        assertEquals(0, answer[1]);
        assertEquals(2, json(answer[0]).get("error").getAsInt());
        assertTrue(json(answer[0]).get("message").getAsString().contains("noSuchColumn"));
    }
}
