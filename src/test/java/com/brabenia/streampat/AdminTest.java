/*
 * Drives the admin screens under Robolectric against the test backend. Rows are seeded with SQL,
 * activities are built directly, and waitFor polls until asynchronous loads arrive. The first test
 * walks through the music review, the report list and one week's payout, checking the database
 * after each step. The second test only checks that the report list shows a relative time under a
 * Japanese locale.
 */
package com.brabenia.streampat;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** J28: the admin reviews songs (seen, flagged), reads reports and pays a week's distribution out to artists. */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    /**
     * Built from the nanosecond clock, so each test instance gets names, titles and messages that
     * earlier rows do not share.
     */
    private final String tag = "t" + System.nanoTime();

    /**
     * Inserts a user with the given firebaseToken and returns the new userId, found again by the
     * tagged username.
     */
    private String userId(String name, String token) {
        sql("INSERT INTO Users (username, fullName, firebaseToken) VALUES ('" + name + "', 'Name " + name + "', '" + token + "')");
        return rows("SELECT userId FROM Users WHERE username = '" + name + "'").get(0).getAsJsonObject().get("userId").getAsString();
    }

    /**
     * Adds a 100-second track with status 0 for the owner and returns its musicId, found again by
     * the tagged title.
     */
    private String song(String owner, String title) {
        sql("INSERT INTO Music (ownerId, title, source, duration, status) VALUES (" + owner + ", '" + title + "', 's.mp3', 100, 0)");
        return rows("SELECT musicId FROM Music WHERE title = '" + title + "'").get(0).getAsJsonObject().get("musicId").getAsString();
    }

    @Test
    public void adminReviewsSongsReadsReportsAndPaysArtists() {
        // Only artist1 has a push token, and the flag step later looks for that token in
        // PushSends.
        String artist1 = userId(tag + "b", "tok" + tag), artist2 = userId(tag + "c", "");
        String song1 = song(artist1, tag + "s1"), song2 = song(artist2, tag + "s2");
        sql("INSERT INTO Reports (musicId, reporter, message) VALUES (" + song2 + ", " + artist1 + ", 'copied " + tag + "')");
        Robolectric.setupContentProvider(PicassoProvider.class); // the platform installs it from Picasso's manifest
        // admin is the signed-in user's id, used below as the listener in every seeded stream.
        String admin = TestBackend.signIn(tag + "a", "userType = 1");
        // Both values come from the clocks, so this run's week and year pair is unlikely to match
        // rows already in the database.
        int week = (int) (System.nanoTime() % 1_000_000_000), year = (int) (System.currentTimeMillis() / 1000);
        // This week song1 (artist1) has 300 seconds and song2 (artist2) has 100. Of the 400
        // seconds, artist1 holds 75% and artist2 25%, so from artistDistributions of 100 the
        // payouts are 75.00 and 25.00.
        sql("INSERT INTO Streams (musicId, userId, secondsOfStreaming, weekOfYear, theYear) VALUES (" + song1 + ", " + admin + ", 300, " + week + ", " + year
                + "), (" + song2 + ", " + admin + ", 100, " + week + ", " + year + ")");
        // These 400 seconds fall in the year before and must be left out; counting them would
        // change the split to 300 against 500.
        sql("INSERT INTO Streams (musicId, userId, secondsOfStreaming, weekOfYear, theYear) VALUES (" + song2 + ", " + admin + ", 400, " + week + ", " + (year - 1) + ")");
        sql("INSERT INTO Distributions (weekOfYear, theYear, totalMoneyPaid, artistDistributions) VALUES (" + week + ", " + year + ", 200, 100)");

        AdminActivity home = Robolectric.buildActivity(AdminActivity.class).setup().get();
        RecyclerView menu = home.findViewById(R.id.admin_menu_rcv), distributions = home.findViewById(R.id.distributions_rcv);
        // Waits for both menu rows, a visible new-song count on the first row, and at least one
        // distribution row.
        waitFor(() -> menu.getChildCount() == 2 && ((TextView) menu.getChildAt(0).findViewById(R.id.count_tv)).getVisibility() == View.VISIBLE
                && distributions.getChildCount() > 0);
        // At least 2 because both seeded songs are new; other rows in the database may raise the
        // count.
        assertTrue(Integer.parseInt(((TextView) menu.getChildAt(0).findViewById(R.id.count_tv)).getText().toString()) >= 2);

        // music review: opening the list marks the new songs seen; the admin flags one, first without a reason
        menu.getChildAt(0).performClick();
        // The click only starts an intent, so the activity is then built here.
        assertEquals(AdminMusicActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        AdminMusicActivity music = Robolectric.buildActivity(AdminMusicActivity.class).setup().get();
        ListView list = music.findViewById(R.id.musicList);
        // Both seeded songs must reach status 1 once the review list has loaded.
        waitFor(() -> "1".equals(rows("SELECT status FROM Music WHERE musicId = " + song1).get(0).getAsJsonObject().get("status").getAsString()));
        assertEquals("1", rows("SELECT status FROM Music WHERE musicId = " + song2).get(0).getAsJsonObject().get("status").getAsString());
        int position = 0;
        while (!((MediaTrack) list.getAdapter().getItem(position)).getMediaId().equals(song1)) position++;
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.more_iv).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fires the flag item through the popup's own click listener, as a tap on that item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_flag));
        AlertDialog flag = ShadowAlertDialog.getLatestAlertDialog();
        flag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-looper work so the toast is posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter the details about the infringement", ShadowToast.getTextOfLatestToast());
        row.findViewById(R.id.more_iv).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_flag));
        flag = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(flag).getView()).setText("someone else's song");
        flag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Flagging notifies the song's owner once and sends one push to the token stored for
        // artist1.
        waitFor(() -> rows("SELECT * FROM Notifications WHERE receiverId = " + artist1).size() == 1
                && rows("SELECT * FROM PushSends WHERE registrationIds LIKE '%tok" + tag + "%'").size() == 1);
        // The query matches only if the song has both status 2 and the typed reason.
        assertEquals("someone else's song", rows("SELECT flagReason FROM Music WHERE status = 2 AND musicId = " + song1).get(0).getAsJsonObject().get("flagReason").getAsString());

        // reports, newest first
        menu.getChildAt(1).performClick();
        assertEquals(AdminReportsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        AdminReportsActivity reports = Robolectric.buildActivity(AdminReportsActivity.class).setup().get();
        RecyclerView reportList = reports.findViewById(R.id.notifications_rcv);
        waitFor(() -> reportList.getChildCount() > 0);
        assertEquals("copied " + tag, ((TextView) reportList.getChildAt(0).findViewById(R.id.message_tv)).getText().toString());
        assertEquals(tag + "s2", ((TextView) reportList.getChildAt(0).findViewById(R.id.text_mediaTitle)).getText().toString());

        // the week's distribution (newest first): its artists' shares, then paid
        View weekRow = distributions.getChildAt(0);
        // The label shows the seeded week and year, so this row is the distribution inserted
        // above.
        assertEquals("Week " + week + " " + year, ((TextView) weekRow.findViewById(R.id.week_tv)).getText().toString());
        weekRow.findViewById(R.id.pay_artists_btn).performClick();
        // Waits for the payout dialog itself, not an earlier one, by requiring its plans_rcv list.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.plans_rcv) != null);
        RecyclerView payouts = ShadowDialog.getLatestDialog().findViewById(R.id.plans_rcv);
        // Two share rows, one for each artist with streams in that week and year.
        waitFor(() -> payouts.getChildCount() == 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows("SELECT * FROM Distributions WHERE artistsPaid = 1 AND theYear = " + year).size() == 1);
        assertEquals("75.00", rows("SELECT balance FROM Users WHERE userId = " + artist1).get(0).getAsJsonObject().get("balance").getAsString());
        assertEquals("25.00", rows("SELECT balance FROM Users WHERE userId = " + artist2).get(0).getAsJsonObject().get("balance").getAsString());
        waitFor(() -> distributions.getChildAt(0).findViewById(R.id.artists_paid_tv).getVisibility() == View.VISIBLE);

        // the paid week's label shows its shares without paying again; a share opens its artist
        sql("UPDATE Users SET bio = 'Sings " + tag + "' WHERE userId = " + artist1);
        distributions.getChildAt(0).findViewById(R.id.artists_paid_tv).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.plans_rcv) != null);
        RecyclerView shares = ShadowDialog.getLatestDialog().findViewById(R.id.plans_rcv);
        waitFor(() -> shares.getChildCount() == 2);
        // A paid week hides both the dialog's pay button and the row's pay button.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_button).getVisibility());
        assertEquals(View.GONE, distributions.getChildAt(0).findViewById(R.id.pay_artists_btn).getVisibility());
        // Picks artist1's share by full name, since the two rows may come in either order.
        View share1 = shares.getChildAt(((TextView) shares.getChildAt(0).findViewById(R.id.full_name_tv)).getText().toString().equals("Name " + tag + "b") ? 0 : 1);
        // 300 of the week's 400 seconds, shown with one decimal.
        assertEquals("75.0%", ((TextView) share1.findViewById(R.id.percentage_tv)).getText().toString());
        share1.findViewById(R.id.chat_item_layout).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(artist1, profile.getStringExtra("userId"));
        assertEquals("Sings " + tag, profile.getStringExtra("bio"));
    }

    @Test
    @Config(qualifiers = "ja") // a phone set to Japanese: its relative times have no comma
    public void reportsShowUnderALanguageWithoutCommas() {
        String artist = userId(tag + "b", ""), song = song(artist, tag + "s");
        sql("INSERT INTO Reports (musicId, reporter, message) VALUES (" + song + ", " + artist + ", 'copied " + tag + "')");
        TestBackend.signIn(tag + "a", "userType = 1");
        AdminReportsActivity reports = Robolectric.buildActivity(AdminReportsActivity.class).setup().get();
        RecyclerView reportList = reports.findViewById(R.id.notifications_rcv);
        waitFor(() -> reportList.getChildCount() > 0);
        assertEquals("copied " + tag, ((TextView) reportList.getChildAt(0).findViewById(R.id.message_tv)).getText().toString());
        assertTrue(((TextView) reportList.getChildAt(0).findViewById(R.id.time_tv)).getText().length() > 0);
    }
}
