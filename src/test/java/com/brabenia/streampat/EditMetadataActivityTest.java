/*
 * Edits one of the user's own songs, reaching the editor the way a user does: from the edit item
 * of the song's row menu in the genre screen. The test first posts without a genre and checks that
 * nothing is saved. It then picks a cover through the content picker and cropper, still without a
 * genre, so nothing is uploaded. Finally it sets a genre and posts, then checks the saved title,
 * lyrics, genre and cover name. It also checks that bpm and the other song stay as they were.
 * Native graphics let the picked PNG be decoded.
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
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.activity.MusicGenreActivity;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.google.gson.JsonObject;
import com.skyhope.materialtagview.TagView;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Editing an own song, opened from its row's menu in the genre screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked cover is decoded for real
public class EditMetadataActivityTest {
    private final String tag = "t" + System.nanoTime();

    /**
     * Throws if no song has exactly this title.
     */
    private static JsonObject song(String title) {
        return rows("SELECT * FROM Music WHERE title = '" + title + "'").get(0).getAsJsonObject();
    }

    @Test
    public void theOwnerChangesTitleLyricsAndCoverOfOwnSong() throws Exception {
        String me = signIn(tag, "");
        sql("INSERT INTO Music (ownerId, title, lyrics, image, duration, previewDuration) VALUES (" + me + ", '" + tag + "A', 'old words', 'old.jpg', 200, 30), ("
                + me + ", '" + tag + "B', 'other words', 'b.jpg', 200, 30)");
        // Both songs go into a genre named by the tag, so the genre screen lists just these two.
        sql("INSERT INTO Genres (genreName, musicId) SELECT '" + tag + "', musicId FROM Music WHERE ownerId = " + me);
        // Set apart from the editor's fields, to show that saving keeps it.
        sql("UPDATE Music SET bpm = 96 WHERE title = '" + tag + "A'");
        MusicGenreActivity genre = Robolectric.buildActivity(MusicGenreActivity.class, new Intent().putExtra("GENRE_TITLE", tag)).setup().get();
        ListView list = genre.findViewById(R.id.musicList);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The list order is not fixed, so the index of song A is looked up.
        int a = ((MediaTrack) list.getAdapter().getItem(0)).getMediaTitle().equals(tag + "A") ? 0 : 1;
        // getView builds the row outside the list so its menu icon can be clicked.
        list.getAdapter().getView(a, null, list).findViewById(R.id.more_iv).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not shown for real, so its item listener is invoked directly.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_edit));
        EditMetadataActivity editor = Robolectric.buildActivity(EditMetadataActivity.class, shadowOf(genre).getNextStartedActivity()).setup().get();
        EditText title = editor.findViewById(R.id.song_name_et), lyrics = editor.findViewById(R.id.lyrics_et);
        assertEquals(tag + "A", title.getText().toString());
        assertEquals("old words", lyrics.getText().toString());

        title.setText(tag + "New");
        editor.findViewById(R.id.post_btn).performClick(); // no genre picked yet
        // The alert is posted to the main looper and appears only after idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please fill out all the required fields", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("old words", song(tag + "A").get("lyrics").getAsString());

        // Without these permissions the cover tap would not reach the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.findViewById(R.id.cover_art_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = new File(editor.getCacheDir(), "cover.png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        // A 400x300 PNG written to the cache directory is returned as the picker's file Uri, after
        // which the editor starts the cropper.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(editor).getNextStartedActivity();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The cropper is run on its own intent and its result code and data are handed back to the
        // editor.
        shadowOf(editor).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        editor.findViewById(R.id.post_btn).performClick(); // still no genre: the error, and the cover stays unsent
        // The progress view stays hidden, so the upload never began.
        assertEquals(View.GONE, editor.findViewById(R.id.spin_kit).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please fill out all the required fields", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) ((TagView) editor.findViewById(R.id.tag_view)).getChildAt(1)).setText("gospel,");
        lyrics.setText("new words");
        editor.findViewById(R.id.post_btn).performClick();
        // peekNextStartedActivity leaves the intent in place, so the poll can look again on every
        // round.
        waitFor(() -> { // the cover upload ends on the home screen
            Intent next = shadowOf(editor).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
        waitFor(() -> rows("SELECT * FROM Music WHERE title = '" + tag + "New'").size() == 1 && editor.findViewById(R.id.post_btn).isEnabled());
        JsonObject edited = song(tag + "New");
        assertEquals("new words", edited.get("lyrics").getAsString());
        // bpm was not on the form and still reads 96.
        assertEquals(96, edited.get("bpm").getAsInt());
        assertEquals("gospel", edited.get("genre").getAsString());
        // The song's genre rows end as exactly one, gospel, replacing the tag genre.
        waitFor(() -> rows("SELECT genreName FROM Genres WHERE musicId = " + edited.get("musicId").getAsString()).toString().equals("[{\"genreName\":\"gospel\"}]"));
        // The uploaded cover is named after the song id.
        assertTrue(edited.get("image").getAsString().startsWith("song_" + edited.get("musicId").getAsString()));
        assertEquals("b.jpg", song(tag + "B").get("image").getAsString());
        assertEquals("other words", song(tag + "B").get("lyrics").getAsString());
    }
}
