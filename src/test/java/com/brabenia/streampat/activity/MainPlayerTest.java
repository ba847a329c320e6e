/*
 * Plays songs through MainActivity's sliding player panel against the test backend, with
 * Robolectric's MediaPlayer shadow given fixed durations for the streamed sources. The first test
 * puts two songs into the user's playlist and opens that page. It taps, pauses, skips, seeks,
 * flips to the lyrics and toggles the instrumental, checking the panel's labels after each step,
 * then lets a minute pass so that the play counts are posted. The second test opens Main from a
 * suggestion's notification and resumes it twice. It checks that the paused song stays paused, and
 * that a counter put in storage by hand is uploaded exactly once, with no request threads left
 * behind. Both tests stop the static audioPlayer at the end, because it is shared across tests.
 */
package com.brabenia.streampat.activity;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static com.brabenia.streampat.fragments.MusicFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.ViewPager;

import com.brabenia.streampat.R;
import com.brabenia.streampat.fragments.PlaylistFragment;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.WeeklyCounter;
import com.brabenia.streampat.query.TrackFetcher;
import com.google.gson.JsonObject;
import com.android.volley.NetworkDispatcher;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** J6: Main's sliding-panel player over two songs of the playlist tab (streamed: the server holds no file to keep offline), and the play counts it uploads every minute. */
@RunWith(RobolectricTestRunner.class)
public class MainPlayerTest {
    /**
     * Unique per instance; it names the user and prefixes each song title and file.
     */
    private final String tag = "t" + System.nanoTime();

    @Test
    public void panelPlaysPausesSkipsSeeksShowsLyricsAndInstrumentalAndUploadsPlayCounts() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        String me = signIn(tag, "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shadow player needs media info for each source it is given; the full track and the
        // instrumental both get 200 000 ms.
        for (String kind : new String[]{"full_tracks", "instrumentals"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://audio-host.example/app_reloaded/tracks/" + kind + "/" + tag + ".mp3"), new ShadowMediaPlayer.MediaInfo(200_000, 0));
        // "two" is inserted before "one", so "one" is the newer song and is listed first.
        for (String title : new String[]{"two", "one"}) {
            // The duration of 200 s and instrumentalDuration of 150 s are what the panel later
            // shows as 03:20 and 02:30.
            sql("INSERT INTO Music (ownerId, title, source, image, duration, previewDuration, instrumentalDuration, lyrics) VALUES (" + me + ", '" + tag + title
                    + "', '" + tag + ".mp3', 'a.jpg', 200, 200, 150, 'Words of " + title + "')");
            // Adds each song to the user's playlist by selecting the musicId just created.
            sql("INSERT INTO PlayLists (userId, musicId) SELECT " + me + ", musicId FROM Music WHERE title = '" + tag + title + "'");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        // Page 2 of the pager holds the PlaylistFragment, whose list is looked up here.
        ListView singles = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PlaylistFragment).findFirst().get().getView().findViewById(R.id.musicList);
        // Waits until the first listed title is song "one", which means the list has loaded.
        waitFor(() -> texts(singles).startsWith(tag + "one|"));
        TextView title = main.findViewById(R.id.text_songName), progress = main.findViewById(R.id.slidepanel_time_progress);

        singles.getChildAt(0).findViewById(R.id.inflate_allsong_row).performClick(); // newest first
        // 1.5 s of looper time lets the player start and the progress label move past 00:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(tag + "one", title.getText().toString());
        assertTrue(MainActivity.audioPlayer.isPlaying());
        // The message argument reports the actual label if the mm:ss check fails.
        assertTrue(progress.getText().toString(), progress.getText().toString().matches("\\d\\d:\\d\\d") && !progress.getText().toString().equals("00:00"));
        main.findViewById(R.id.btn_play).performClick();
        assertFalse(MainActivity.audioPlayer.isPlaying());
        main.findViewById(R.id.btn_play).performClick();
        assertTrue(MainActivity.audioPlayer.isPlaying());
        main.findViewById(R.id.btn_forward).performClick();
        // The forward skip is given 2.5 s of looper time before the new title is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(tag + "two", title.getText().toString());
        main.findViewById(R.id.btn_backward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tag + "one", title.getText().toString());
        SeekBar seek = main.findViewById(R.id.audio_progress_control); // dragged to 2 s
        // Progress is in milliseconds: 2000 reads as 00:02.
        seek.setProgress(2000);
        // The seek is triggered by calling the listener's stop-tracking callback directly, as
        // releasing the thumb would.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:02", progress.getText().toString());

        assertEquals("Words of one", ((TextView) main.findViewById(R.id.lyrics_tv)).getText().toString());
        ViewFlipper flipper = main.findViewById(R.id.view_flipper);
        // Remembers the current page, so the lyrics tap can be shown to change it.
        int shown = flipper.getDisplayedChild();
        main.findViewById(R.id.lyrics_tv).performClick();
        assertTrue(shown != flipper.getDisplayedChild());
        main.findViewById(R.id.instrumental_iv).performClick();
        assertEquals("Playing instrumental", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // The current track's instrumental flag is an int, and 1 means the instrumental is
        // playing.
        assertTrue(MainActivity.audioPlayer.isPlaying() && MainActivity.audioPlayer.getCurrentTrack().getIsPlayingInstrumental() == 1);
        TextView total = main.findViewById(R.id.slidepanel_time_total);
        // The instrumental's 150 s reads as 02:30.
        assertEquals("02:30", total.getText().toString());
        main.findViewById(R.id.instrumental_iv).performClick(); // back to the song, with its own length
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("03:20", total.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // a minute on, the counts go up
        // Sums the streamed seconds per song for this user; two groups mean both songs were
        // counted.
        String streams = "SELECT Music.title, SUM(secondsOfStreaming) AS seconds FROM Streams JOIN Music USING (musicId) WHERE userId = " + me + " GROUP BY title ORDER BY title";
        waitFor(() -> rows(streams).size() == 2);
        // Ordered by title, row 0 is song "one", which is expected to have at least 2 seconds.
        assertTrue(rows(streams).toString(), rows(streams).get(0).getAsJsonObject().get("seconds").getAsInt() >= 2);
        // audioPlayer is static, so it is stopped to keep it from running on into the next test.
        MainActivity.audioPlayer.stop();
    }

    @Test
    public void aSuggestionPlaysOnceAndPlayCountsGoOnceAMinuteHoweverOftenMainComesBackLeavingNoThreads() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Every source gets 200 s of media, whatever its address.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200_000, 0));
        String me = signIn(tag, "");
        sql("INSERT INTO Music (ownerId, title, source, duration, previewDuration) VALUES (" + me + ", '" + tag + "', '" + tag + ".mp3', 200, 30)");
        // The Music row with its owner's columns is converted into a track for the notification.
        JsonObject song = rows("SELECT Music.*, Users.username, Users.fullName, Users.profilePicture, Users.bio, Users.verified FROM Music "
                + "LEFT OUTER JOIN Users ON Users.userId = Music.ownerId WHERE title = '" + tag + "'").get(0).getAsJsonObject();
        // Stored before Main starts, alongside the musicId extra on the intent below.
        new TinyDB(RuntimeEnvironment.getApplication()).putObject("notificationMusic", TrackFetcher.toTrack(song, RuntimeEnvironment.getApplication()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fromPush", true).putExtra("musicId", song.get("musicId").getAsInt())).setup(); // the daily suggestion's notification tapped (ReminderJob)
        // Waits until the notification's song, matched by title, is playing.
        waitFor(() -> MainActivity.audioPlayer.isPlaying() && tag.equals(MainActivity.audioPlayer.getCurrentTrack().getMediaTitle()));
        MainActivity.audioPlayer.pause();
        main.pause().resume(); // back to Main: the paused song stays paused
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainActivity.audioPlayer.isPlaying());
        main.pause().resume(); // and back once more
        long settled = System.currentTimeMillis() + 3000; // the screen's own first requests made
        waitFor(() -> System.currentTimeMillis() > settled);
        // A snapshot of live threads, so that only dispatcher threads started after this point are
        // waited on.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A single counter of 30 seconds for the song, put in the stored stream list that the
        // minute's upload sends.
        WeeklyCounter played = new WeeklyCounter(song.get("musicId").getAsString());
        played.addCount(30);
        new TinyDB(main.get()).putList("streamObjects", new ArrayList<>(List.of(played)));

        // Advances looper time by 61 s, past one upload interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Returns once every NetworkDispatcher thread started since the snapshot has ended.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof NetworkDispatcher && !before.contains(t)));
        // Exactly one row of 30 seconds: resuming Main twice did not lead to the same counter
        // being posted again.
        assertEquals("[{\"secondsOfStreaming\":\"30\"}]", rows("SELECT secondsOfStreaming FROM Streams WHERE userId = " + me).toString());
        MainActivity.audioPlayer.stop();
    }
}
