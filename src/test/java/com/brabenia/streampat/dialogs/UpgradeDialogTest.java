/*
 * Buys full access from the wallet in the UpgradeDialog that MainActivity.requestPlanSelection
 * shows. The tests insert plans with known prices and check the user's balance, subscription flag
 * and Payments rows afterwards. open shows the dialog from a host activity and sets done[0] from
 * the completion callback, while pick lays out the plan list and taps the row with a given name.
 * One test uses a plan the balance cannot cover and then one it can. The other has the server
 * balance lowered behind the app's back, so a plan the app thinks is covered is refused. Both
 * reset MainActivity.currentSong, which is static.
 */
package com.brabenia.streampat.dialogs;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.R;
import com.brabenia.streampat.TermsActivity;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.github.ybq.android.spinkit.SpinKitView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J21: full access is bought from the wallet in the plan dialog that requestPlanSelection shows. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {
    private final String tag = "t" + System.nanoTime();

    private void pick(Dialog dialog, String planName) {
        RecyclerView plans = dialog.findViewById(R.id.plans_rcv);
        // Measuring and laying out the RecyclerView makes it create row views. Before this it has
        // no children to search.
        plans.measure(0, 0);
        plans.layout(0, 0, 1000, 5000);
        // Only rows laid out within 5000 pixels of height are searched, which covers the few plans
        // each test inserts.
        for (int i = 0; i < plans.getChildCount(); i++) {
            View row = plans.getChildAt(i);
            if (((TextView) row.findViewById(R.id.plan_name_tv)).getText().toString().equals(planName)) row.performClick();
        }
    }

    /** Opens the plans as a player's full-access button does, for the playing song. */
    private Dialog open(MediaTrack song, boolean[] done) {
        // The dialog acts on MainActivity.currentSong, so it is set before the plans are
        // requested.
        MainActivity.currentSong = song;
        Activity activity = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // TermsActivity only hosts the dialog, and a new SpinKitView is passed in. The callback
        // runs once a plan has been paid for.
        MainActivity.requestPlanSelection(new SpinKitView(activity, null), activity, () -> done[0] = true);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static String column(String sql) {
        // Every query passed here names its one wanted column v.
        return rows(sql).get(0).getAsJsonObject().get("v").getAsString();
    }

    @Test
    public void aPlanTheBalanceCoversIsPaidAndActivatesFullAccess() {
        String userId = signIn(tag, "balance = 150");
        // Two plans, priced 100 and 400, against a balance of 150.
        sql("INSERT INTO Plans (planName, price) VALUES ('" + tag + "week', 100), ('" + tag + "month', 400)");
        MediaTrack song = new MediaTrack();
        song.setFullTrackUrl("https://audio-host.example/app_reloaded/tracks/full_tracks/" + tag + ".mp3");
        boolean[] done = new boolean[1];
        Dialog dialog = open(song, done);
        assertTrue(((TextView) dialog.findViewById(R.id.balance_tv)).getText().toString().startsWith("Bal: KES 150"));

        // The 400 plan exceeds 150, so paying must show "Insufficient balance" and record no
        // payment.
        pick(dialog, tag + "month");
        dialog.findViewById(R.id.pay_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Insufficient balance", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(0, rows("SELECT id FROM Payments WHERE payerId = " + userId).size());

        // The 100 plan fits within the balance, so this payment goes through.
        pick(dialog, tag + "week");
        dialog.findViewById(R.id.pay_btn).performClick();
        waitFor(() -> done[0]);
        assertFalse(dialog.isShowing());
        assertEquals("1", column("SELECT hasActiveSubscription AS v FROM Users WHERE userId = " + userId));
        // 150 minus the 100 plan leaves 50.
        assertEquals(50.0, Double.parseDouble(column("SELECT balance AS v FROM Users WHERE userId = " + userId)), 0.001);
        // Exactly one payment with paymentType 2 and amount 100 is recorded for this user.
        assertEquals(1, rows("SELECT id FROM Payments WHERE paymentType = 2 AND amount = 100 AND payerId = " + userId).size());
        // A completed purchase switches the playing song's media URL to its full track URL.
        assertEquals(song.getFullTrackUrl(), song.getMediaUrl());
        // The static currentSong would otherwise carry this song into other tests.
        MainActivity.currentSong = null;
    }

    @Test
    public void aBalanceSpentSinceSignInBuysNoPlan() {
        String userId = signIn(tag, "balance = 500");
        sql("UPDATE Users SET balance = 50 WHERE userId = " + userId); // spent on another device; the app still shows 500
        sql("INSERT INTO Plans (planName, price) VALUES ('" + tag + "week', 100)");
        boolean[] done = new boolean[1];
        Dialog dialog = open(new MediaTrack(), done);
        // The app's own check passes, because it still shows 500 against a price of 100. The
        // refusal must come from the server.
        pick(dialog, tag + "week");
        dialog.findViewById(R.id.pay_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Payment not completed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(dialog.isShowing());
        assertFalse(done[0]);
        // Nothing changes after a refused payment: no subscription, balance still 50, and no
        // payment row.
        assertEquals("0", column("SELECT hasActiveSubscription AS v FROM Users WHERE userId = " + userId));
        assertEquals(50.0, Double.parseDouble(column("SELECT balance AS v FROM Users WHERE userId = " + userId)), 0.001);
        assertEquals(0, rows("SELECT id FROM Payments WHERE payerId = " + userId).size());
        MainActivity.currentSong = null;
    }
}
