/*
 * Tests search from Main's toolbar under Robolectric, with songs and users inserted through SQL.
 * The query typed is the tag in upper case, while titles and names hold it in lower case. Both
 * songs must be found, and so must the two users with full names, while the people list must not
 * show the bare tag. Tapping Rain plays it, the forward or back button moves to Sun depending on
 * the list order, and the instrumental button switches the track. A found person opens a profile
 * with the right id and details, and a query that matches nothing shows both empty messages.
 */
package com.brabenia.streampat;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static com.brabenia.streampat.fragments.MusicFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.activity.ProfileActivity;
import com.brabenia.streampat.activity.ProfileActivityTest;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.audiostreamer.StreamingManager;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** J13: search from Main's toolbar: songs and people found, a song played first thing, a person opened, and a search with no match. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private final String tag = "t" + System.nanoTime();

    @Test
    public void findsSongsAndPeopleOpensAPersonAndShowsNothingForNoMatch() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0)); // Robolectric's player decodes nothing
        // The shared player is stopped and the static current song cleared, so the tap below
        // starts Rain with nothing already playing.
        StreamingManager.getInstance(RuntimeEnvironment.getApplication()).stop();
        MainActivity.currentSong = null; // nothing playing
        signIn(tag, "");
        // signIn returns the new user's id; this user owns both songs inserted below.
        String singer = signIn(tag + "s", "fullName = 'Singer " + tag + "', bio = 'Sings " + tag + "'");
        signIn(tag + "d", "fullName = 'Drummer " + tag + "'");
        signIn(tag, null);
        for (String title : new String[]{"Rain", "Sun"})
            sql("INSERT INTO Music (ownerId, title, source, image, duration, previewDuration) VALUES (" + singer + ", '" + title + " " + tag + "', 'a.mp3', 'a.jpg', 200, 30)");
        // A cover is stored for Rain's id only.
        TestMedia.cover(rows("SELECT musicId FROM Music WHERE title = 'Rain " + tag + "'").get(0).getAsJsonObject().get("musicId").getAsString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.action_search).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
        View page = search.findViewById(R.id.sliding_layout);
        RecyclerView people = search.findViewById(R.id.people_rcv);

        ((EditText) search.findViewById(R.id.search_et)).setText(tag.toUpperCase());
        // Each title is checked with the separator after it, so a longer title that merely begins
        // with it does not count.
        waitFor(() -> texts(page).contains("Rain " + tag + "|") && texts(page).contains("Sun " + tag + "|") && people.getAdapter() != null);
        ListView songs = search.findViewById(R.id.musicList);
        // The two songs may come back in either order; rain is Rain's position in the list.
        int rain = ((MediaTrack) songs.getAdapter().getItem(0)).getMediaTitle().startsWith("Rain") ? 0 : 1;
        songs.getAdapter().getView(rain, null, songs).findViewById(R.id.inflate_allsong_row).performClick();
        StreamingManager player = StreamingManager.getInstance(search);
        waitFor(() -> player.isPlaying() && ("Rain " + tag).equals(player.getCurrentTrack().getMediaTitle()));
        search.findViewById(rain == 0 ? R.id.btn_forward : R.id.btn_backward).performClick(); // the other song found is next to it
        waitFor(() -> player.isPlaying() && ("Sun " + tag).equals(player.getCurrentTrack().getMediaTitle()));
        search.findViewById(R.id.instrumental_iv).performClick();
        // getIsPlayingInstrumental is 1 while the instrumental version plays.
        waitFor(() -> player.isPlaying() && player.getCurrentTrack().getIsPlayingInstrumental() == 1);
        ProfileActivityTest.openPlayer(search.findViewById(R.id.sliding_layout)); // back closes the player and stays on the screen
        search.onBackPressed();
        assertFalse(search.isFinishing());

        String found = texts(people);
        // found is also the assertion message, so a failure shows the list's text.
        assertTrue(found, found.contains("Singer " + tag + "|") && found.contains("Drummer " + tag + "|") && !found.contains("|" + tag + "|"));
        // The singer's row is child 0 when the people text starts with Singer, and child 1
        // otherwise.
        people.getChildAt(found.startsWith("Singer") ? 0 : 1).findViewById(R.id.chat_item_layout).performClick();
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile Intent carries the tapped person's id as the userId extra.
        assertEquals(singer, profile.getStringExtra("userId"));
        ProfileActivity shown = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        assertEquals("Singer " + tag, ((TextView) shown.findViewById(R.id.full_name_tv)).getText().toString());
        assertEquals("Sings " + tag, ((TextView) shown.findViewById(R.id.bio_tv)).getText().toString());

        ((EditText) search.findViewById(R.id.search_et)).setText("zq" + tag);
        waitFor(() -> search.findViewById(R.id.empty_tv).isShown() && search.findViewById(R.id.empty_people_tv).isShown());
        // The people list is hidden while its empty message shows.
        assertFalse(people.isShown());
    }
}
