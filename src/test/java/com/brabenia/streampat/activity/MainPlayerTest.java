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
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.ViewPager;

import com.brabenia.streampat.R;
import com.brabenia.streampat.fragments.PlaylistFragment;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** J6: Main's sliding-panel player over two songs of the playlist tab (streamed: the server holds no file to keep offline), and the play counts it uploads every minute. */
@RunWith(RobolectricTestRunner.class)
public class MainPlayerTest {
    private final String tag = "t" + System.nanoTime();

    @Test
    public void panelPlaysPausesSkipsSeeksShowsLyricsAndInstrumentalAndUploadsPlayCounts() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        String me = signIn(tag, "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String kind : new String[]{"full_tracks", "instrumentals"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://audio-host.example/app_reloaded/tracks/" + kind + "/" + tag + ".mp3"), new ShadowMediaPlayer.MediaInfo(200_000, 0));
        for (String title : new String[]{"two", "one"}) {
            sql("INSERT INTO Music (ownerId, title, source, image, duration, previewDuration, instrumentalDuration, lyrics) VALUES (" + me + ", '" + tag + title
                    + "', '" + tag + ".mp3', 'a.jpg', 200, 200, 200, 'Words of " + title + "')");
            sql("INSERT INTO PlayLists (userId, musicId) SELECT " + me + ", musicId FROM Music WHERE title = '" + tag + title + "'");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        ListView singles = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PlaylistFragment).findFirst().get().getView().findViewById(R.id.musicList);
        waitFor(() -> texts(singles).startsWith(tag + "one|"));
        TextView title = main.findViewById(R.id.text_songName), progress = main.findViewById(R.id.slidepanel_time_progress);

        singles.getChildAt(0).findViewById(R.id.inflate_allsong_row).performClick(); // newest first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(tag + "one", title.getText().toString());
        assertTrue(MainActivity.audioPlayer.isPlaying());
        assertTrue(progress.getText().toString(), progress.getText().toString().matches("\\d\\d:\\d\\d") && !progress.getText().toString().equals("00:00"));
        main.findViewById(R.id.btn_play).performClick();
        assertFalse(MainActivity.audioPlayer.isPlaying());
        main.findViewById(R.id.btn_play).performClick();
        assertTrue(MainActivity.audioPlayer.isPlaying());
        main.findViewById(R.id.btn_forward).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(tag + "two", title.getText().toString());
        main.findViewById(R.id.btn_backward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tag + "one", title.getText().toString());
        SeekBar seek = main.findViewById(R.id.audio_progress_control); // dragged to 2 s
        seek.setProgress(2000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:02", progress.getText().toString());

        assertEquals("Words of one", ((TextView) main.findViewById(R.id.lyrics_tv)).getText().toString());
        ViewFlipper flipper = main.findViewById(R.id.view_flipper);
        int shown = flipper.getDisplayedChild();
        main.findViewById(R.id.lyrics_tv).performClick();
        assertTrue(shown != flipper.getDisplayedChild());
        main.findViewById(R.id.instrumental_iv).performClick();
        assertEquals("Playing instrumental", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.audioPlayer.isPlaying() && MainActivity.audioPlayer.getCurrentTrack().getIsPlayingInstrumental() == 1);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // a minute on, the counts go up
        String streams = "SELECT Music.title, SUM(secondsOfStreaming) AS seconds FROM Streams JOIN Music USING (musicId) WHERE userId = " + me + " GROUP BY title ORDER BY title";
        waitFor(() -> rows(streams).size() == 2);
        assertTrue(rows(streams).toString(), rows(streams).get(0).getAsJsonObject().get("seconds").getAsInt() >= 2);
        MainActivity.audioPlayer.stop();
    }
}
