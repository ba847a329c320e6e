/*
 * Exercises StreamingManager, the player held in MainActivity.audioPlayer, over two 2-second mp3s.
 * Setup generates the files with ffmpeg, uploads them with upload, inserts their Music rows and
 * loads them back through TrackFetcher. Each served URL is registered with ShadowMediaPlayer as
 * 2000 ms long, so playback timing follows the main looper's clock. A PlaybackListener appends
 * every callback as text to heard, and the tests compare that log or the posted notification.
 * MainActivity.songQueue and the player are static and outlive a test, which is why @After stops
 * the player, drops the listener and empties the queue.
 */
package com.brabenia.streampat.audiostreamer;

import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.query.TrackCallback;
import com.brabenia.streampat.query.TrackFetcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player over two songs uploaded to the stand-in back end (2-second mp3s made with ffmpeg); Robolectric's MediaPlayer does not decode, so each served URL gets its duration. */
@RunWith(RobolectricTestRunner.class)
public class StreamingManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String tag = "t" + System.nanoTime();
    /**
     * The callbacks in the order they arrive, each written as text, for example "next 1 Song 2".
     */
    private final List<String> heard = new ArrayList<>();
    private StreamingManager player;

    @Before
    public void queueTwoServedSongs() throws Exception {
        // This user owns both songs, found through its username. Setup signs no one in, so the
        // tracks come back as previews.
        sql("INSERT INTO Users (username) VALUES ('" + tag + "')");
        for (int i = 1; i <= 2; i++) {
            // Each file gets a new temporary directory and a name carrying the tag, so each run
            // uploads under its own names.
            File mp3 = new File(Files.createTempDirectory("mp3").toFile(), tag + i + ".mp3");
            // Makes a 2-second sine tone through lavfi at low quality. The exit code must be 0, so
            // a failed encode stops setup here.
            assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=2", "-q:a", "9", mp3.getPath()).start().waitFor());
            upload(mp3);
            // The source column is the uploaded file's name, and both durations are 2. The titles
            // "Song 1" and "Song 2" are what the logs and notifications show.
            sql("INSERT INTO Music (ownerId, title, source, duration, previewDuration) SELECT userId, 'Song " + i + "', '" + mp3.getName()
                    + "', 2, 2 FROM Users WHERE username = '" + tag + "'");
        }
        // A one-element array lets the anonymous callback hand the list back to the test thread.
        List<MediaTrack>[] loaded = new List[1];
        // The songs are ordered by musicId, so Song 1 is at index 0 and Song 2 at index 1.
        TrackFetcher.fetchTracks(context, "SELECT Music.*, Users.username FROM Music JOIN Users ON Users.userId = Music.ownerId WHERE username = '"
                + tag + "' ORDER BY musicId", new TrackCallback() {
            public void onTracksLoaded(List<MediaTrack> tracks) {
                loaded[0] = tracks;
            }

            // On no tracks or on failure, loaded[0] stays null and the wait below never succeeds.
            public void onNoTracks() {
            }

            public void onFailure() {
            }
        });
        waitFor(() -> loaded[0] != null);
        for (MediaTrack track : loaded[0]) { // a signed-out listener streams the previews
            // The URL serves as the failure message. It must return some bytes and point into
            // /previews/.
            assertTrue(track.getMediaUrl(), served(track.getMediaUrl()) && track.getMediaUrl().contains("/previews/"));
            // Gives the shadow player a 2000 ms duration and no preparation delay for this exact
            // URL, since it cannot read the real file.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getMediaUrl()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // The shared queue is replaced with just these two tracks before the player is created
        // from it.
        MainActivity.songQueue.clear();
        MainActivity.songQueue.addAll(loaded[0]);
        MainActivity.initPlayer();
        player = MainActivity.audioPlayer;
        player.setRepeat(false); // the genre screen's repeat stays on the shared player across tests
        player.setPlaybackListener(new PlaybackListener() {
            public void onSongChanged(int index, MediaTrack track) {
                heard.add("changed " + index + " " + track.getMediaTitle());
            }

            public void onNextSong(int index, MediaTrack track) {
                heard.add("next " + index + " " + track.getMediaTitle());
            }

            public void onPreviousSong(int index, MediaTrack track) {
                heard.add("previous " + index + " " + track.getMediaTitle());
            }

            public void onProgressChanged(int progress) {
                heard.add("at " + progress);
            }

            public void onPlaybackReset() {
                heard.add("reset");
            }

            public void onPlaybackStateChanged(int state) {
                heard.add("state " + state);
            }
        });
    }

    @After
    public void leaveThePlayerStopped() {
        // Without this, the shared player could keep playing and keep calling this test's listener
        // during the next test.
        player.stop();
        player.setPlaybackListener(null);
        MainActivity.songQueue.clear();
    }

    @Test
    public void playsPausesSeeksAndGoesOnToTheNextSongUntilTheQueueEnds() {
        player.play(MainActivity.songQueue.get(0));
        idle();
        player.pause();
        player.seekTo(1500);
        player.scheduleProgressUpdate(); // as MainActivity.onSeekRequested
        idle();
        player.play(MainActivity.songQueue.get(0)); // the playing song again: resumes
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // both songs end
        // Trace: playing Song 1 logs "changed 0 Song 1", two states and "at 0". Pausing logs state
        // 2, and the seek with the scheduled update logs "at 1500". Playing the same track resumes
        // it without a changed event. Three seconds later, Song 1 runs out its last 500 ms and the
        // player moves on with "next 1 Song 2", its states and "at 0", then "at 1000". When Song 2
        // ends with nothing after it, the log shows state 1 and reset.
        assertEquals("[changed 0 Song 1, state 6, state 3, at 0, state 2, at 1500, state 3, at 1500, next 1 Song 2, state 6, state 3, at 0, "
                + "at 1000, state 1, reset]", heard.toString());
    }

    @Test
    public void theNotificationsNextAndPreviousReachThePlayer() throws Exception {
        for (MediaTrack track : MainActivity.songQueue) // art already loaded, as MainActivity keeps it
            track.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        player.play(MainActivity.songQueue.get(0));
        idle();
        // The player posts its notification under id 1. Its actions sit at index 0 for previous
        // and index 2 for next, as the asserts below show.
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Song 1", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(null, shown.actions[0].actionIntent); // no previous song
        // Sending the next action's PendingIntent must reach the player, which switches to Song 2.
        shown.actions[2].actionIntent.send();
        idle();
        assertEquals("Song 2", player.getCurrentTrack().getMediaTitle());

        // The notification is read again because the player posts a new one for Song 2.
        shown = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Song 2", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Song 2", shadowOf(shown.contentIntent).getSavedIntent().<MediaTrack>getParcelableExtra("currentSong").getMediaTitle()); // a tap opens the song playing
        assertEquals(null, shown.actions[2].actionIntent); // no next song
        shown.actions[0].actionIntent.send();
        idle();
        assertEquals("Song 1", player.getCurrentTrack().getMediaTitle());
        // The log must hold both moves, and the player must still be playing after going back to
        // Song 1.
        assertTrue(heard.toString(), heard.contains("next 1 Song 2") && heard.contains("previous 0 Song 1") && player.isPlaying());
    }

    /**
     * Runs everything already queued on the main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True when the URL returns at least one byte. An HTTP error status makes openStream throw,
     * which fails setup.
     */
    private static boolean served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes().length > 0;
        }
    }

    /** Sends the file to upload_track.php as the album upload does (multipart, field uploadedfile). */
    private static void upload(File file) throws Exception {
        // Posts a multipart body with the fixed boundary xx. Every part must begin with "--xx",
        // and the body ends with "--xx--".
        HttpURLConnection connection = (HttpURLConnection) new URL("https://streaming.example/app_reloaded/upload_track.php").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=xx");
        try (OutputStream out = connection.getOutputStream()) {
            // The part header is followed by a blank line, after which the raw file bytes are the
            // field's content.
            out.write(("--xx\r\nContent-Disposition: form-data; name=\"uploadedfile\";filename=\"" + file.getName() + "\"\r\n\r\n").getBytes());
            out.write(Files.readAllBytes(file.toPath()));
            out.write("\r\n--xx--\r\n".getBytes());
        }
        // The response must contain "error":0, so a rejected upload stops setup before any Music
        // rows are inserted.
        assertTrue(new String(connection.getInputStream().readAllBytes()).contains("\"error\":0"));
    }
}
