/*
 * Tests album vouchers scanned on the QR screen under Robolectric. Before each test, the camera
 * permission is granted and SQL inserts an artist, a 100-priced album with one song, and two
 * voucher codes for it: P, which is paid, and F, which is free. scan builds a new scanner and
 * hands a code straight to its scanner view; voucher does the same and waits for a new
 * GetFreeAlbumDialog. The tests check the dialog's title and price, what the verify button leaves
 * behind (balances, playlist row, payment row, scanned flag), that a used voucher reads
 * Downloaded, and that scanning still works after the screen is stopped and restarted.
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
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.dialogs.GetFreeAlbumDialog;
import com.squareup.picasso.PicassoProvider;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J19: scanning an album voucher: the album for a fifth of its price (nothing when the voucher is free), each voucher once. */
@RunWith(RobolectricTestRunner.class)
public class QRScannerActivityTest {
    /**
     * Unique to each test instance, so its user names, album name and voucher codes differ from
     * every other test's.
     */
    private final String tag = "t" + System.nanoTime();
    /**
     * Ids read back in albumWithVouchers, kept as strings for building later SQL.
     */
    private String artist, collection;

    @Before
    public void albumWithVouchers() {
        Robolectric.setupContentProvider(PicassoProvider.class); // the platform installs it from Picasso's manifest
        // Granted before any scanner is built, so the screen finds the camera permission already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        sql("INSERT INTO Users (username, fullName) VALUES ('" + tag + "a', 'Artist A')"); // no profile picture
        artist = userId(tag + "a");
        sql("INSERT INTO Collections (collectionName, artistId, price, forStream) VALUES ('Album" + tag + "', " + artist + ", 100, 0)");
        // The artist is new, so its only collection is the album just inserted, and get(0) returns
        // it.
        collection = rows("SELECT collectionId FROM Collections WHERE artistId = " + artist).get(0).getAsJsonObject().get("collectionId").getAsString();
        sql("INSERT INTO Music (ownerId, collectionId, title, source) VALUES (" + artist + ", " + collection + ", 'S', 's.mp3')");
        // Voucher P is item 1 and paid; F is item 2 and free.
        sql("INSERT INTO AlbumQRCodes (collectionId, generatedCode, itemNumber, isFree) VALUES (" + collection + ", 'P" + tag + "', 1, 0), ("
                + collection + ", 'F" + tag + "', 2, 1)");
    }

    /** Opens the scanner (as Main's menu does) and holds the code to its camera. */
    private static QRScannerActivity scan(String code) {
        QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class).setup().get();
        ((ZXingScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).scan(code);
        return scanner;
    }

    private static Dialog voucher(String code) {
        // The dialog shown before the scan is remembered, so a dialog left from an earlier scan is
        // not taken for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        scan(code);
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof GetFreeAlbumDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aScannedVoucherGivesTheAlbumForAFifthOfItsPriceOnce() {
        // A balance of 30 covers a fifth of 100, which is 20.
        String fan = signIn(tag + "f", "balance = 30");
        // An unknown code gives an "Album not found" toast instead of a dialog.
        scan("X" + tag);
        waitFor(() -> "Album not found".equals(ShadowToast.getTextOfLatestToast()));
        QRScannerActivity scanner = scan("P" + tag);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof GetFreeAlbumDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Album" + tag, ((TextView) dialog.findViewById(R.id.title_tv)).getText().toString());
        // 100 / 5 = 20, shown as a double.
        assertEquals("KES 20.0", ((TextView) dialog.findViewById(R.id.price_tv)).getText().toString());
        dialog.findViewById(R.id.verify_btn).performClick();
        // Done once the dialog has closed and the code is marked scanned.
        waitFor(() -> !dialog.isShowing() && !rows("SELECT * FROM AlbumQRCodes WHERE generatedCode = 'P" + tag + "' AND codeScanned = 1").isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
        // ORDER BY userId = artist sorts false (0) before true (1), so the fan comes first: 30 -
        // 20 = 10 for the fan, and the artist receives the 20.
        assertEquals("[{\"balance\":\"10.00\"},{\"balance\":\"20.00\"}]",
                rows("SELECT balance FROM Users WHERE userId IN (" + fan + ", " + artist + ") ORDER BY userId = " + artist).toString());
        assertEquals(1, rows("SELECT * FROM PlayLists WHERE userId = " + fan + " AND collectionId = " + collection).size());
        assertEquals(1, rows("SELECT * FROM Payments WHERE payerId = " + fan + " AND amount = 20").size());

        // The same paid code scanned again gives a dialog whose verify button is disabled.
        Dialog again = voucher("P" + tag);
        assertEquals("Downloaded", ((TextView) again.findViewById(R.id.verify_btn)).getText().toString());
        assertFalse(again.findViewById(R.id.verify_btn).isEnabled());
    }

    @Test
    public void theScannerStillScansWhenTheUserComesBackToIt() {
        signIn(tag + "b", "");
        ActivityController<QRScannerActivity> scanner = Robolectric.buildActivity(QRScannerActivity.class).setup();
        // The screen goes through pause, stop, restart, start and resume before the scan, so the
        // scanner view must still work after the screen comes back.
        scanner.pause().stop().restart().start().resume(); // the user leaves the app while scanning and returns
        ((ZXingScannerView) ((ViewGroup) scanner.get().findViewById(android.R.id.content)).getChildAt(0)).scan("F" + tag);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof GetFreeAlbumDialog);
    }

    @Test
    public void aFreeVoucherCostsNothingAndAPaidOneNeedsTheBalance() {
        // 10 is below the 20 that the paid voucher costs.
        String poor = signIn(tag + "p", "balance = 10");
        Dialog paid = voucher("P" + tag);
        paid.findViewById(R.id.verify_btn).performClick();
        waitFor(() -> alert().startsWith("Insufficient balance"));
        // A refused voucher leaves every code of this album unscanned.
        assertTrue(rows("SELECT * FROM AlbumQRCodes WHERE collectionId = " + collection + " AND codeScanned = 1").isEmpty());

        Dialog free = voucher("F" + tag);
        assertEquals("KES 0.0", ((TextView) free.findViewById(R.id.price_tv)).getText().toString());
        free.findViewById(R.id.verify_btn).performClick();
        waitFor(() -> !rows("SELECT * FROM PlayLists WHERE userId = " + poor + " AND collectionId = " + collection).isEmpty());
        // A free voucher moves no money: the user keeps 10 and the artist stays at 0.
        assertEquals("10.00", rows("SELECT balance FROM Users WHERE userId = " + poor).get(0).getAsJsonObject().get("balance").getAsString());
        assertEquals("0.00", rows("SELECT balance FROM Users WHERE userId = " + artist).get(0).getAsJsonObject().get("balance").getAsString());
    }
}
