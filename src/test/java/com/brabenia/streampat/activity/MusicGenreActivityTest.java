/*
 * Drives MusicGenreActivity against the test backend, signing in an artist and then a listener
 * before each test so that the listener is the current user. song() inserts a track and files it
 * under a genre; most tests use the run's tag as the genre, so only their own songs are listed.
 * row() builds a fresh row view from the adapter for a title, and tapMenu opens that row's
 * overflow menu and fires one item. The tests cover opening the screen from the genres tab and
 * playing a preview, votes and the owner's notification, reports and flags, comments, deleting,
 * and a guest's access. Each test polls the backend, because the screen's requests finish
 * asynchronously.
 */
package com.brabenia.streampat.activity;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.brabenia.streampat.R;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.audiostreamer.StreamingManager;
import com.brabenia.streampat.dialogs.CommentsDialog;
import com.brabenia.streampat.dialogs.SignUpDialog;
import com.brabenia.streampat.fragments.MusicGenresFragment;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.WeeklyCounter;
import com.brabenia.streampat.utils.gcm.RequestManager;
import com.google.gson.JsonArray;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The genre screen as the genres tab opens it, with its song list (MusicFeedAdapter2) and player panel. */
@RunWith(RobolectricTestRunner.class)
public class MusicGenreActivityTest {
    private final String tag = "t" + System.nanoTime();
    /**
     * User ids: artist owns most songs, and me is the listener signed in last.
     */
    private String artist, me;

    @Before
    public void twoUsers() {
        Robolectric.setupContentProvider(PicassoProvider.class); // the platform installs it from Picasso's manifest
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0)); // Robolectric's player decodes nothing
        // The artist's push token contains the tag, so this run's PushSends rows can be found.
        artist = signIn(tag + "a", "firebaseToken = 'tok" + tag + "'");
        me = signIn(tag + "m", "");
    }

    private String song(String owner, String title, String genre) {
        // The title and the file name both carry the tag; duration is 200 and previewDuration 30.
        sql("INSERT INTO Music (ownerId, title, source, image, duration, previewDuration, status) VALUES (" + owner + ", '" + tag + title + "', '" + tag + title + ".mp3', 'a.jpg', 200, 30, 1)");
        // Reads back the new id to link the genre row to it.
        String id = rows("SELECT musicId FROM Music WHERE title = '" + tag + title + "'").get(0).getAsJsonObject().get("musicId").getAsString();
        sql("INSERT INTO Genres (genreName, musicId) VALUES ('" + genre + "', " + id + ")");
        return id;
    }

    /** The screen with the extras MusicGenresFragment puts, once its list holds the songs of the genre. */
    private MusicGenreActivity open(Intent intent, int songs) {
        MusicGenreActivity activity = Robolectric.buildActivity(MusicGenreActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.musicList);
        // The list fills once its request returns; the wait is for at least the given number of
        // rows.
        waitFor(() -> list.getAdapter().getCount() >= songs);
        return activity;
    }

    private MusicGenreActivity openTagGenre(int songs) {
        // GENRE_TITLE carries the tag, the genre these tests file their songs under.
        return open(new Intent(RuntimeEnvironment.getApplication(), MusicGenreActivity.class).putExtra("GENRE_TITLE", tag).putExtra("GENRE_NAME", "Tag"), songs);
    }

    private static View row(MusicGenreActivity activity, String title) {
        ListView list = activity.findViewById(R.id.musicList);
        // getView with a null convertView builds and binds a new row for the matching item on each
        // call.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MediaTrack) list.getAdapter().getItem(i)).getMediaTitle().equals(title)) return list.getAdapter().getView(i, null, list);
        throw new AssertionError(title + " not listed");
    }

    private static void tapMenu(View row, int item) {
        row.findViewById(R.id.more_iv).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener of the last shown popup is called directly with the chosen item, as a tap
        // on it would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private static String field(JsonArray rows, String column) {
        // The first row's column, read as text.
        return rows.get(0).getAsJsonObject().get(column).getAsString();
    }

    @Test
    public void aGenreTileListsTheGenresSongsAndATappedSongPlays() {
        List<DataSource> played = new ArrayList<>();
        // Records each data source the player is given, so the last one can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(200000, 0);
        });
        song(artist, "A", "rnb");
        String b = song(artist, "B", "rnb");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MusicGenresFragment genres = new MusicGenresFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, genres).commitNow();
        // Tapping the R&B tile starts the genre screen; its intent is captured and replayed below.
        genres.getView().findViewById(R.id.rnbImageView).performClick();

        MusicGenreActivity activity = open(shadowOf(host).getNextStartedActivity(), 2);
        // The tile's genre name is shown as the heading.
        assertEquals("rnb", ((TextView) activity.findViewById(R.id.musicGenreTextView)).getText().toString());
        // Only checks that song A is listed; this throws if it isn't.
        row(activity, tag + "A");
        row(activity, tag + "B").findViewById(R.id.inflate_allsong_row).performClick();

        // The player instance is fetched with the activity as its context.
        StreamingManager player = StreamingManager.getInstance(activity);
        waitFor(player::isPlaying);
        assertEquals(tag + "B", player.getCurrentTrack().getMediaTitle());
        // With no plan, the preview file is streamed rather than the full track.
        assertEquals(DataSource.toDataSource("https://audio-host.example/app_reloaded/tracks/previews/" + tag + "B.mp3"), played.get(played.size() - 1));
        assertEquals(tag + "B", ((TextView) activity.findViewById(R.id.txt_bottom_SongName)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.get_full_access_btn).getVisibility()); // no plan: the preview plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // listened to: its seconds are counted for save_streams.php
        // WeeklyCounter equality lets a counter built from B's id match the stored one.
        assertTrue(new TinyDB(activity).getList("streamObjects", WeeklyCounter.class).contains(new WeeklyCounter(b)));
    }

    @Test
    public void aLikeAndADislikeCountOncePerUserAndTheLikeTellsTheOwner() {
        String a = song(artist, "A", tag), b = song(artist, "B", tag);
        MusicGenreActivity activity = openTagGenre(2), stale = openTagGenre(2); // a second screen listed the songs before the votes
        View rowA = row(activity, tag + "A");
        RequestManager.getInstance(activity); // the push sender's one queue, kept while the app runs
        // Counted after the queue exists, so the final check allows for that queue's threads.
        long dispatchers = dispatchers();
        rowA.findViewById(R.id.like_iv).performClick();
        rowA.findViewById(R.id.like_iv).performClick(); // a second like: the code sees the user already among the likers
        row(activity, tag + "B").findViewById(R.id.dislikes_iv).performClick();

        // Waits for the owner's push and for B's single dislike before the stale screen votes.
        waitFor(() -> rows("SELECT * FROM PushSends WHERE registrationIds LIKE '%tok" + tag + "%'").size() > 0
                && rows("SELECT * FROM Music WHERE musicId = " + b + " AND dislikes = 1").size() == 1);
        row(stale, tag + "A").findViewById(R.id.like_iv).performClick(); // its copy doesn't know the like: the server doesn't count it
        long handled = System.currentTimeMillis() + 2000; // time for its answer to come and be handled
        waitFor(() -> System.currentTimeMillis() > handled);
        JsonArray songA = rows("SELECT likes, likedUsers FROM Music WHERE musicId = " + a);
        assertEquals("1", field(songA, "likes"));
        // likedUsers is a list that starts with a comma: one like by user 42 gives ",42".
        assertEquals("," + me, field(songA, "likedUsers"));
        assertEquals("," + me, field(rows("SELECT dislikedUsers FROM Music WHERE musicId = " + b), "dislikedUsers"));
        JsonArray told = rows("SELECT * FROM Notifications WHERE receiverId = " + artist);
        // Only the first like notified the artist; the repeated and the stale like told no one.
        assertEquals(1, told.size());
        assertEquals(tag + "m liked your post ", field(told, "message"));
        assertEquals(a, field(told, "musicId"));
        assertTrue(field(rows("SELECT payload FROM PushSends WHERE registrationIds LIKE '%tok" + tag + "%'"), "payload").contains("liked your post"));
        waitFor(() -> dispatchers() <= dispatchers); // each vote's request threads end with it
    }

    private static long dispatchers() {
        // Counts the live NetworkDispatcher threads across the JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void aReportKeepsItsCategoryAndAFlagReasonItsBackslash() {
        String a = song(artist, "A", tag);
        tapMenu(row(openTagGenre(1), tag + "A"), R.id.action_report_post);
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        // Picks item 2 of the report choices, whose category appears in the message below, then
        // types the reason into the dialog's custom view.
        shadowOf(report).clickOnItem(2);
        ((EditText) shadowOf(report).getView()).setText("insults in the chorus");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows("SELECT * FROM Reports WHERE reporter = " + me).size() == 1);
        assertEquals("Hate speech or violence: insults in the chorus", field(rows("SELECT message FROM Reports WHERE reporter = " + me), "message"));

        // Signs in a second user with userType 1 and opens a fresh screen as that user.
        signIn(tag + "admin", "userType = 1");
        tapMenu(row(openTagGenre(1), tag + "A"), R.id.action_flag);
        AlertDialog flag = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(flag).getView()).setText("Don\\'t Stop is copied");
        // The reason contains a backslash before its quote, and the assertion below checks that it
        // is stored unchanged.
        flag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows("SELECT * FROM Music WHERE status = 2 AND musicId = " + a).size() == 1);
        assertEquals("Don\\'t Stop is copied", field(rows("SELECT flagReason FROM Music WHERE musicId = " + a), "flagReason"));
    }

    @Test
    public void commentsGoToThePlayingSongAndAnEmptyOneIsNotSent() {
        String a = song(artist, "A", tag);
        song(artist, "B", tag);
        sql("UPDATE Users SET bio = 'Listens " + tag + "' WHERE userId = " + me);
        MusicGenreActivity activity = openTagGenre(2);
        // Playing song A makes it the song that the comments dialog belongs to.
        row(activity, tag + "A").findViewById(R.id.inflate_allsong_row).performClick();
        activity.findViewById(R.id.comments_iv).performClick();
        Dialog comments = ShadowDialog.getLatestDialog();
        assertTrue(comments instanceof CommentsDialog);
        EditText text = comments.findViewById(R.id.comment_et);
        RecyclerView list = comments.findViewById(R.id.comments_rcv);

        // Whitespace only: the count waited for after the next post is 1, so this post must add
        // nothing.
        text.setText("   ");
        comments.findViewById(R.id.post_btn).performClick();
        for (String message : new String[]{"first", "second"}) {
            text.setText(message);
            comments.findViewById(R.id.post_btn).performClick();
            // The number of comments expected after each post: 1, then 2.
            int shown = message.equals("first") ? 1 : 2;
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == shown);
        }
        JsonArray saved = rows("SELECT message FROM Comments WHERE userId = " + me + " ORDER BY id");
        assertEquals(2, saved.size());
        assertEquals("first", saved.get(0).getAsJsonObject().get("message").getAsString());
        // commentsCount rises once per saved comment.
        assertEquals("2", field(rows("SELECT commentsCount FROM Music WHERE musicId = " + a), "commentsCount"));
        list.measure(0, 0);
        // Lays the list out so that its first child exists to click.
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).findViewById(R.id.chat_item_layout).performClick(); // a comment opens its writer's profile
        // The profile intent carries the writer's bio that was set above.
        assertEquals("Listens " + tag, shadowOf(activity).getNextStartedActivity().getStringExtra("bio"));
    }

    @Test
    public void aCommentTheServerRejectsShowsItsMessage() {
        String a = song(artist, "A", tag);
        MusicGenreActivity activity = openTagGenre(1);
        row(activity, tag + "A").findViewById(R.id.inflate_allsong_row).performClick();
        sql("DELETE FROM Music WHERE musicId = " + a); // gone meanwhile: comment.php saves nothing
        activity.findViewById(R.id.comments_iv).performClick();
        Dialog comments = ShadowDialog.getLatestDialog();
        ((EditText) comments.findViewById(R.id.comment_et)).setText("late");
        comments.findViewById(R.id.post_btn).performClick();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The server's reason is shown as the alert's message.
        assertEquals("comment not saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, rows("SELECT * FROM Comments WHERE userId = " + me).size());
    }

    @Test
    public void theOwnerDeletesOwnSongAfterConfirming() {
        // Both songs belong to the signed-in user, so the delete item applies to them.
        String a = song(me, "A", tag), b = song(me, "B", tag);
        MusicGenreActivity activity = openTagGenre(2);
        tapMenu(row(activity, tag + "B"), R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // changed mind
        tapMenu(row(activity, tag + "A"), R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ListView list = activity.findViewById(R.id.musicList);
        // The deleted row leaves the list once the request has answered.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(tag + "B", ((MediaTrack) list.getAdapter().getItem(0)).getMediaTitle());
        // Deleting sets A's status to 3 rather than removing the row; B stays at 1.
        assertEquals("3", field(rows("SELECT status FROM Music WHERE musicId = " + a), "status"));
        assertEquals("1", field(rows("SELECT status FROM Music WHERE musicId = " + b), "status"));
    }

    @Test
    public void aGuestIsSentToSignInToLikeCommentOrOpenTheMenu() {
        // With no current user stored, each action below should lead to sign-up.
        new TinyDB(RuntimeEnvironment.getApplication()).remove("currentUser");
        String a = song(artist, "A", tag);
        MusicGenreActivity activity = openTagGenre(1);
        View rowA = row(activity, tag + "A");
        // Each tap is checked on its own, because getNextStartedActivity consumes one started
        // intent per call.
        for (int id : new int[]{R.id.like_iv, R.id.dislikes_iv, R.id.more_iv}) {
            rowA.findViewById(id).performClick();
            assertEquals(SignUpDialog.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        rowA.findViewById(R.id.inflate_allsong_row).performClick();
        activity.findViewById(R.id.comments_iv).performClick();
        Dialog comments = ShadowDialog.getLatestDialog();
        ((EditText) comments.findViewById(R.id.comment_et)).setText("hi");
        comments.findViewById(R.id.post_btn).performClick();
        // Posting a comment as a guest also leads to sign-up.
        assertEquals(SignUpDialog.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The guest's like was never recorded.
        assertEquals("0", field(rows("SELECT likes FROM Music WHERE musicId = " + a), "likes"));
    }
}
