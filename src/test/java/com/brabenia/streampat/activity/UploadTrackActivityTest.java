/*
 * Walks one single upload from end to end. SelectUpload's single button starts UploadTrackActivity
 * and the form is filled; an upload with no file is refused. A wav tone is then picked and the
 * pay-for-upload dialog confirmed, and the test checks the saved rows and the files the backend
 * serves. TestMedia prepares the device, creates and picks the audio file and reads served files
 * back.
 */
package com.brabenia.streampat.activity;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.brabenia.streampat.R;
import com.brabenia.streampat.SelectUpload;
import com.brabenia.streampat.SongPreviewsActivity;
import com.brabenia.streampat.TestMedia;
import com.brabenia.streampat.dialogs.PayForUploadDialog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** J23: an artist uploads a single; a wav is converted to mp3 with ffmpeg, stored by the server and saved as the artist's song. */
@RunWith(RobolectricTestRunner.class)
public class UploadTrackActivityTest {
    /**
     * Prefix that keeps this run's username and song title distinct.
     */
    private final String tag = "t" + System.nanoTime();

    @Test
    public void aSingleIsConvertedUploadedAndSavedThenItsPreviewsOpen() throws Exception {
        TestMedia.device();
        String artistId = signIn(tag, "");
        File wav = TestMedia.tone(tag + ".wav");
        TestMedia.knowDuration(wav);
        SelectUpload select = Robolectric.buildActivity(SelectUpload.class).setup().get();
        select.findViewById(R.id.upload_single_btn).performClick();
        // Built from the intent SelectUpload started, the same way the app opens the form.
        UploadTrackActivity activity = Robolectric.buildActivity(UploadTrackActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
        ((EditText) activity.findViewById(R.id.song_name_et)).setText("Single " + tag);
        ((Spinner) activity.findViewById(R.id.genre_spinner)).setSelection(1);
        // With name and genre set but no audio attached, the upload stops with an alert asking for
        // the file.
        activity.findViewById(R.id.upload_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Please choose the audio file.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        activity.findViewById(R.id.attach_file_btn).performClick();
        TestMedia.pick(activity, wav);
        activity.findViewById(R.id.upload_btn).performClick();
        PayForUploadDialog pay = (PayForUploadDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) pay.findViewById(R.id.copyright_cb)).setChecked(true);
        pay.findViewById(R.id.register_btn).performClick();

        // The activity finishes only after the conversion, upload and save complete, and it then
        // starts the artist's previews.
        waitFor(activity::isFinishing);
        Intent previews = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongPreviewsActivity.class.getName(), previews.getComponent().getClassName());
        assertEquals(artistId, previews.getStringExtra("userId"));
        // The only Music row of the new artist is the uploaded single.
        JsonObject song = rows("SELECT * FROM Music WHERE ownerId = " + artistId).get(0).getAsJsonObject();
        assertEquals("Single " + tag, song.get("title").getAsString());
        // Spinner position 1 is saved as "gospel", both on the song and below as a Genres row for
        // its musicId.
        assertEquals("gospel", song.get("genre").getAsString());
        // The duration stored for the song is the 3 that the tone file yields.
        assertEquals(3, song.get("duration").getAsInt());
        assertEquals(1, rows("SELECT genreId FROM Genres WHERE genreName = 'gospel' AND musicId = " + song.get("musicId").getAsString()).size());
        // After the upload the artist is flagged as having uploaded.
        assertEquals(1, rows("SELECT hasUploaded FROM Users WHERE userId = " + artistId).get(0).getAsJsonObject().get("hasUploaded").getAsInt());
        // The full track is read back from the audio host by the song's source name.
        byte[] stored = TestMedia.served("https://audio-host.example/app_reloaded/tracks/full_tracks/" + song.get("source").getAsString());
        assertTrue(stored.length > 1000 && (stored[0] == 'I' || (stored[0] & 0xff) == 0xff)); // an mp3: ID3 tag or frame sync
        // A preview is stored under the same name in the previews folder.
        assertTrue(TestMedia.served("https://audio-host.example/app_reloaded/tracks/previews/" + song.get("source").getAsString()).length > 1000);
    }
}
