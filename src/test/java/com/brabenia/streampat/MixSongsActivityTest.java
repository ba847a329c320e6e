/*
 * Tests the song-mixing screen and how the shared player's listener passes between screens, under
 * Robolectric with TestBackend helpers. The first test stores two generated tones, the acapella
 * one at half volume, inserts them as songs of the signed-in user, and taps the second song twice:
 * once with no current song and once with the first song set as current. It then waits for the mix
 * file in the downloads folder. The second test drives two activities' lifecycles by hand and
 * reads the player's private listener field after each step. MainActivity.currentSong is a static
 * field, so the first test clears it before and after.
 */
package com.brabenia.streampat;

import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.activity.MusicGenreActivity;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.audiostreamer.StreamingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** J25: the acapella of the playing song is mixed over the instrumental of a tapped song (ffmpeg) into the downloads folder. */
@RunWith(RobolectricTestRunner.class)
public class MixSongsActivityTest {
    /**
     * Prefix unique to each test instance, taken from the nanosecond clock, so user names, titles
     * and file names don't clash.
     */
    private final String tag = "t" + System.nanoTime();

    /**
     * Finds the row whose track title equals title, builds that row's view with getView and clicks
     * its row layout, then returns the track; the list needs no layout for this. Throws an
     * AssertionError carrying the title when no row matches.
     */
    private static MediaTrack tap(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((MediaTrack) adapter.getItem(i)).getMediaTitle().equals(title)) {
                adapter.getView(i, null, list).findViewById(R.id.inflate_allsong_row).performClick();
                return (MediaTrack) adapter.getItem(i);
            }
        throw new AssertionError(title);
    }

    @Test
    public void theAcapellaIsMixedOverTheTappedSongsInstrumental() throws Exception {
        String userId = signIn(tag, "");
        TestMedia.store("upload_acapella.php", TestMedia.tone(tag + "v.mp3", "-af", "volume=0.5"), tag + "a.mp3");
        TestMedia.store("upload_instrumental.php", TestMedia.tone(tag + "i.mp3"), tag + "b.mp3");
        sql("INSERT INTO Music (ownerId, title, source) VALUES (" + userId + ", 'A" + tag + "', '" + tag + "a.mp3'), (" + userId + ", 'B" + tag
                + "', '" + tag + "b.mp3')");
        MainActivity.currentSong = null;
        MixSongsActivity activity = Robolectric.buildActivity(MixSongsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.musicList);
        waitFor(() -> list.getAdapter().getCount() >= 2);
        tap(list, "B" + tag); // no song playing yet: nothing to mix
        // The first inserted song, the acapella source, is set by hand as the song playing.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MediaTrack) list.getAdapter().getItem(i)).getMediaTitle().equals("A" + tag)) MainActivity.currentSong = (MediaTrack) list.getAdapter().getItem(i);
        // Expected output under Downloads/AudioMixes, named from the current song's media id.
        File mix = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AudioMixes/out-" + MainActivity.currentSong.getMediaId() + ".mp3.mp3");

        tap(list, "B" + tag);
        // File.length is 0 for a missing file, so this waits until the file exists and holds more
        // than 1000 bytes.
        waitFor(() -> mix.length() > 1000);
        // Cleared so that a current song is not left set for later tests.
        MainActivity.currentSong = null;
    }

    /** The player's one listener is the screen in front: a screen that stops lets go of it, unless the next one already took it. */
    @Test
    public void aStoppedScreenNoLongerTakesThePlayersCallbacks() {
        // Kept as Object because only its private listener field is read, by reflection.
        Object player = StreamingManager.getInstance(RuntimeEnvironment.getApplication());
        ActivityController<MusicGenreActivity> genre = Robolectric.buildActivity(MusicGenreActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MusicGenreActivity.class).putExtra("GENRE_TITLE", tag).putExtra("GENRE_NAME", "Tag")).setup();
        // The genre screen pauses before the mix screen is set up, the order seen when one screen
        // opens another: the new one resumes before the old one stops.
        genre.pause();
        ActivityController<MixSongsActivity> mix = Robolectric.buildActivity(MixSongsActivity.class).setup(); // opened from the genre's panel
        // The genre screen stopping after the mix screen resumed must not take the listener back
        // from the mix screen.
        genre.stop();
        assertSame(mix.get(), ReflectionHelpers.getField(player, "listener"));
        mix.pause().stop(); // the home button
        assertNull(ReflectionHelpers.getField(player, "listener"));
        // The mix screen comes back and pauses without stopping while the genre screen resumes and
        // takes the listener.
        mix.restart().resume().pause(); // back again, then back to the genre
        genre.restart().resume();
        // Stopping and destroying the mix screen now leaves the genre screen as the listener.
        mix.stop().destroy();
        assertSame(genre.get(), ReflectionHelpers.getField(player, "listener"));
        genre.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(player, "listener"));
    }
}
