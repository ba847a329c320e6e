package com.brabenia.streampat;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static com.brabenia.streampat.TestMedia.knowDuration;
import static com.brabenia.streampat.TestMedia.served;
import static com.brabenia.streampat.TestMedia.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.dialogs.PayForUploadDialog;
import com.brabenia.streampat.helpers.FileStorage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.skyhope.materialtagview.TagView;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** J23: an artist uploads an album from the file picker; files are converted with ffmpeg, stored by the server, and the album saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadAlbumActivityTest {
    /**
     * A nanoTime tag that keeps album names, usernames, tokens and file names unique to this run.
     */
    private final String tag = "t" + System.nanoTime();

    @Before
    public void device() throws Exception {
        // Runs before each test: FileProvider keeps its roots in a static cache that would
        // otherwise carry over from a previous test's device.
        TestMedia.device();
    }

    private static RecyclerView.ViewHolder song(UploadAlbumActivity activity, int position) {
        RecyclerView songs = activity.findViewById(R.id.create_album_rcv);
        // A layout of 1000 by 20000 px makes the rows' holders exist;
        // findViewHolderForAdapterPosition gives null for a position that was not laid out.
        songs.measure(0, 0);
        songs.layout(0, 0, 1000, 20000);
        return songs.findViewHolderForAdapterPosition(position);
    }

    private static void attach(UploadAlbumActivity activity, int position, int button, int fileView, File file) {
        // The attach button opens the file picker for a result, which pick answers with the file.
        song(activity, position).itemView.findViewById(button).performClick();
        TestMedia.pick(activity, file);
        // Each poll lays the list out again, so the row's file label is read from its current
        // holder; a non-empty label means the activity has taken the picked file.
        waitFor(() -> ((TextView) song(activity, position).itemView.findViewById(fileView)).getText().length() > 0);
    }

    private static String alert() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Resetting clears the latest alert, so the next call waits for a new one instead of
        // reading this message again.
        ShadowAlertDialog.reset();
        return message;
    }

    @Test
    public void anAlbumForSaleIsConvertedUploadedAndSaved() throws Exception {
        // The fan's firebaseToken is what the push check below looks for.
        String fanId = signIn(tag + "fan", "firebaseToken = '" + tag + "token'");
        // Signed in second, so the artist, not the fan, is the stored current user.
        String artistId = signIn(tag, "fullName = 'Album Artist'");
        // The subscription makes the fan a receiver of the new-album push and notification.
        sql("INSERT INTO Subscribers (subscribee, subscriber) VALUES (" + artistId + ", " + fanId + ")");
        File first = tone(tag + "a.wav"), instrumental = tone(tag + "i.wav"), acapella = tone(tag + "v.mp3");
        File second = tone(tag + "b.mp3", "-metadata", "title=Second" + tag);
        // Besides the four picks, the path the converted copy of the second file is expected at
        // gets the 3 s length too, e.g. "<tag>b.mp3" becomes MediaUploads/out-<tag>b.mp3.mp3.
        for (File f : new File[]{first, instrumental, acapella, second,
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MediaUploads/out-" + second.getName() + ".mp3")})
            knowDuration(f);

        SelectUpload select = Robolectric.buildActivity(SelectUpload.class).setup().get();
        select.findViewById(R.id.upload_album_btn).performClick();
        // The intent SelectUpload started is passed on, so the activity gets the same extras.
        UploadAlbumActivity activity = Robolectric.buildActivity(UploadAlbumActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
        ((EditText) activity.findViewById(R.id.album_name_et)).setText(tag);
        ((RadioGroup) activity.findViewById(R.id.price_rg)).check(R.id.for_sale_rb);
        ((EditText) activity.findViewById(R.id.price_et)).setText("200");
        ((EditText) ((TagView) activity.findViewById(R.id.tag_view)).getChildAt(1)).setText("Afro,");

        // The cover is chosen in two steps: a picture result, then a crop activity whose real
        // result is handed back.
        activity.findViewById(R.id.cover_art_iv).performClick();
        Intent photo = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(photo, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TestMedia.picture(tag + ".jpg"))));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // Two taps make two empty song rows, positions 0 and 1.
        activity.findViewById(R.id.add_song_btn).performClick();
        activity.findViewById(R.id.add_song_btn).performClick();
        attach(activity, 0, R.id.attach_file_btn, R.id.audio_file_tv, first);
        ((EditText) song(activity, 0).itemView.findViewById(R.id.song_name_et)).setText("First" + tag);
        // Only song 0 gets an instrumental and an acapella; song 1 has just its audio.
        attach(activity, 0, R.id.attach_instrumental_btn, R.id.instrumental_tv, instrumental);
        attach(activity, 0, R.id.attach_acapella_btn, R.id.acapella_tv, acapella);
        attach(activity, 1, R.id.attach_file_btn, R.id.audio_file_tv, second);
        assertEquals("Second" + tag, ((EditText) song(activity, 1).itemView.findViewById(R.id.song_name_et)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_finish);
        // 200 is refused with a minimum of 300, so 350 is entered next.
        assertEquals("The price should not be lower than sh 300", alert());
        ((EditText) activity.findViewById(R.id.price_et)).setText("350");
        shadowOf(activity).clickMenuItem(R.id.action_finish);
        // Once the price passes, finishing opens the payment dialog instead of uploading.
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay instanceof PayForUploadDialog);
        CheckBox agree = pay.findViewById(R.id.copyright_cb);
        ((Spanned) agree.getText()).getSpans(0, agree.length(), ClickableSpan.class)[0].onClick(agree);
        // The checkbox text's link opens TermsActivity.
        assertEquals(TermsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        pay.findViewById(R.id.register_btn).performClick();
        // Registering with the box unticked is refused.
        assertEquals("Read and accept the copyright policy", alert());
        agree.setChecked(true);
        pay.findViewById(R.id.register_btn).performClick();

        // The activity finishes once the upload and save are done; waitFor gives it up to 20 s.
        waitFor(activity::isFinishing);
        Intent previews = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongPreviewsActivity.class.getName(), previews.getComponent().getClassName());
        // The previews screen opens for the artist who uploaded.
        assertEquals(artistId, previews.getStringExtra("userId"));
        JsonObject album = rows("SELECT * FROM Collections WHERE collectionName = '" + tag + "'").get(0).getAsJsonObject();
        assertEquals(350.0, album.get("price").getAsDouble(), 0.001);
        // Sold at 350, so not for streaming.
        assertEquals(0, album.get("forStream").getAsInt());
        // Ordered by musicId so index 0 is the first song added.
        JsonArray songs = rows("SELECT * FROM Music WHERE collectionId = " + album.get("collectionId").getAsString() + " ORDER BY musicId");
        assertEquals(2, songs.size());
        // All stored files are fetched from this base.
        String base = "https://audio-host.example/app_reloaded/";
        for (int i = 0; i < 2; i++) {
            JsonObject row = songs.get(i).getAsJsonObject();
            assertEquals((i == 0 ? "First" : "Second") + tag, row.get("title").getAsString());
            // Both durations are 3, the 3000 ms that knowDuration reports, in seconds.
            assertEquals(3, row.get("duration").getAsInt());
            assertEquals(3, row.get("instrumentalDuration").getAsInt());
            // Each song's full track, preview and instrumental are served under the same source
            // name, in different folders.
            for (String folder : new String[]{"full_tracks/", "previews/", "instrumentals/"})
                assertTrue(served(base + "tracks/" + folder + row.get("source").getAsString()).length > 1000);
            // More than 100 bytes shows a real picture was stored for the song.
            assertTrue(served(base + "track_images/" + row.get("image").getAsString()).length > 100);
        }
        // Sending happens after the activity finishes, so this polls until one push with the fan's
        // token exists.
        waitFor(() -> rows("SELECT id FROM PushSends WHERE registrationIds LIKE '%" + tag + "token%' AND payload LIKE '%New album by Album Artist%'").size() == 1);
        waitFor(() -> rows("SELECT id FROM Notifications WHERE receiverId = " + fanId + " AND message LIKE 'New album by Album Artist: %'").size() == 1);
        // Only the first song had an acapella, so only its file is checked here.
        assertTrue(served(base + "tracks/acapellas/" + songs.get(0).getAsJsonObject().get("source").getAsString()).length > 1000);
        // "Afro," is saved lower-case as 'afro', one row for each song, so 2.
        assertEquals(2, rows("SELECT genreId FROM Genres WHERE genreName = 'afro' AND musicId IN (SELECT musicId FROM Music WHERE collectionId = "
                + album.get("collectionId").getAsString() + ")").size());
    }

    @Test
    public void aPreReleaseUploadIsCheckedThenSavedForStreamingAndMarkedUploaded() throws Exception {
        // The artist is signed in last and so is the current user; an empty sets string adds no
        // columns.
        String fanId = signIn(tag + "fan", "firebaseToken = '" + tag + "token'"), artistId = signIn(tag, "");
        // A pre-release of price 100 due in three days.
        sql("INSERT INTO Prereleases (userId, projectName, image, price, releaseDate) VALUES (" + artistId + ", '" + tag + "', '" + tag + ".jpg', 100, NOW() + INTERVAL 3 DAY)");
        sql("INSERT INTO Preorders (userId, prereleaseId) SELECT " + fanId + ", preorderId FROM Prereleases WHERE projectName = '" + tag + "'");
        // Saved under "preRelease" for ViewPreorderActivity to load during setup.
        FileStorage.saveObject(RuntimeEnvironment.getApplication(), "preRelease", rows("SELECT * FROM Prereleases WHERE projectName = '" + tag + "'").get(0).toString());
        ViewPreorderActivity preRelease = Robolectric.buildActivity(ViewPreorderActivity.class).setup().get();
        preRelease.findViewById(R.id.upload_btn).performClick();
        UploadAlbumActivity activity = Robolectric.buildActivity(UploadAlbumActivity.class, shadowOf(preRelease).getNextStartedActivity()).setup().get();
        // The album name comes prefilled with the pre-release's project name.
        assertEquals(tag, ((EditText) activity.findViewById(R.id.album_name_et)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_finish);
        // The form checks run in a fixed order: genre first, then songs, then titles.
        assertEquals("You have to add at least one genre", alert());
        ((EditText) ((TagView) activity.findViewById(R.id.tag_view)).getChildAt(1)).setText("Gospel,");
        shadowOf(activity).clickMenuItem(R.id.action_finish);
        assertEquals("You have to add at least one song to upload", alert());
        activity.findViewById(R.id.add_song_btn).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_finish);
        assertEquals("One of your songs has no title", alert());

        // The TBPM tag 120.5 becomes the song's bpm.
        File song = tone(tag + "s.mp3", "-metadata", "TBPM=120.5"), instrumental = tone(tag + "i.mp3");
        knowDuration(song);
        knowDuration(instrumental);
        attach(activity, 0, R.id.attach_file_btn, R.id.audio_file_tv, song);
        attach(activity, 0, R.id.attach_instrumental_btn, R.id.instrumental_tv, instrumental);
        ((EditText) song(activity, 0).itemView.findViewById(R.id.song_name_et)).setText("Only" + tag);
        shadowOf(activity).clickMenuItem(R.id.action_finish);
        // No price check happens here; the payment dialog opens directly.
        PayForUploadDialog pay = (PayForUploadDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) pay.findViewById(R.id.copyright_cb)).setChecked(true);
        pay.findViewById(R.id.register_btn).performClick();
        waitFor(activity::isFinishing);

        // The pre-release is marked uploaded once the album is saved.
        assertEquals(1, rows("SELECT uploaded FROM Prereleases WHERE projectName = '" + tag + "'").get(0).getAsJsonObject().get("uploaded").getAsInt());
        JsonObject album = rows("SELECT * FROM Collections WHERE collectionName = '" + tag + "'").get(0).getAsJsonObject();
        assertEquals(1, album.get("forStream").getAsInt());
        // Saved for streaming at price 0, although the pre-release cost 100.
        assertEquals(0.0, album.get("price").getAsDouble(), 0.001);
        JsonObject row = rows("SELECT * FROM Music WHERE collectionId = " + album.get("collectionId").getAsString()).get(0).getAsJsonObject();
        // The song's image is the pre-release's image, since no cover was picked.
        assertEquals(tag + ".jpg", row.get("image").getAsString());
        assertEquals(3, row.get("instrumentalDuration").getAsInt());
        // Rounded to the nearest whole number, with the half going up.
        assertEquals(121, row.get("bpm").getAsInt()); // the file's tag, 120.5
        // Polls until the fan's token has received an "Album uploaded by" push.
        waitFor(() -> rows("SELECT id FROM PushSends WHERE registrationIds LIKE '%" + tag + "token%' AND payload LIKE '%Album uploaded by%'").size() == 1);
        waitFor(() -> rows("SELECT id FROM Notifications WHERE receiverId = " + fanId + " AND message LIKE 'Album uploaded by %'").size() == 1);
    }
}
