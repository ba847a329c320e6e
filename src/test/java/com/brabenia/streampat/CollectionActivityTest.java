/*
 * Drives the album screen as a listener and as its artist. albumFromProfile seeds an artist and a
 * two-song album priced 50, opens the artist's profile and taps the album row to capture the
 * intent that would open it. The tests build CollectionActivity from that intent under different
 * signed-in users and pay through buy. The first test covers a refused purchase, a paid one,
 * sharing and the owner's QR codes entry. The second checks the server against the database
 * balance rather than the session's, and refuses a second purchase of the same album.
 */
package com.brabenia.streampat;

import static com.brabenia.streampat.TestBackend.alert;
import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.userId;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.activity.ProfileActivity;
import com.brabenia.streampat.activity.ProfileActivityTest;
import com.brabenia.streampat.helpers.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** J17: the collection screen (tracks, buying the album from the wallet, share, QR codes for its artist). */
@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {
    private final String tag = "t" + System.nanoTime();
    /**
     * Set by albumFromProfile, so it must run before these are read.
     */
    private String artist, collection;

    /** An artist's album of two songs for 50, and the intent a tap on it in the artist's profile starts. */
    private Intent albumFromProfile() {
        sql("INSERT INTO Users (username, fullName, hasUploaded) VALUES ('" + tag + "a', 'Artist A', 1)");
        artist = userId(tag + "a");
        sql("INSERT INTO Collections (collectionName, artistId, price, forStream, noOfSongs) VALUES ('Album " + tag + "', " + artist + ", 50, 0, 2)");
        // The artist is new, so the first row is the only album.
        collection = rows("SELECT collectionId FROM Collections WHERE artistId = " + artist).get(0).getAsJsonObject().get("collectionId").getAsString();
        sql("INSERT INTO Music (ownerId, collectionId, title, source, duration) VALUES (" + artist + ", " + collection + ", 'A', 'a.mp3', 90), ("
                + artist + ", " + collection + ", 'B', 'b.mp3', 90)");
        ProfileActivity profile = ProfileActivityTest.open(artist, "1", "1");
        RecyclerView albums = profile.findViewById(R.id.collections_rcv);
        // The adapter is set asynchronously, and a view holder exists only after a layout pass, so
        // the test waits and then measures and lays out by hand.
        waitFor(() -> albums.getAdapter() != null);
        albums.measure(0, 0);
        albums.layout(0, 0, 480, 800);
        albums.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.inflate_allsong_row).performClick();
        // Robolectric records the started intent instead of opening the screen, so it can be
        // reused to build several CollectionActivity instances.
        return shadowOf(profile).getNextStartedActivity();
    }

    /**
     * Clicks buy, then confirms in the newest dialog, which has to be the payment dialog; it is
     * returned so callers can read its text or see whether it closed.
     */
    private Dialog buy(CollectionActivity screen) {
        screen.findViewById(R.id.buy_collection_btn).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.register_btn).performClick();
        return pay;
    }

    @Test
    public void aListenerBuysTheAlbumFromTheWalletAndItsArtistGetsTheQrCodes() {
        signIn(tag + "p", "balance = 20");
        Intent album = albumFromProfile();
        CollectionActivity screen = Robolectric.buildActivity(CollectionActivity.class, album).setup().get();
        ListView songs = screen.findViewById(R.id.musicList);
        waitFor(() -> songs.getAdapter().getCount() == 2);
        // Back must first close the expanded player instead of finishing the screen.
        ProfileActivityTest.openPlayer(screen.findViewById(R.id.sliding_layout)); // back closes the player and stays on the screen
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        Dialog pay = buy(screen); // 20 does not cover 50
        // The dialog states the full 50 charge before the balance of 20 is checked.
        assertEquals("Your account shall be charged sh 50.0", ((TextView) pay.findViewById(R.id.account_charge_tv)).getText().toString());
        waitFor(() -> alert().startsWith("Insufficient balance"));

        String buyer = signIn(tag + "b", "balance = 80");
        CollectionActivity bought = Robolectric.buildActivity(CollectionActivity.class, album).setup().get();
        Dialog paid = buy(bought);
        waitFor(() -> !paid.isShowing());
        // A completed purchase leads to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(bought).getNextStartedActivity().getComponent().getClassName());
        // The ORDER BY expression is false for the buyer, so the buyer's row comes first: 80 - 50
        // = 30.00, then the artist at 50.00.
        assertEquals("[{\"balance\":\"30.00\"},{\"balance\":\"50.00\"}]",
                rows("SELECT balance FROM Users WHERE userId IN (" + buyer + ", " + artist + ") ORDER BY userId = " + artist).toString());
        assertEquals("[{\"payerId\":\"" + buyer + "\",\"amount\":\"50.00\",\"paymentType\":\"4\"}]",
                rows("SELECT payerId, amount, paymentType FROM Payments WHERE collectionId = " + collection).toString());
        assertEquals(1, rows("SELECT * FROM PlayLists WHERE userId = " + buyer + " AND collectionId = " + collection).size());
        // The signed-in user's boughtSongs gains one entry per song of the album, two here.
        waitFor(() -> User.getCurrentUser().getString("boughtSongs").split(",").length == 2);

        bought.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does, and the
        // shared text carries the collection id.
        Intent share = shadowOf(bought).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://music-share.example/collection.php?collection=" + collection, share.getStringExtra(Intent.EXTRA_TEXT));

        signIn(tag + "a", null);
        CollectionActivity own = Robolectric.buildActivity(CollectionActivity.class, album).setup().get();
        // The owner cannot buy their own album.
        assertEquals(View.GONE, own.findViewById(R.id.buy_collection_btn).getVisibility());
        Menu menu = new RoboMenu(own);
        // The menu is built through onCreateOptionsMenu so that the QR codes item exists to
        // select.
        own.onCreateOptionsMenu(menu);
        own.onOptionsItemSelected(menu.findItem(R.id.action_qr_codes));
        Intent codes = shadowOf(own).getNextStartedActivity();
        assertEquals(AlbumCodesActivity.class.getName(), codes.getComponent().getClassName());
        assertEquals(collection, codes.getStringExtra("collectionId"));
        assertEquals("Album " + tag, codes.getStringExtra("collectionName"));
    }

    @Test
    public void theServerChargesOnlyWhatTheBalanceHoldsAndEachAlbumOnce() {
        String buyer = signIn(tag + "b", "balance = 100");
        Intent album = albumFromProfile();
        // The session still holds 100, so the screen lets the purchase go ahead and only the
        // server can refuse it.
        sql("UPDATE Users SET balance = 30 WHERE userId = " + buyer); // spent elsewhere since signing in
        buy(Robolectric.buildActivity(CollectionActivity.class, album).setup().get());
        waitFor(() -> alert().contains("Insufficient balance"));
        assertTrue(rows("SELECT * FROM Payments WHERE collectionId = " + collection).isEmpty());

        sql("UPDATE Users SET balance = 100 WHERE userId = " + buyer);
        // Signing in again loads the restored balance of 100 into the session.
        signIn(tag + "b", null);
        Dialog first = buy(Robolectric.buildActivity(CollectionActivity.class, album).setup().get());
        // The first purchase succeeds and leaves 100 - 50 = 50.00.
        waitFor(() -> !first.isShowing() && "50.00".equals(User.getCurrentUser().getString("balance")));
        buy(Robolectric.buildActivity(CollectionActivity.class, album).setup().get());
        waitFor(() -> alert().contains("already in your playlist"));
        // The refused second purchase leaves the balance, the payment and the playlist entry each
        // unchanged.
        assertEquals("50.00", rows("SELECT balance FROM Users WHERE userId = " + buyer).get(0).getAsJsonObject().get("balance").getAsString());
        assertEquals(1, rows("SELECT * FROM Payments WHERE collectionId = " + collection).size());
        assertEquals(1, rows("SELECT * FROM PlayLists WHERE collectionId = " + collection).size());
    }
}
