/*
 * Drives the playlist tab of MainActivity end to end under Robolectric, with rows written and read
 * through TestBackend's sql and rows helpers. The first test gives a signed-in user two singles
 * and one album in PlayLists, then opens ViewPager page 2 and waits for all three to render. It
 * checks that an offline copy decrypts back to the served track, removes one single through its
 * popup menu and confirmation dialog, and exercises the retry button. The second test clears the
 * current user and checks that a song's menu on the home list and the tab's sign-in button both
 * start SignUpDialog.
 */
package com.brabenia.streampat.fragments;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static com.brabenia.streampat.fragments.MusicFragmentTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brabenia.streampat.R;
import com.brabenia.streampat.TestMedia;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.crypto.AudioCipher;
import com.brabenia.streampat.dialogs.SignUpDialog;
import com.brabenia.streampat.helpers.FileStorage;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** J4: the playlist tab: own albums and singles, offline encrypted copies, removing a single. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFragmentTest {
    /**
     * Built from the nanosecond clock so that usernames, titles and file names made from it differ
     * from rows left in the database by other tests or runs.
     */
    private final String tag = "t" + System.nanoTime();

    @Test
    public void playlistShowsOwnAlbumsAndSinglesKeepsEncryptedCopiesAndRemovesASingle() throws Exception {
        // Picasso takes its context from this provider, and Robolectric does not start providers
        // by itself, so the image loading in the list adapters needs this first.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The new user's id, as text that is spliced straight into the SQL below.
        String me = signIn(tag, "");
        // Both singles point their source at this one stored file, so each offline copy should
        // decrypt to the same bytes.
        File tone = TestMedia.tone(tag + ".mp3");
        TestMedia.store("upload_track.php", tone, tag + ".mp3");
        for (String title : new String[]{"one", "two"}) {
            // The tag makes each title unique, so the next statement can find the new musicId by
            // title alone.
            sql("INSERT INTO Music (ownerId, title, source, image, duration) VALUES (" + me + ", '" + tag + title + "', '" + tag + ".mp3', 'a.jpg', 3)");
            sql("INSERT INTO PlayLists (userId, musicId) SELECT " + me + ", musicId FROM Music WHERE title = '" + tag + title + "'");
        }
        // A one-song album owned by the same user; its track's source is a.mp3, not the stored
        // tone.
        sql("INSERT INTO Collections (collectionName, artistId, noOfSongs) VALUES ('" + tag + "A', " + me + ", 1)");
        sql("INSERT INTO Music (ownerId, collectionId, title, source, image, duration) SELECT " + me + ", collectionId, 'in " + tag + "', 'a.mp3', 'a.jpg', 3 FROM Collections WHERE collectionName = '" + tag + "A'");
        // A PlayLists row with only a collectionId stands for the whole album; the checks below
        // tell singles apart by musicId IS NOT NULL.
        sql("INSERT INTO PlayLists (userId, collectionId) SELECT " + me + ", collectionId FROM Collections WHERE collectionName = '" + tag + "A'");
        String one = rows("SELECT musicId FROM Music WHERE title = '" + tag + "one'").get(0).getAsJsonObject().get("musicId").getAsString();
        String two = rows("SELECT musicId FROM Music WHERE title = '" + tag + "two'").get(0).getAsJsonObject().get("musicId").getAsString();
        // Granted before the activity is built, so the storage checks made while the playlist
        // loads and saves offline copies already pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        // Picks the fragment by type rather than by position, since the fragment manager's list
        // also holds the other tabs.
        View page = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PlaylistFragment).findFirst().get().getView();
        ListView singles = page.findViewById(R.id.musicList);
        // The album name may appear anywhere on the page, but both singles must appear inside the
        // singles ListView.
        waitFor(() -> texts(page).contains(tag + "A|") && texts(singles).contains(tag + "one|") && texts(singles).contains(tag + "two|"));
        // The exact bytes served for the stored track; an offline copy must decrypt back to these.
        byte[] song = TestMedia.served("https://audio-host.example/app_reloaded/tracks/full_tracks/" + tag + ".mp3");
        // Offline copies are named by musicId, not by source file, so the two singles that share
        // one source get two separate files; decryptFile stays null until a file exists.
        waitFor(() -> AudioCipher.decryptFile(main, one + ".mp3") != null && AudioCipher.decryptFile(main, two + ".mp3") != null);
        assertArrayEquals(song, AudioCipher.decryptFile(main, one + ".mp3"));

        // The ListView's order is not assumed: the row whose text holds the first single is
        // chosen, whether it is child 0 or child 1.
        View row = singles.getChildAt(texts(singles.getChildAt(0)).contains(tag + "one|") ? 0 : 1);
        row.findViewById(R.id.more_iv).performClick();
        // Remove only opens a confirmation; the positive button on the next line performs the
        // deletion.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_remove, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only single rows are counted, so the album's PlayLists row, which stays, does not affect
        // the count of 1.
        waitFor(() -> rows("SELECT musicId FROM PlayLists WHERE userId = " + me + " AND musicId IS NOT NULL").size() == 1);
        assertEquals(two, rows("SELECT musicId FROM PlayLists WHERE userId = " + me + " AND musicId IS NOT NULL").get(0).getAsJsonObject().get("musicId").getAsString());
        assertEquals("Successfully removed from playlist", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.connection_error_layout).setVisibility(View.VISIBLE); // as after a failed load, then retried
        // Retry must reload the list and hide the error layout again; the spinner reaching GONE
        // marks the end of the reload.
        page.findViewById(R.id.retry_tv).performClick();
        waitFor(() -> page.findViewById(R.id.spin_kit).getVisibility() == View.GONE);
        assertEquals(View.GONE, page.findViewById(R.id.connection_error_layout).getVisibility());
    }
    @Test
    public void aGuestIsSentToSignInFromThePlaylistTabAndASongsMenu() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Saving null as currentUser signs the app out, so it opens as a guest.
        FileStorage.saveToPreferences(RuntimeEnvironment.getApplication(), "currentUser", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView home = main.findViewById(R.id.musicList);
        // Waits until the home list has items and they have rendered text, so its children below
        // exist.
        waitFor(() -> home.getAdapter().getItemCount() > 0 && texts(home).length() > 0);
        View song = null;
        // Walks the home rows until one holds a nested song list, then takes that list's first
        // song.
        for (int i = 0; song == null; i++) {
            RecyclerView songs = home.getChildAt(i).findViewById(R.id.music_rcv); // none in an album row
            if (songs != null) song = songs.getChildAt(0);
        }
        // As a guest, the song's more button starts the sign-up screen and opens no menu.
        song.findViewById(R.id.more_iv).performClick();
        assertEquals(SignUpDialog.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        View page = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PlaylistFragment).findFirst().get().getView();
        // The playlist tab shows its sign-up layout in place of the lists when no user is signed
        // in.
        assertTrue(page.findViewById(R.id.sign_up_layout).isShown());
        page.findViewById(R.id.sign_in_button).performClick();
        assertEquals(SignUpDialog.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
