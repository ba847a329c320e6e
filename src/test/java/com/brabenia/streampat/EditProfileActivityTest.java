/*
 * Edits the signed-in user's profile and then the username. The test types new name and bio and
 * backs out of the image picker once. It then feeds a 600x400 picture through the picker and
 * cropper and saves from the menu. It checks the database, the session and the stored picture,
 * which must come back square at 300 pixels. A second editor tries a username already in use and
 * then a free one; the user id must stay the same and the old name must be gone.
 */
package com.brabenia.streampat;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.helpers.User;
import com.fxn.pix.Pix;
import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/** J16: edit the profile (fields and picture through upload_file.php) and change the username. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileActivityTest {
    private final String tag = "t" + System.nanoTime();

    @Test
    public void theProfileFieldsAndPictureAreSavedAndTheUsernameChangesOnlyToAFreeOne() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class); // the platform installs it from Picasso's manifest
        // A username held by someone else, for the refused change below.
        sql("INSERT INTO Users (username) VALUES ('" + tag + "taken')");
        String me = signIn(tag, "fullName = 'Old Name', bio = 'old bio', profilePicture = 'https://cdn.example/old.jpg'");
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals("Old Name", ((TextView) edit.findViewById(R.id.full_name_et)).getText().toString());
        ((TextView) edit.findViewById(R.id.full_name_et)).setText("New Name");
        ((TextView) edit.findViewById(R.id.bio_et)).setText("new bio");

        edit.findViewById(R.id.prof_pic_iv).performClick(); // the user backs out of the picker: the screen and the edits stay
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());
        // Cancelling the picker must not close the editor.
        assertFalse(edit.isFinishing());
        edit.findViewById(R.id.prof_pic_iv).performClick(); // the picker answers with a 600x400 picture, the cropper makes it square
        Intent picker = shadowOf(edit).getNextStartedActivity();
        assertEquals(Pix.class.getName(), picker.getComponent().getClassName());
        // A 600x400 picture filled with one colour, written as PNG to the app's files directory;
        // the stream is closed before the picker result is sent.
        File picked = new File(edit.getFilesDir(), "picked.png");
        Bitmap picture = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(picked.getPath());
        // The picker answers with a list of file paths under Pix.IMAGE_RESULTS, here just one.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra(Pix.IMAGE_RESULTS, paths));
        Intent crop = shadowOf(edit).getNextStartedActivity();
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The cropper's result code and data go back to the editor as the crop result.
        shadowOf(edit).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_settings));
        // The save is done only once the editor closes and the tiny picture column is filled.
        waitFor(() -> edit.isFinishing() && !rows("SELECT * FROM Users WHERE userId = " + me + " AND profilePictureTiny <> ''").isEmpty());
        JsonObject row = rows("SELECT fullName, bio, profilePicture FROM Users WHERE userId = " + me).get(0).getAsJsonObject();
        assertEquals("New Name", row.get("fullName").getAsString());
        assertEquals("new bio", row.get("bio").getAsString());
        // The session copy of the user is updated as well as the database row.
        assertEquals("New Name", User.getCurrentUser().getString("fullName"));
        assertEquals(MainActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        // The saved profile picture is a URL; it is downloaded and decoded to check its size.
        try (InputStream in = new URL(row.get("profilePicture").getAsString()).openStream()) {
            Bitmap stored = BitmapFactory.decodeStream(in); // the picture as cropped and scaled: square, at most 300 pixels
            assertEquals(300, stored.getWidth());
            assertEquals(300, stored.getHeight());
        }

        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        again.findViewById(R.id.change_username_layout).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        ((TextView) change.findViewById(R.id.username_et)).setText(tag + "taken");
        // change_password_btn is the submit button of the username dialog.
        change.findViewById(R.id.change_password_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog taken = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("That username is already taken", shadowOf(taken).getMessage().toString());
        ((TextView) change.findViewById(R.id.username_et)).setText(tag + "new");
        change.findViewById(R.id.change_password_btn).performClick();
        // The session's username changes once the server accepts the free name.
        waitFor(() -> (tag + "new").equals(User.getCurrentUser().getUsername()));
        assertEquals("Username changed successfully", ShadowToast.getTextOfLatestToast());
        // The user keeps the same id under the new name, and the old name no longer exists.
        assertEquals(me, rows("SELECT userId FROM Users WHERE username = '" + tag + "new'").get(0).getAsJsonObject().get("userId").getAsString());
        assertTrue(rows("SELECT * FROM Users WHERE username = '" + tag + "'").isEmpty());
    }
}
