/*
 * Tests the videos tab and the video screen against the test backend, inserting two videos under
 * this run's tag before each test. openFromTab hosts VideosFragment in a bare activity, finds the
 * row with the wanted title, and captures the intent that the row's tap fires. It then builds the
 * video screen from that intent and keeps it in shown, so that the @After hook can release its
 * player. The subscriber test checks playback, the related list and the views column. The other
 * test checks that without a plan, or without any user, no player is created and no view is
 * counted.
 */
package com.brabenia.streampat;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.dialogs.SignUpDialog;
import com.brabenia.streampat.dialogs.UpgradeDialog;
import com.brabenia.streampat.fragments.VideosFragment;
import com.brabenia.streampat.helpers.FileStorage;
import com.brabenia.streampat.helpers.TinyDB;
import com.fenledor.library.AndExoPlayerView;
import com.google.android.exoplayer2.ExoPlayer;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The videos tab (VideosFragment, VideoAdapter) and the video screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class ViewVideoActivityTest {
    /**
     * Unique per instance, so queries match only this run's videos and plans.
     */
    private final String tag = "t" + System.nanoTime();
    /**
     * The screen that openFromTab built last; it stays null when a test builds its screen
     * directly.
     */
    private ViewVideoActivity shown;

    @Before
    public void twoVideos() {
        Robolectric.setupContentProvider(PicassoProvider.class); // the platform installs it from Picasso's manifest
        // Video A has a thumbnail and B an empty one.
        sql("INSERT INTO Videos (title, description, source, thumbnail) VALUES ('" + tag + "A', 'first', 'a.mp4', 'a.jpg'), ('" + tag + "B', 'second', 'b.mp4', '')");
    }

    /**
     * Reads views as a string, so tests compare with "0" and "1"; it throws if no video has the
     * title.
     */
    private static String views(String title) {
        return rows("SELECT views FROM Videos WHERE title = '" + title + "'").get(0).getAsJsonObject().get("views").getAsString();
    }

    /** The screen as a tap on the video in the tab opens it. */
    private ViewVideoActivity openFromTab(String title) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        VideosFragment tab = new VideosFragment();
        // commitNow adds the fragment synchronously, so its view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        RecyclerView list = tab.getView().findViewById(R.id.people_rcv);
        // The check is "at least two" because other rows in Videos may be listed as well.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
        list.measure(0, 0);
        // A very tall layout binds every row at once, so the loop below can reach any title.
        list.layout(0, 0, 1000, 100000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (((TextView) item.findViewById(R.id.full_name_tv)).getText().toString().equals(title)) {
                assertEquals(View.VISIBLE, item.findViewById(R.id.occupation_tv).getVisibility()); // its description shows
                item.findViewById(R.id.card_view_outer).performClick();
                Intent opened = shadowOf(host).getNextStartedActivity();
                assertEquals(ViewVideoActivity.class.getName(), opened.getComponent().getClassName());
                // Building from the captured intent gives the screen exactly what the tap sent;
                // the result is kept for stopThePlayer.
                return shown = Robolectric.buildActivity(ViewVideoActivity.class, opened).setup().get();
            }
        }
        throw new AssertionError(title + " not in the tab");
    }

    @After
    public void stopThePlayer() { // its threads would keep the test JVM alive
        // Both checks are needed: shown is null when no screen came from the tab, and the player
        // is null when playback never started.
        if (shown != null && player(shown) != null) player(shown).release();
    }

    private static ExoPlayer player(ViewVideoActivity screen) {
        // Reads the view's player field by name through reflection; the name must match the
        // library's field.
        return ReflectionHelpers.getField((AndExoPlayerView) screen.findViewById(R.id.andExoPlayerView), "player");
    }

    @Test
    public void aSubscriberPlaysTheTappedVideoWhichCountsAViewAndSeesTheOthers() {
        // Only an active subscription lets the video play in this test.
        signIn(tag, "hasActiveSubscription = 1");
        ViewVideoActivity screen = openFromTab(tag + "A");
        assertEquals(tag + "A", ((TextView) screen.findViewById(R.id.full_name_tv)).getText().toString());
        TextView description = screen.findViewById(R.id.occupation_tv);
        assertTrue(description.getVisibility() == View.VISIBLE && "first".contentEquals(description.getText()));
        // The player is loaded with video A's source file on the streaming server, and starts by
        // itself.
        assertEquals("https://streaming.example/app_reloaded/videos/a.mp4", player(screen).getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player(screen).getPlayWhenReady());

        RecyclerView related = screen.findViewById(R.id.people_rcv);
        // The view is counted by a request that finishes later, so the test polls the column
        // instead of asserting at once.
        waitFor(() -> related.getAdapter() != null && !"0".equals(views(tag + "A")));
        assertTrue(related.getAdapter().getItemCount() >= 2);
        assertEquals("1", views(tag + "A")); // one view per opening
        assertEquals("0", views(tag + "B"));
    }

    @Test
    @Config(qualifiers = "ja") // a phone set to Japanese: its dates have no comma
    public void withoutAnActiveSubscriptionNoVideoPlays() {
        signIn(tag, ""); // a listener without a plan gets the plans
        sql("INSERT INTO Plans (planName, price) VALUES ('" + tag + "week', 100)");
        // The screen is built without an intent, so video B reaches it through this stored row.
        FileStorage.saveObject(RuntimeEnvironment.getApplication(), "viewedVideo",
                rows("SELECT * FROM Videos WHERE title = '" + tag + "B'").get(0).toString());
        ViewVideoActivity screen = Robolectric.buildActivity(ViewVideoActivity.class).setup().get();
        // Without a plan, the screen offers the upgrade dialog and never creates a player.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        assertNull(player(screen));

        new TinyDB(RuntimeEnvironment.getApplication()).remove("currentUser"); // a guest is sent to sign in
        screen = Robolectric.buildActivity(ViewVideoActivity.class).setup().get();
        assertEquals(SignUpDialog.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(player(screen));
        // Under the configured Japanese locale, the date label starts with a four-digit year and a
        // slash.
        assertTrue(((TextView) screen.findViewById(R.id.time_tv)).getText().toString().matches("\\d{4}/.+"));
        assertEquals("0", views(tag + "B")); // only a video that plays counts a view
    }
}
