/*
 * Drives the overflow menu on rows of MixSongsActivity's song list against a live back end reached
 * through the TestBackend helpers, then checks the database rows each action leaves behind. A
 * unique tag from System.nanoTime prefixes every user and title, so queries by name match only
 * this run's rows. The @Before method creates an artist with a known push token and two songs, A
 * and B. tapMenu finds a row by title, fires a menu item and fills the dialog it opens. ownerTold
 * waits for the push to the artist, then returns the artist's single notification. The tests cover
 * reporting, the like state on a recycled row view, and flagging.
 */
package com.brabenia.streampat.adapters;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brabenia.streampat.MixSongsActivity;
import com.brabenia.streampat.R;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The overflow menu of MusicFeedAdapter's rows, in the screen that lists them (MixSongsActivity). */
@RunWith(RobolectricTestRunner.class)
public class MusicFeedAdapterTest {
    /**
     * All names in a test derive from this value, so rows left by other runs or other tests never
     * match the test's queries.
     */
    private final String tag = "t" + System.nanoTime();
    private String artist, songA, songB;

    @Before
    public void anArtistWithTwoSongs() {
        // The token "tok" plus the tag is what ownerTold later looks for in
        // PushSends.registrationIds, so a push to this artist can be told apart from any other.
        artist = signIn(tag + "a", "firebaseToken = 'tok" + tag + "'");
        // One insert adds both songs, each with duration 200 and previewDuration 30. Only their
        // titles differ, by the final A or B.
        sql("INSERT INTO Music (ownerId, title, duration, previewDuration) VALUES (" + artist + ", '" + tag + "A', 200, 30), (" + artist + ", '" + tag + "B', 200, 30)");
        // The insert does not hand back the generated ids, so each id is read back by its unique
        // title. It is kept as a string to compare with the JSON fields read later.
        songA = rows("SELECT musicId FROM Music WHERE title = '" + tag + "A'").get(0).getAsJsonObject().get("musicId").getAsString();
        songB = rows("SELECT musicId FROM Music WHERE title = '" + tag + "B'").get(0).getAsJsonObject().get("musicId").getAsString();
    }

    /** Opens the row's menu in the mix screen, taps the item as the menu's listener gets it, and types the details into the dialog it opens. */
    private static AlertDialog tapMenu(MixSongsActivity screen, String title, int item, String details) {
        // The list fills asynchronously after the screen is set up, so the wait below must come
        // before the rows are counted.
        ListView list = screen.findViewById(R.id.musicList);
        waitFor(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MediaTrack) list.getAdapter().getItem(i)).getMediaTitle().equals(title)) {
                // A fresh row view, built with no convertView, carries the click listener getView
                // sets for this position. Clicking its more_iv opens that song's menu.
                View row = list.getAdapter().getView(i, null, list);
                row.findViewById(R.id.more_iv).performClick();
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                assertTrue(shadowOf(popup).isShowing());
                // The item is handed straight to the popup's listener, the way a tap on it would
                // arrive. The item is expected to open an AlertDialog whose custom view is an
                // EditText.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                ((EditText) shadowOf(dialog).getView()).setText(details);
                return dialog;
            }
        }
        // Reached only when no listed item has this title, so a song missing from the screen fails
        // with its name.
        throw new AssertionError(title + " not listed");
    }

    private JsonObject ownerTold() {
        // Waits until a push addressed to the artist's token is recorded. It then requires exactly
        // one notification for the artist: the artist is new in each test, so two rows would mean
        // one action notified twice.
        waitFor(() -> rows("SELECT * FROM PushSends WHERE registrationIds LIKE '%tok" + tag + "%'").size() > 0);
        assertEquals(1, rows("SELECT * FROM Notifications WHERE receiverId = " + artist).size());
        return rows("SELECT * FROM Notifications WHERE receiverId = " + artist).get(0).getAsJsonObject();
    }

    @Test
    public void aListenerReportsASongWithDetailsAndItsOwnerIsTold() {
        // The listener's id is what Reports.reporter is checked against below.
        String me = signIn(tag + "m", "");
        MixSongsActivity screen = Robolectric.buildActivity(MixSongsActivity.class).setup().get();
        // Confirming with empty details must only produce the toast. The single report counted
        // later shows that this attempt stored nothing.
        tapMenu(screen, tag + "A", R.id.action_report_post, "").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Please enter the details about the infringement".equals(ShadowToast.getTextOfLatestToast()));

        // The menu is opened again for the second attempt, this time with details typed in.
        tapMenu(screen, tag + "A", R.id.action_report_post, "copied from my album").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JsonObject told = ownerTold();
        assertEquals("report sent", ShadowToast.getTextOfLatestToast());
        assertEquals(songA, told.get("musicId").getAsString());
        assertTrue(told.get("message").getAsString().startsWith("Your song, " + tag + "A has been reported"));
        JsonObject report = rows("SELECT * FROM Reports WHERE reporter = " + me).get(0).getAsJsonObject();
        // Exactly one report: the empty first attempt added no row.
        assertEquals(1, rows("SELECT * FROM Reports WHERE reporter = " + me).size());
        assertEquals(songA, report.get("musicId").getAsString());
        assertEquals("Copyrighted content: copied from my album", report.get("message").getAsString());
    }

    @Test
    public void aRowReusedForASongNotLikedShowsNoLike() {
        String me = signIn(tag + "m", "");
        // likedUsers holds ids each preceded by a comma, so ",42" would mean user 42 alone liked
        // song A, giving a count of 1.
        sql("UPDATE Music SET likes = 1, likedUsers = '," + me + "' WHERE musicId = " + songA);
        MixSongsActivity screen = Robolectric.buildActivity(MixSongsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.musicList);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // The order of the list is not fixed by the test, so both positions are found by title.
        int a = 0, b = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String title = ((MediaTrack) list.getAdapter().getItem(i)).getMediaTitle();
            if (title.equals(tag + "A")) a = i;
            if (title.equals(tag + "B")) b = i;
        }
        // Song A is liked by the signed-in user, so its like icon carries a color filter.
        View row = list.getAdapter().getView(a, null, list);
        assertNotNull(((ImageView) row.findViewById(R.id.like_iv)).getColorFilter());
        // Binding song B into the same view, as a recycled convertView, must clear what A's
        // binding set. Otherwise B would show A's like.
        list.getAdapter().getView(b, row, list);
        assertNull(((ImageView) row.findViewById(R.id.like_iv)).getColorFilter());
        // The likes count must also lose the colorPrimary text color it had for the liked song.
        assertNotEquals(screen.getResources().getColor(R.color.colorPrimary), ((TextView) row.findViewById(R.id.likes_tv)).getCurrentTextColor());
    }

    @Test
    public void anAdminFlagsASongWhichDemonetisesItAndTellsItsOwner() {
        // The flag action is taken by a user created with userType = 1.
        signIn(tag + "admin", "userType = 1");
        MixSongsActivity screen = Robolectric.buildActivity(MixSongsActivity.class).setup().get();
        tapMenu(screen, tag + "B", R.id.action_flag, "hate speech").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        JsonObject told = ownerTold();
        assertEquals(songB, told.get("musicId").getAsString());
        assertEquals("Your song, " + tag + "B has been flagged. Reason: hate speech", told.get("message").getAsString());
        JsonObject flagged = rows("SELECT status, flagReason FROM Music WHERE musicId = " + songB).get(0).getAsJsonObject();
        // Song B's status becomes "2" and its flagReason holds the typed reason, while song A
        // keeps status "0". Only the flagged row changes.
        assertEquals("2", flagged.get("status").getAsString());
        assertEquals("hate speech", flagged.get("flagReason").getAsString());
        assertEquals("0", rows("SELECT status FROM Music WHERE musicId = " + songA).get(0).getAsJsonObject().get("status").getAsString());
    }
}
