/*
 * Checks MusicFragment, the home tab MainActivity opens with, against rows the tests insert. It
 * covers albums grouped by genre, the artist and pre-release lists, more singles loaded on scroll
 * without repeats, ArtistsAdapter rows being reused, and the share and add-to-playlist menu
 * actions. texts lays a view tree out and joins every shown TextView's text with '|', so a check
 * for "title|" matches a whole text and not just its start. rowOf finds the row around a given
 * text for menu taps. Names carry a per-test tag from nanoTime.
 */
package com.brabenia.streampat.fragments;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.R;
import com.brabenia.streampat.TestMedia;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** J2: the home tab, from Main as it opens. */
@RunWith(RobolectricTestRunner.class)
public class MusicFragmentTest {
    private final String tag = "t" + System.nanoTime();

    /** Lays the view out tall enough for every row and gives all its texts, joined by '|'. */
    public static String texts(View root) {
        // The width is exactly 1080 and the height may reach 40000, so RecyclerViews lay out all
        // their rows and not just a screen's worth.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        StringBuilder all = new StringBuilder();
        collect(root, all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        // The walk is depth-first and keeps only shown TextViews. For example, a row showing "x"
        // then "y" contributes "x|y|".
        if (view instanceof TextView && view.isShown()) all.append(((TextView) view).getText()).append('|');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
    }

    @Test
    public void homeShowsAlbumsArtistsTheNextPreReleaseAndMoreSinglesOnScroll() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        signIn(tag, "");
        // The artist is created, uploaded and verified, between two signIn calls for the
        // listener's tag. The screen opens after the last of these.
        String artist = signIn(tag + "a", "fullName = 'Artist " + tag + "', hasUploaded = 1, verified = 1");
        signIn(tag, null);
        for (String album : new String[]{"A1", "A2"}) {
            // Each album gets a collection row, one song in it, and a Gospel genre row that points
            // at the collection.
            sql("INSERT INTO Collections (collectionName, artistId, noOfSongs) VALUES ('" + tag + album + "', " + artist + ", 1)");
            sql("INSERT INTO Music (ownerId, collectionId, title, source, image, duration) SELECT " + artist + ", collectionId, 'in " + tag + album + "', 'a.mp3', 'a.jpg', 200 FROM Collections WHERE collectionName = '" + tag + album + "'");
            sql("INSERT INTO Genres (genreName, collectionId) SELECT 'Gospel', collectionId FROM Collections WHERE collectionName = '" + tag + album + "'");
        }
        for (String single : new String[]{"one", "two"}) {
            // The singles belong to no collection and share a genre named after the tag.
            sql("INSERT INTO Music (ownerId, title, source, image, duration) VALUES (" + artist + ", '" + tag + single + "', 'a.mp3', 'a.jpg', 200)");
            sql("INSERT INTO Genres (genreName, musicId) SELECT 'G" + tag + "', musicId FROM Music WHERE title = '" + tag + single + "'");
        }
        // A pre-release due nine days ahead.
        sql("INSERT INTO Prereleases (userId, projectName, releaseDate) VALUES (" + artist + ", 'Pre " + tag + "', NOW() + INTERVAL 9 DAY)");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView songs = main.findViewById(R.id.musicList), artists = main.findViewById(R.id.artists_rcv), pre = main.findViewById(R.id.prerelease_rcv);
        // The lists load asynchronously, so the test waits for the songs to arrive and both
        // adapters to be set.
        waitFor(() -> songs.getAdapter().getItemCount() > 0 && pre.getAdapter() != null && artists.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the albums come a moment later on a first run
        waitFor(() -> texts(songs).contains(tag + "A1|") && texts(songs).contains(tag + "A2|"));
        // The artists list shows between one and six entries.
        assertTrue(artists.getAdapter().getItemCount() > 0 && artists.getAdapter().getItemCount() <= 6);
        String next = texts(pre);
        // The first pre-release shown must be one of the upcoming, not yet uploaded projects, from
        // any run, not just this test's.
        assertTrue(next, rows("SELECT projectName FROM Prereleases WHERE NOW() < releaseDate AND uploaded = 0").toString().contains(next.split("\\|")[0]));
        // scrolled to the bottom: every single is added below
        NestedScrollView scroll = main.findViewById(R.id.nested_scrollview);
        ViewGroup page = main.findViewById(R.id.parent_layout);
        // The page's child count before scrolling, so an added block of singles can be detected.
        int children = page.getChildCount();
        MusicFragment home = (MusicFragment) main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MusicFragment).findFirst().get();
        // Titles already in the fragment's feed, taken before the scroll adds more.
        List<String> shown = home.listMusic.stream().map(MediaTrack::getMediaTitle).collect(Collectors.toList());
        // Laying out first gives the scroll view its full content height, so the scroll can reach
        // the bottom.
        texts(scroll);
        scroll.scrollTo(0, 100000);
        // Calls the tree observer's scroll dispatch by reflection to deliver the scroll to the
        // fragment's listener.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged"); // as the window does after a scroll
        waitFor(() -> page.getChildCount() > children);
        for (String single : new String[]{tag + "one", tag + "two"}) // each once: in the feed or added below
            waitFor(() -> shown.contains(single) != texts(page.getChildAt(children)).contains(single + "|"));
        // at the bottom again: the songs already shown are not added a second time
        texts(scroll);
        scroll.scrollTo(0, 100000);
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        // A second bottom scroll shows the load-more spinner, which must then hide again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.load_more_spin_kit).getVisibility());
        waitFor(() -> main.findViewById(R.id.load_more_spin_kit).getVisibility() == View.GONE);
        // The feed holds no media id twice after both loads.
        assertEquals(home.listMusic.size(), home.listMusic.stream().map(MediaTrack::getMediaId).distinct().count());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aReusedArtistRowShowsOnlyTheNewArtistsPictureAndBadge() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Vee is verified with a local picture, while Pat is unverified with an empty picture URL.
        JsonArray artists = JsonParser.parseString("[{\"fullName\":\"Vee\",\"verified\":\"1\",\"profilePicture\":\"" + Uri.fromFile(TestMedia.picture(tag + ".png"))
                + "\"}, {\"fullName\":\"Pat\",\"verified\":\"0\",\"profilePicture\":\"\"}]").getAsJsonArray();
        ArtistsAdapter adapter = new ArtistsAdapter(RuntimeEnvironment.getApplication(), artists);
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        ImageView picture = row.itemView.findViewById(R.id.profile_iv);
        adapter.onBindViewHolder(row, 0);
        // Idling 200 ms per poll lets Picasso's batched delivery reach the image view.
        waitFor(() -> { // Vee's picture loaded (Picasso hands pictures over in timed batches)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return picture.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
        // Binding Pat to the same holder must replace Vee's picture and hide the verified badge
        // set for Vee.
        adapter.onBindViewHolder(row, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals("PicassoDrawable", picture.getDrawable().getClass().getSimpleName()); // Pat has none: the placeholder
        assertEquals(View.GONE, row.itemView.findViewById(R.id.artist_verified_imageView).getVisibility());
    }
    /** The row (the nearest parent holding an overflow button) that shows the text, after texts() laid it out. */
    static View rowOf(View view, String text) {
        // Walks up from the matching text until reaching a view whose subtree holds more_iv, and
        // returns that view as the row.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            while (view.findViewById(R.id.more_iv) == null) view = (View) view.getParent();
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = rowOf(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        // Reached when no TextView in this subtree shows exactly the given text.
        return null;
    }

    @Test
    public void homeSharesASongAndACollectionAndAddsSongsToThePlaylistOnce() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        String me = signIn(tag, "");
        // The signed-in user owns an album with one song, filed under Gospel.
        sql("INSERT INTO Collections (collectionName, artistId, noOfSongs) VALUES ('" + tag + "A', " + me + ", 1)");
        sql("INSERT INTO Music (ownerId, collectionId, title, source, image, duration) SELECT " + me + ", collectionId, 'in " + tag + "', 'a.mp3', 'a.jpg', 200 FROM Collections WHERE collectionName = '" + tag + "A'");
        sql("INSERT INTO Genres (genreName, collectionId) SELECT 'Gospel', collectionId FROM Collections WHERE collectionName = '" + tag + "A'");
        // The album's id is what the shared link must end with.
        String album = rows("SELECT collectionId FROM Collections WHERE collectionName = '" + tag + "A'").get(0).getAsJsonObject().get("collectionId").getAsString();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView home = main.findViewById(R.id.musicList);
        waitFor(() -> home.getAdapter().getItemCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> texts(home).contains(tag + "A|"));

        rowOf(home, tag + "A").findViewById(R.id.more_iv).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_share, 0);
        // The share goes through a chooser, and the actual share intent travels in its
        // EXTRA_INTENT.
        Intent shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("collection=" + album));

        RecyclerView songs = null; // the first genre row showing two songs
        // Walks the home rows until one whose music_rcv shows at least two songs.
        for (int i = 0; songs == null || songs.getChildCount() < 2; i++) songs = home.getChildAt(i).findViewById(R.id.music_rcv);
        String[] titles = new String[2];
        for (int i : new int[]{0, 1, 0}) { // the first song twice: it stays in the playlist once
            // Index 0 is read twice and gets the same title both times, so titles ends up holding
            // two distinct songs.
            titles[i] = ((TextView) songs.getChildAt(i).findViewById(R.id.text_mediaTitle)).getText().toString();
            songs.getChildAt(i).findViewById(R.id.more_iv).performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_add_to_playlist, 0);
            waitFor(() -> "Added to playlist".equals(ShadowToast.getTextOfLatestToast()));
            // Resetting the toasts makes the next wait see a new toast instead of this one.
            ShadowToast.reset();
        }
        // Three additions leave two playlist rows: the repeated song was not added a second time.
        assertEquals(2, rows("SELECT id FROM PlayLists WHERE userId = " + me).size());
        for (String title : titles)
            assertEquals(1, rows("SELECT id FROM PlayLists JOIN Music USING (musicId) WHERE userId = " + me + " AND title = '" + title.replace("'", "''") + "'").size());
        songs.getChildAt(1).findViewById(R.id.more_iv).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_share, 0);
        shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A song's share text starts with its title followed by " - ".
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(titles[1] + " - "));
    }
}
