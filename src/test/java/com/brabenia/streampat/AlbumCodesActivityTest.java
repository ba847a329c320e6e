/*
 * Exercises the album voucher screen under Robolectric with native graphics, so real bitmaps and
 * PDFs are written and the QR images can be decoded back. Each test signs in an uploader, seeds an
 * album, builds the screen with the album's id and name, and waits on the backend. The first test
 * covers the 50-code limit, an empty server result, saving as PNG and as PDF, and the single-code
 * view. The second covers the empty-selection guard, item numbering and a storage permission
 * request.
 */
package com.brabenia.streampat;

import static com.brabenia.streampat.TestBackend.alert;
import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** J18: an album's QR vouchers: generated through create_album_qr.php, saved as PNG or PDF, shown one by one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumCodesActivityTest {
    private final String tag = "t" + System.nanoTime();

    /**
     * Reads the bitmap's ARGB pixels into an int array and has ZXing's QR reader decode them. It
     * throws when no code is found, which fails the test.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /**
     * The name extra matches the tagged album, and the save folder checked below is named after
     * it.
     */
    private AlbumCodesActivity open(String collection) {
        return Robolectric.buildActivity(AlbumCodesActivity.class, new Intent(RuntimeEnvironment.getApplication(), AlbumCodesActivity.class)
                .putExtra("collectionId", collection).putExtra("collectionName", "Album" + tag)).setup().get();
    }

    /**
     * A fresh artist per run owns just this album, so get(0) returns its id.
     */
    private String album() {
        String artist = signIn(tag, "hasUploaded = 1");
        sql("INSERT INTO Collections (collectionName, artistId, price, forStream) VALUES ('Album" + tag + "', " + artist + ", 50, 0)");
        return rows("SELECT collectionId FROM Collections WHERE artistId = " + artist).get(0).getAsJsonObject().get("collectionId").getAsString();
    }

    /**
     * With a null dialog it opens the generate dialog from the menu item. Passing the returned
     * dialog back reuses it, which lets the test check that it stays open after an error.
     */
    private static Dialog generate(AlbumCodesActivity screen, Dialog dialog, String count) {
        if (dialog == null) {
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_generate_qr));
            dialog = ShadowDialog.getLatestDialog();
        }
        ((TextView) dialog.findViewById(R.id.no_of_codes_et)).setText(count);
        dialog.findViewById(R.id.generate_qr_code_btn).performClick();
        return dialog;
    }

    private static void printAs(AlbumCodesActivity screen, int format) {
        screen.findViewById(R.id.print_all_tv).performClick();
        ListView formats = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the entry at that position: 0 gives PNG files and 1 gives PDF files, going by
        // what the first test expects.
        formats.performItemClick(formats.getChildAt(format), format, format);
    }

    @Test
    public void theArtistGeneratesVouchersAndSavesThemAsPngAndPdf() throws Exception {
        String collection = album();
        AlbumCodesActivity screen = open(collection);
        waitFor(() -> screen.findViewById(R.id.no_items_to_display_albums_tv).getVisibility() == android.view.View.VISIBLE);
        Dialog dialog = generate(screen, null, "51"); // at most 50 at a time
        waitFor(() -> alert().endsWith("You can only generate 50 codes at a time."));
        assertTrue(rows("SELECT * FROM AlbumQRCodes WHERE collectionId = " + collection).isEmpty());
        generate(screen, dialog, "0"); // the server makes none: the dialog stays, ready for another try
        waitFor(() -> alert().equals("Error: no codes generated"));
        assertTrue(dialog.isShowing() && dialog.findViewById(R.id.generate_qr_code_btn).getVisibility() == android.view.View.VISIBLE);
        generate(screen, dialog, "3");
        RecyclerView list = screen.findViewById(R.id.codes_rcv);
        // The adapter may be null until the first load, so it is checked before its count is read.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // Ordered by itemNumber, so codes.get(i) matches the files named i+1 below.
        JsonArray codes = rows("SELECT generatedCode FROM AlbumQRCodes WHERE collectionId = " + collection + " ORDER BY itemNumber");
        assertEquals(3, codes.size());

        screen.findViewById(R.id.select_all_tv).performClick();
        // Both storage permissions are granted up front, so saving runs without a prompt; the
        // second test covers the prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Files go under Downloads, then the app name, then QR_Codes_ followed by the album name,
        // each named by its item number.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), screen.getString(R.string.app_name) + "/QR_Codes_Album" + tag);
        printAs(screen, 0);
        waitFor(() -> "saved QR codes. check your 'Download' folder".equals(ShadowToast.getTextOfLatestToast()));
        // Each PNG must decode to the code stored for the same item number.
        for (int item = 1; item <= 3; item++)
            assertEquals(codes.get(item - 1).getAsJsonObject().get("generatedCode").getAsString(), decode(BitmapFactory.decodeFile(new File(folder, item + ".png").getPath())));
        // Clears the toast so the PDF wait cannot pass on the PNG run's identical toast.
        ShadowToast.reset();
        printAs(screen, 1);
        waitFor(() -> "saved QR codes. check your 'Download' folder".equals(ShadowToast.getTextOfLatestToast()));
        for (int item = 1; item <= 3; item++)
            assertEquals("%PDF", new String(Files.readAllBytes(new File(folder, item + ".pdf").toPath()), "ISO-8859-1").substring(0, 4));

        // Gives the RecyclerView an explicit size so it lays out and binds the first row's view
        // holder.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1000);
        String shown = ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title_tv)).getText().toString();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.qr_tv).performClick();
        // The screen's next started intent, with its extras, builds the single-code view.
        ViewQRCodeActivity one = Robolectric.buildActivity(ViewQRCodeActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals(shown, ((TextView) one.findViewById(R.id.code_tv)).getText().toString());
        // The shown text and the decoded image must both equal the title in the list.
        assertEquals(shown, decode(((BitmapDrawable) ((ImageView) one.findViewById(R.id.img_result_qr)).getDrawable()).getBitmap()));
    }

    @Test
    public void printingNeedsASelectionAndNewVouchersContinueTheItemNumbers() {
        String collection = album();
        // Two existing codes numbered 1 and 2, so new ones must continue from 3.
        sql("INSERT INTO AlbumQRCodes (collectionId, generatedCode, itemNumber) VALUES (" + collection + ", 'A" + tag + "', 1), (" + collection + ", 'B" + tag + "', 2)");
        AlbumCodesActivity screen = open(collection);
        RecyclerView list = screen.findViewById(R.id.codes_rcv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        screen.findViewById(R.id.print_all_tv).performClick();
        // Nothing is selected yet, so printing must refuse.
        waitFor(() -> alert().startsWith("Select qr codes to be downloaded first"));
        generate(screen, null, "2");
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // Rows come back as strings, giving exactly 1 to 4 with no gaps or repeats.
        assertEquals("[{\"itemNumber\":\"1\"},{\"itemNumber\":\"2\"},{\"itemNumber\":\"3\"},{\"itemNumber\":\"4\"}]",
                rows("SELECT itemNumber FROM AlbumQRCodes WHERE collectionId = " + collection + " ORDER BY itemNumber").toString());

        screen.findViewById(R.id.select_all_tv).performClick(); // storage was refused once before: the app asks for it again
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        printAs(screen, 0);
        // Dexter starts its own activity for the request, which is built here from the screen's
        // next started intent.
        Activity ask = Robolectric.buildActivity(DexterActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertNotNull(request);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Answers both requested storage permissions as granted, one result for each.
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> "saved QR codes. check your 'Download' folder".equals(ShadowToast.getTextOfLatestToast()));
        // After saving, the print button must accept clicks again.
        assertTrue(screen.findViewById(R.id.print_all_tv).isClickable());
    }
}
