/*
 * Drives the pre-order screen end to end against the test backend, using a per-run tag as the
 * pre-release's project name so this run's rows can't be confused with others. open() stores the
 * joined pre-release row in FileStorage, starts ViewPreorderActivity with no intent, and waits
 * until its count label is filled. The single test signs in, in turn, a fan who can afford the
 * price, a fan who can't, and the artist. Each step reuses the same pre-release row, so the steps
 * must run in this order.
 */
package com.brabenia.streampat;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.activity.ProfileActivity;
import com.brabenia.streampat.dialogs.PreorderDialog;
import com.brabenia.streampat.helpers.FileStorage;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J22: listeners pre-order a pre-release from their wallet; its artist sees the count and uploads it. */
@RunWith(RobolectricTestRunner.class)
public class ViewPreorderActivityTest {
    /**
     * Nanosecond time keeps the tag unique per test instance; it names the users and is the
     * pre-release's projectName.
     */
    private final String tag = "t" + System.nanoTime();

    /** Opens the pre-release as the home screen's PreReleaseAdapter does. */
    private ViewPreorderActivity open() {
        // The join adds the artist's user columns to the pre-release row; get(0) throws if the
        // test hasn't inserted the pre-release yet.
        String row = sql("SELECT Prereleases.*, Users.* FROM Prereleases LEFT OUTER JOIN Users ON Users.userId = Prereleases.userId WHERE projectName = '"
                + tag + "'").getAsJsonArray("object").get(0).toString();
        // The activity is built without an intent, so this stored row is how the pre-release
        // reaches it; it must be written first.
        FileStorage.saveObject(RuntimeEnvironment.getApplication(), "preRelease", row);
        Robolectric.setupContentProvider(PicassoProvider.class); // the platform installs it from Picasso's manifest
        ViewPreorderActivity activity = Robolectric.buildActivity(ViewPreorderActivity.class).setup().get();
        // Returns only once the count label is filled in, so callers can assert its exact text.
        waitFor(() -> ((TextView) activity.findViewById(R.id.preorders_tv)).getText().toString().startsWith("Preorders"));
        return activity;
    }

    /**
     * Taps pre-order, checks that the dialog is a PreorderDialog and confirms it; it doesn't wait
     * for the server, so callers wait on the outcome themselves.
     */
    private void preorder(ViewPreorderActivity activity) {
        activity.findViewById(R.id.preorder_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PreorderDialog);
        dialog.findViewById(R.id.register_btn).performClick();
    }

    @Test
    public void listenersPreorderFromTheirBalanceAndTheArtistSeesTheCount() {
        // The returned artist id becomes the pre-release's owner below.
        String artistId = signIn(tag + "a", "fullName = 'The Artist', hasUploaded = 1");
        // Priced 200, with a release date ten days ahead.
        sql("INSERT INTO Prereleases (userId, projectName, image, price, releaseDate) VALUES (" + artistId + ", '" + tag
                + "', 'p.jpg', 200, NOW() + INTERVAL 10 DAY)");
        // Signed in after the insert, so the fan is the current user when open() runs.
        String fanId = signIn(tag + "b", "balance = 250");
        ViewPreorderActivity activity = open();
        assertEquals("Preorders: 0", ((TextView) activity.findViewById(R.id.preorders_tv)).getText().toString());
        // A listener isn't offered the upload button.
        assertEquals(View.GONE, activity.findViewById(R.id.upload_btn).getVisibility());
        preorder(activity);
        waitFor(() -> ((TextView) activity.findViewById(R.id.preorders_tv)).getText().toString().equals("Preorders: 1"));
        // The price comes off the wallet: 250 − 200 leaves 50.
        assertEquals(50.0, rows("SELECT balance FROM Users WHERE userId = " + fanId).get(0).getAsJsonObject().get("balance").getAsDouble(), 0.001);

        // 100 is below the price of 200, so this pre-order has to be refused.
        String poorFanId = signIn(tag + "c", "balance = 100");
        preorder(open());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Insufficient balance", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No Preorders row and an unchanged balance of 100 show that nothing was saved or charged.
        assertEquals(0, rows("SELECT preorderId FROM Preorders WHERE userId = " + poorFanId).size());
        assertEquals(100.0, rows("SELECT balance FROM Users WHERE userId = " + poorFanId).get(0).getAsJsonObject().get("balance").getAsDouble(), 0.001);

        // Signs back in as the artist created at the start.
        signIn(tag + "a", null);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        RecyclerView prereleases = profile.findViewById(R.id.prerelease_rcv);
        // RecyclerView only creates children during a measure and layout pass, so each poll forces
        // one before counting rows.
        waitFor(() -> {
            prereleases.measure(0, 0);
            prereleases.layout(0, 0, 1000, 2000);
            return prereleases.getChildCount() == 1 && ((TextView) prereleases.getChildAt(0).findViewById(R.id.preorders_tv)).getText().toString().equals("Preorders: 1");
        });
        prereleases.getChildAt(0).findViewById(R.id.profile_iv).performClick();
        // A tap on the profile's row opens the same pre-release screen.
        assertEquals(ViewPreorderActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // Opened as its own artist, the screen hides pre-ordering.
        ViewPreorderActivity own = open();
        assertEquals(View.GONE, own.findViewById(R.id.preorder_btn).getVisibility());
        own.findViewById(R.id.upload_btn).performClick();
        Intent upload = shadowOf(own).getNextStartedActivity();
        assertEquals(UploadAlbumActivity.class.getName(), upload.getComponent().getClassName());
        // The upload screen gets the pre-release's project name, which here is the tag.
        assertEquals(tag, upload.getStringExtra("projectName"));
    }
}
