/*
 * Follows the app's launch path from SplashActivity under Robolectric. At each step the test reads
 * the intent an activity started, checks its target and builds that activity from the same intent,
 * as the system would. The tests cover a first launch through the intro screens to Main, a later
 * launch where Main waits out the splash delay and fills from the backend, the admin and
 * maintenance branches, and the update notice. Looper time is advanced by hand where work is
 * delayed, and backend loads are awaited with waitFor.
 */
package com.brabenia.streampat.activity;

import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.AdminActivity;
import com.brabenia.streampat.ImportantMessage;
import com.brabenia.streampat.IntroActivity;
import com.brabenia.streampat.R;
import com.brabenia.streampat.helpers.TinyDB;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** J1: the launcher activity's decisions, followed the way the app starts its screens. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final String tag = "t" + System.nanoTime();

    /**
     * Pops the next started intent, asserts its target class and returns that activity built
     * through setup() with the intent, so calls chain along a launch path; if nothing was started,
     * getComponent() on null throws.
     */
    private static Activity follow(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly; for a view that is not a ViewGroup the loop ends at once.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void firstLaunchShowsTheIntroThenLaterLaunchesOpenMainWithTheServersMusic() {
        Robolectric.setupContentProvider(PicassoProvider.class); // the platform installs it from Picasso's manifest
        // On a fresh launch the splash starts the intro; Done leads to the intro video, and a tap
        // on its layout starts Main.
        IntroActivity intro = (IntroActivity) follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), IntroActivity.class);
        intro.onDonePressed(null);
        Activity video = follow(intro, IntroVideoActivity.class);
        video.findViewById(R.id.constraintLayout).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(video).getNextStartedActivity().getComponent().getClassName());
        // a second launch goes straight to Main, after the splash's delay
        String me = signIn(tag, "");
        // An album of the signed-in user with two songs and a genre, so the home screen has
        // something to list under that genre.
        String album = "Album " + tag;
        sql("INSERT INTO Collections (collectionName, artistId, noOfSongs) VALUES ('" + album + "', " + me + ", 2)");
        for (String title : new String[]{"one", "two"})
            sql("INSERT INTO Music (ownerId, collectionId, title, source, image, duration) SELECT " + me + ", collectionId, '" + tag + title
                    + "', 'a.mp3', 'a.jpg', 200 FROM Collections WHERE collectionName = '" + album + "'");
        sql("INSERT INTO Genres (genreName, collectionId) SELECT 'Afropop', collectionId FROM Collections WHERE collectionName = '" + album + "'");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing is started right away, because the splash waits before opening Main.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // Advancing the main looper's clock by one second runs that delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MainActivity main = (MainActivity) follow(splash, MainActivity.class);
        RecyclerView home = main.findViewById(R.id.musicList);
        waitFor(() -> home.getAdapter().getItemCount() > 0); // the server's songs, a row per genre
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // a first home tab adds the albums a moment later
        waitFor(() -> shows(home, album));
    }

    @Test
    public void anAdminGoesToTheAdminScreenAndAStoredMaintenanceFlagToTheNotice() {
        TinyDB tinyDB = new TinyDB(RuntimeEnvironment.getApplication());
        // Marking the app as opened before skips the intro, so the admin user (userType 1) goes
        // straight to the admin screen.
        tinyDB.putBoolean("hasAppBeenOpenedBefore", true);
        signIn(tag, "userType = 1");
        follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), AdminActivity.class);

        signIn(tag + "u", "");
        tinyDB.putInt("maintenanceMode", 1); // the server's settings as the last start kept them
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A regular user reaches Main, which starts the notice because maintenanceMode 1 is
        // stored; the notice's action button then finishes it.
        ImportantMessage notice = (ImportantMessage) follow(follow(splash, MainActivity.class), ImportantMessage.class);
        assertEquals(notice.getString(R.string.maintenace_mode_message), ((TextView) notice.findViewById(R.id.message_tv)).getText().toString());
        notice.findViewById(R.id.action_button).performClick();
        assertTrue(notice.isFinishing());
    }

    @Test
    public void theUpdateNoticeKeepsItsMessageAndButtonAfterTheStoreOpens() {
        // Issue 1 opens the notice in its update form, and each tap on the button starts a store
        // intent for this package.
        ImportantMessage notice = Robolectric.buildActivity(ImportantMessage.class, new Intent().putExtra("Issue", 1)).setup().get();
        notice.findViewById(R.id.action_button).performClick();
        assertEquals("market://details?id=" + notice.getPackageName(), shadowOf(notice).getNextStartedActivity().getDataString());
        assertEquals(notice.getString(R.string.update_your_app_message), ((TextView) notice.findViewById(R.id.message_tv)).getText().toString());
        notice.findViewById(R.id.action_button).performClick(); // back from the store, the user taps Update again
        assertEquals("market://details?id=" + notice.getPackageName(), shadowOf(notice).getNextStartedActivity().getDataString());
    }
}
