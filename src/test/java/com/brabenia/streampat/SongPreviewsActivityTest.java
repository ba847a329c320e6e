/*
 * Tests that SongPreviewsActivity turns a song's preview into a promo clip in the public downloads
 * folder. Two songs of one artist are stored: one with an uploaded file and one whose file name
 * was never stored. The generate helper finds a song's row by title, taps its generate button and
 * then the dialog's download text. Asking for the missing song must raise an "Error" alert. The
 * stored song must raise a success toast and leave a sizeable clip named after its musicId.
 */
package com.brabenia.streampat;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.dialogs.GeneratePreviewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** J24: an artist turns a song's preview into a promo clip (its picture looped over the preview, ffmpeg) in the downloads folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SongPreviewsActivityTest {
    /**
     * A nanoTime tag, so file names and the username are unique to this run.
     */
    private final String tag = "t" + System.nanoTime();

    private static GeneratePreviewDialog generate(SongPreviewsActivity activity, String title) {
        RecyclerView songs = activity.findViewById(R.id.songs_rcv);
        // The adapter is set once the songs have arrived from the back end, so the rows are there
        // to search.
        waitFor(() -> songs.getAdapter() != null);
        songs.measure(0, 0);
        // Without a measure and layout the RecyclerView has no child views to search; 1000 by 5000
        // px is enough to lay out both rows.
        songs.layout(0, 0, 1000, 5000);
        // Every row whose title matches is clicked; with no match nothing is clicked and the
        // dialog below would be an older one.
        for (int i = 0; i < songs.getChildCount(); i++)
            if (((TextView) songs.getChildAt(i).findViewById(R.id.music_tv)).getText().toString().equals(title))
                songs.getChildAt(i).findViewById(R.id.generate_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The download text starts the work; the cast fails if the latest dialog is not a
        // GeneratePreviewDialog.
        dialog.findViewById(R.id.download_tv).performClick();
        return (GeneratePreviewDialog) dialog;
    }

    @Test
    public void aPromoClipIsMadeFromTheSongsPreview() throws Exception {
        // Granted first so the activity may write into the public downloads folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The returned userId is the songs' ownerId and the screen's userId extra.
        String artistId = signIn(tag, "fullName = 'Promo Artist'");
        TestMedia.store("upload_track.php", TestMedia.tone(tag + ".mp3"), tag + ".mp3");
        // "Kept" points at the file just stored, and "Lost" at a name that was never stored, which
        // gives the error path.
        sql("INSERT INTO Music (ownerId, title, source) VALUES (" + artistId + ", 'Kept', '" + tag + ".mp3'), (" + artistId + ", 'Lost', '" + tag + "-none.mp3')");
        SongPreviewsActivity activity = Robolectric.buildActivity(SongPreviewsActivity.class,
                new Intent().putExtra("fromUpload", true).putExtra("userId", artistId)).setup().get();

        // The missing file must end in an alert titled "Error" rather than a clip.
        generate(activity, "Lost");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        GeneratePreviewDialog dialog = generate(activity, "Kept");
        // The dialog shows the fullName set at sign-in.
        assertEquals("Promo Artist", ((TextView) dialog.findViewById(R.id.full_name_tv)).getText().toString());
        waitFor(() -> "Promo video created successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The musicId is part of the clip's file name.
        String musicId = rows("SELECT musicId FROM Music WHERE source = '" + tag + ".mp3'").get(0).getAsJsonObject().get("musicId").getAsString();
        // For example, musicId 42 gives Downloads/PromoClips/out-prev_42.mp3.mp4.
        File clip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "PromoClips/out-prev_" + musicId + ".mp3.mp4");
        // File.length() is 0 for a missing file, so this checks both that the clip exists and that
        // it holds real video.
        assertTrue(clip.length() > 1000);
    }
}
