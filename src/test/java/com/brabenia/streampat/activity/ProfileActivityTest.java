/*
 * Drives ProfileActivity under Robolectric against a live test backend. Each test seeds Users,
 * Music, Collections and related tables with SQL, then opens a profile in one of two ways: with
 * the extras a member-row tap supplies, or with no extras for the signed-in user's own profile. It
 * clicks through the profile's views and dialogs and checks both the screen and the resulting
 * database rows. Asynchronous loads are awaited with waitFor, and signIn decides whose view of the
 * profile is being tested.
 */
package com.brabenia.streampat.activity;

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
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.MyWalletActivity;
import com.brabenia.streampat.R;
import com.brabenia.streampat.dialogs.ProfileDialog;
import com.brabenia.streampat.helpers.TinyDB;
import com.github.tntkhang.fullscreenimageview.library.FullScreenImageViewActivity;
import com.google.gson.JsonArray;
import com.squareup.picasso.PicassoProvider;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** J15: profiles, own and others' (singles, albums, playlist, subscribe, playlist comments, contribute, picture, banner). */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    /**
     * Per-instance prefix from the nanosecond clock; every username and several titles are built
     * from it, so each test finds its own rows through userId and WHERE clauses.
     */
    private final String tag = "t" + System.nanoTime();

    /** The extras a member row's tap puts (ArtistsAdapter, MembersAdapter). */
    public static ProfileActivity open(String userId, String hasUploaded, String publicPlaylist) {
        // setup() takes the activity through create, start and resume, so the returned profile has
        // already begun loading for userId; the picture URL is built from userId so the
        // full-screen viewer check can predict it.
        return Robolectric.buildActivity(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("userId", userId).putExtra("hasUploaded", hasUploaded).putExtra("publicPlaylist", publicPlaylist)
                .putExtra("username", "someone").putExtra("profilePicture", "https://cdn.example/app_reloaded/profile_pictures/" + userId + ".jpg")
                .putExtra("bio", "a bio")).setup().get();
    }

    /** The player panel dragged open, its states as the panel reports them. */
    public static void openPlayer(SlidingUpPanelLayout panel) {
        // Feeds DRAGGING then EXPANDED to the panel's private setPanelStateInternal by reflection,
        // so the panel passes through the same two states a real drag reports.
        for (SlidingUpPanelLayout.PanelState state : new SlidingUpPanelLayout.PanelState[]{SlidingUpPanelLayout.PanelState.DRAGGING, SlidingUpPanelLayout.PanelState.EXPANDED})
            ReflectionHelpers.callInstanceMethod(panel, "setPanelStateInternal", ReflectionHelpers.ClassParameter.from(SlidingUpPanelLayout.PanelState.class, state));
    }

    /**
     * Creates an uploading artist with two singles (no collectionId) and two albums of one song
     * each, pushes the album "Coming" nine days ahead so it counts as unreleased, and returns the
     * artist's userId as a string ready to splice into SQL.
     */
    private String artistWithSinglesAndAlbum() {
        sql("INSERT INTO Users (username, fullName, hasUploaded) VALUES ('" + tag + "a', 'Artist A', 1)");
        String artist = userId(tag + "a");
        sql("INSERT INTO Music (ownerId, title, source, duration) VALUES (" + artist + ", 'One', '1.mp3', 90), (" + artist + ", 'Two', '2.mp3', 90)");
        sql("INSERT INTO Collections (collectionName, artistId, price, forStream, noOfSongs) VALUES ('Released', " + artist + ", 50, 0, 1), "
                + "('Coming', " + artist + ", 50, 0, 1)");
        sql("UPDATE Collections SET releaseDate = NOW() + INTERVAL 9 DAY WHERE collectionName = 'Coming' AND artistId = " + artist);
        // Adds one "Album song" per collection of this artist, so each album's noOfSongs of 1
        // matches its rows.
        sql("INSERT INTO Music (ownerId, collectionId, title, source, duration) SELECT " + artist + ", collectionId, 'Album song', 'c.mp3', 90 "
                + "FROM Collections WHERE artistId = " + artist);
        return artist;
    }

    @Test
    public void aFanSeesAnArtistsSinglesAndAlbumSubscribesAndContributesFromTheWallet() {
        String artist = artistWithSinglesAndAlbum();
        // The fan's balance of 100 is the bound the contribution checks below test against.
        String fan = signIn(tag + "f", "fullName = 'Fan F', balance = 100");
        // A prerelease nine days out, which the prerelease list should show even to a visitor.
        sql("INSERT INTO Prereleases (userId, projectName, releaseDate) VALUES (" + artist + ", 'Next " + tag + "', NOW() + INTERVAL 9 DAY)");
        // The hasUploaded extra "1" opens the artist view, whose musicList holds the singles.
        ProfileActivity profile = open(artist, "1", "1");
        ListView singles = profile.findViewById(R.id.musicList);
        RecyclerView albums = profile.findViewById(R.id.collections_rcv), prereleases = profile.findViewById(R.id.prerelease_rcv);
        // The lists fill from the backend asynchronously; of the artist's four Music rows, only
        // the two without a collection are expected as singles.
        waitFor(() -> singles.getAdapter().getCount() == 2 && albums.getAdapter() != null && prereleases.getAdapter() != null);
        assertEquals(1, albums.getAdapter().getItemCount()); // the unreleased album stays hidden from others
        assertEquals(1, prereleases.getAdapter().getItemCount()); // the artist's coming release

        openPlayer(profile.findViewById(R.id.sliding_layout)); // back closes the player and stays on the profile
        profile.onBackPressed();
        assertFalse(profile.isFinishing());

        TextView subscribe = profile.findViewById(R.id.subscribe_btn), subscribers = profile.findViewById(R.id.subscibers_tv);
        subscribe.performClick();
        // Once the server answers, the click flips the button to "unsubscribe" and the counter to
        // 1, and one Subscribers row exists for this pair.
        waitFor(() -> "unsubscribe".contentEquals(subscribe.getText()) && "1".contentEquals(subscribers.getText()));
        assertEquals(1, rows("SELECT * FROM Subscribers WHERE subscribee = " + artist + " AND subscriber = " + fan).size());
        // A second click undoes it, leaving no subscriber at all for the artist.
        subscribe.performClick();
        waitFor(() -> "subscribe".contentEquals(subscribe.getText()));
        assertEquals(0, rows("SELECT * FROM Subscribers WHERE subscribee = " + artist).size());

        profile.findViewById(R.id.contribute_btn).performClick();
        // The contribute button opens a dialog, and ShadowDialog hands back the latest one so its
        // fields can be filled.
        Dialog contribute = ShadowDialog.getLatestDialog();
        ((TextView) contribute.findViewById(R.id.amount_et)).setText("."); // no number yet
        contribute.findViewById(R.id.contribute_btn).performClick();
        // A lone "." is refused with the missing-details alert.
        waitFor(() -> alert().equals("Error: Please fill in all the details"));
        ((TextView) contribute.findViewById(R.id.amount_et)).setText("150"); // more than the wallet holds
        contribute.findViewById(R.id.contribute_btn).performClick();
        // 150 exceeds the fan's 100, so an insufficient-balance alert follows instead of a
        // payment.
        waitFor(() -> alert().startsWith("Insufficient balance"));
        ((TextView) contribute.findViewById(R.id.amount_et)).setText("40");
        ((TextView) contribute.findViewById(R.id.message_et)).setText("keep going");
        contribute.findViewById(R.id.contribute_btn).performClick();
        // A valid 40 with a message closes the dialog once the payment succeeds.
        waitFor(() -> !contribute.isShowing());
        assertEquals("Contribution made successfully", ShadowToast.getTextOfLatestToast());
        // ORDER BY userId = artist sorts the false case (the fan) first, so the fan holds 100 - 40
        // = 60.00 and the artist 0.95 × 40 = 38.00.
        assertEquals("[{\"balance\":\"60.00\"},{\"balance\":\"38.00\"}]", // the artist gets 95 %
                rows("SELECT balance FROM Users WHERE userId IN (" + fan + ", " + artist + ") ORDER BY userId = " + artist).toString());
        // One Payments row records the full 40, payment type 5 and the message.
        assertEquals("[{\"amount\":\"40.00\",\"paymentType\":\"5\",\"message\":\"keep going\"}]",
                rows("SELECT amount, paymentType, message FROM Payments WHERE payerId = " + fan + " AND receiverId = " + artist).toString());

        profile.findViewById(R.id.profile_iv).performClick();
        // getNextStartedActivity pops the intent started by the picture tap; its URI list starts
        // with the URL that open put in the extras.
        Intent picture = shadowOf(profile).getNextStartedActivity();
        assertEquals(FullScreenImageViewActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals("https://cdn.example/app_reloaded/profile_pictures/" + artist + ".jpg", picture.getStringArrayListExtra("URI_LIST_DATA").get(0));
    }

    @Test
    public void aListenersPlaylistTakesCommentsAndTheOwnProfileShowsBalanceBannerAndWallet() {
        Robolectric.setupContentProvider(PicassoProvider.class); // the platform installs it from Picasso's manifest
        // A listener who has not uploaded; the two songs below carry the tag in their titles.
        sql("INSERT INTO Users (username, fullName, profilePicture) VALUES ('" + tag + "l', 'Listener L', 'https://cdn.example/l.jpg')");
        String listener = userId(tag + "l");
        sql("INSERT INTO Music (ownerId, title, source, duration) VALUES (" + listener + ", 'Liked " + tag + "', 'x.mp3', 90), (" + listener + ", 'Loved " + tag + "', 'y.mp3', 90)");
        // Copies every Music row of the listener into PlayLists, giving the two-song playlist the
        // list waits for.
        sql("INSERT INTO PlayLists (userId, musicId) SELECT " + listener + ", musicId FROM Music WHERE ownerId = " + listener);
        String me = signIn(tag + "m", "fullName = 'Me M', balance = 100, profilePicture = 'https://cdn.example/m.jpg'");
        // The hasUploaded extra "0" makes musicList show the playlist, and the label quotes the
        // username extra "someone".
        ProfileActivity profile = open(listener, "0", "1");
        ListView playlist = profile.findViewById(R.id.musicList);
        waitFor(() -> playlist.getAdapter().getCount() == 2);
        assertEquals("someone's playlist", ((TextView) profile.findViewById(R.id.playlist_label)).getText().toString());

        profile.findViewById(R.id.subscribe_btn).performClick(); // "Comment" on a playlist
        Dialog comments = ShadowDialog.getLatestDialog();
        ((TextView) comments.findViewById(R.id.comment_et)).setText("great taste");
        // Posting stores a PlaylistComments row from the signed-in user to the playlist owner and
        // refills the dialog's list with it.
        comments.findViewById(R.id.post_btn).performClick();
        RecyclerView list = comments.findViewById(R.id.comments_rcv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals(1, rows("SELECT * FROM PlaylistComments WHERE senderId = " + me + " AND receiverId = " + listener + " AND message = 'great taste'").size());
        comments.dismiss();

        // With no extras the profile is the signed-in user's own, and the balance of 100 from
        // signIn shows as "KES 100.00".
        ProfileActivity own = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("KES 100.00", ((TextView) own.findViewById(R.id.balance_tv)).getText().toString());
        // The banner item opens a ProfileDialog filled with the signed-in user's full name.
        own.onOptionsItemSelected(new RoboMenuItem(R.id.get_profile_banner));
        Dialog banner = ShadowDialog.getLatestDialog();
        assertTrue(banner instanceof ProfileDialog);
        assertEquals("Me M", ((TextView) banner.findViewById(R.id.full_name_tv)).getText().toString());
        // The download writes to shared storage, so the permission is granted before the tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        banner.findViewById(R.id.download_tv).performClick();
        waitFor(() -> alert().startsWith("Banner saved"));
        // The saved banner lands in a PromoClips folder under Downloads; the check reads the first
        // file there and expects it to be non-empty.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "PromoClips").listFiles()[0].length() > 0);
        // The balance row opens the wallet screen.
        own.findViewById(R.id.balance_layout).performClick();
        assertEquals(MyWalletActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPlaylistShowsOnlyWhenBothListenersKeepThemPublicAndOnlyTheArtistSeesUnreleasedAlbums() {
        // p keeps a public playlist and q a private one; the viewer s keeps a private one, so p's
        // playlist is refused because of the viewer's own setting.
        sql("INSERT INTO Users (username, publicPlaylist) VALUES ('" + tag + "p', 1), ('" + tag + "q', 0)");
        signIn(tag + "s", "publicPlaylist = 0");
        ProfileActivity mine = open(userId(tag + "p"), "0", "1");
        assertEquals("You cannot view someone's playlist if your playlist is private", ((TextView) mine.findViewById(R.id.public_playlist_tv)).getText().toString());
        // A viewer with a public playlist still cannot see q's, whose publicPlaylist extra is "0",
        // and the list stays empty.
        signIn(tag + "o", "publicPlaylist = 1");
        ProfileActivity theirs = open(userId(tag + "q"), "0", "0");
        assertEquals("This person's playlist is private", ((TextView) theirs.findViewById(R.id.public_playlist_tv)).getText().toString());
        assertEquals(0, ((ListView) theirs.findViewById(R.id.musicList)).getAdapter().getCount());

        // The artist signs in and opens the own profile, where both albums show, including the one
        // released nine days out.
        artistWithSinglesAndAlbum();
        signIn(tag + "a", null);
        RecyclerView albums = Robolectric.buildActivity(ProfileActivity.class).setup().get().findViewById(R.id.collections_rcv);
        waitFor(() -> albums.getAdapter() != null);
        assertEquals(2, albums.getAdapter().getItemCount());
    }

    @Test
    public void aSignedOutVisitorOfTheOwnProfileIsTurnedBack() {
        // With no currentUser stored, an own-profile launch has nobody to show; only create()
        // runs, and the activity must finish at once with a toast.
        new TinyDB(RuntimeEnvironment.getApplication()).remove("currentUser");
        ProfileActivity own = Robolectric.buildActivity(ProfileActivity.class).create().get();
        assertTrue(own.isFinishing());
        assertEquals("something went wrong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServerRefusesAContributionTheBalanceNoLongerCovers() {
        // The session is given 100, but the stored balance is cut to 10, so 40 gets past the
        // amount check and the refusal has to come from the server.
        String artist = artistWithSinglesAndAlbum();
        String fan = signIn(tag + "f", "balance = 100");
        sql("UPDATE Users SET balance = 10 WHERE userId = " + fan); // spent elsewhere since signing in
        ProfileActivity profile = open(artist, "1", "1");
        profile.findViewById(R.id.contribute_btn).performClick();
        Dialog contribute = ShadowDialog.getLatestDialog();
        ((TextView) contribute.findViewById(R.id.amount_et)).setText("40");
        contribute.findViewById(R.id.contribute_btn).performClick();
        waitFor(() -> alert().contains("Insufficient balance"));
        // Nothing has moved: the fan still holds 10.00 and the artist 0.00 (fan first, as ordered
        // above), and there is no Payments row.
        JsonArray balances = rows("SELECT balance FROM Users WHERE userId IN (" + fan + ", " + artist + ") ORDER BY userId = " + artist);
        assertEquals("[{\"balance\":\"10.00\"},{\"balance\":\"0.00\"}]", balances.toString());
        assertEquals(0, rows("SELECT * FROM Payments WHERE payerId = " + fan).size());
    }
}
