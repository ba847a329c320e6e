/*
 * Robolectric tests for the app's smaller screens. The first test builds several screens and
 * checks that each has set a single content view, and that the about screen shows the package
 * version. The second uploads a generated video through the Retrofit UploadService and finds its
 * Videos row by the run's tag. It then saves that row under "viewedVideo" for a signed-in
 * subscriber and watches the player's button go from pause back to play. Last, it opens the intro
 * screen and starts it with a click. The until helper does the waiting for both players by moving
 * the main looper's clock.
 */
package com.brabenia.streampat;

import static com.brabenia.streampat.TestBackend.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brabenia.streampat.activity.AboutActivity;
import com.brabenia.streampat.activity.IntroVideoActivity;
import com.brabenia.streampat.activity.OtherPersonProfileActivity;
import com.brabenia.streampat.activity.SettingsActivity;
import com.brabenia.streampat.api.ApiClient;
import com.brabenia.streampat.api.ApiResponse;
import com.brabenia.streampat.api.UploadService;
import com.brabenia.streampat.helpers.FileStorage;
import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** J32: the small screens open; a video uploaded through the Retrofit client plays in its screen, and the intro plays. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    /**
     * The application context; it supplies the package name and version and is where the viewed
     * video is saved.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every run gets its own nanoTime tag, used as
     * title, file names, token and username so the SQL lookups match only this run's rows.
     */
    private final String tag = "t" + System.nanoTime();

    @Test
    public void smallScreensOpen() throws Exception {
        // setup() takes each screen through create, start and resume; a child count of exactly 1
        // under android.R.id.content means the screen set its layout once.
        for (Class<? extends Activity> screen : Arrays.asList(TermsActivity.class, SettingsActivity.class, OtherPersonProfileActivity.class, TestNotActivity.class))
            assertEquals(1, ((ViewGroup) Robolectric.buildActivity(screen).setup().get().findViewById(android.R.id.content)).getChildCount());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The label is "Version " plus the PackageManager's versionName, e.g. versionName "1.2"
        // must show as "Version 1.2".
        assertEquals("Version " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName,
                ((TextView) about.findViewById(R.id.version_tv)).getText().toString());
    }

    /** Idles (moving the clock) until the player's button shows the drawable: ic_pause while playing, ic_play when it stopped. */
    private static void until(ImageButton button, int drawable) {
        // At most 400 rounds of 50 ms virtual time plus 10 ms real sleep (20 s on the looper
        // clock, about 4 s real), compared by the resource id the button's drawable was created
        // from.
        for (int i = 0; i < 400 && shadowOf(button.getDrawable()).getCreatedFromResId() != drawable; i++) {
            // The main looper is paused in tests, so its clock must be moved on for the player's
            // delayed posts to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep gives the player's background threads time to decode between
                // looper steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // If the loop ran out, this assert fails and shows which drawable was expected.
        assertEquals(drawable, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anUploadedVideoPlaysInItsScreenAndTheIntroPlays() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class); // the platform installs it from Picasso's manifest
        Map<String, RequestBody> parts = new HashMap<>();
        parts.put("video\"; filename=\"clip.mp4", RequestBody.create(MediaType.parse("video/mp4"), TestMedia.video(tag + ".mp4")));
        parts.put("thumbnail\"; filename=\"thumb.png", RequestBody.create(MediaType.parse("image/png"), TestMedia.picture(tag + ".png")));
        // The title is the tag, which is how the Videos row is found below.
        parts.put("title", RequestBody.create(MediaType.parse("text/plain"), tag));
        // execute() runs the call on the test thread, so the answer is already here without
        // waiting on the looper.
        ApiResponse answer = ApiClient.createClient().create(UploadService.class).uploadVideo("Bearer " + tag, parts).execute().body();
        assertEquals(1, answer.getSuccess());
        // get(0) throws if the upload made no row.
        JsonObject video = rows("SELECT * FROM Videos WHERE title = '" + tag + "'").get(0).getAsJsonObject();
        assertTrue(video.get("source").getAsString().endsWith("clip.mp4") && video.get("thumbnail").getAsString().endsWith("thumb.png"));

        // Must run before the screen is built, since the screen reads the current user during
        // setup.
        TestBackend.signIn(tag, "hasActiveSubscription = 1");
        FileStorage.saveObject(context, "viewedVideo", video.toString()); // as VideoAdapter opens it
        // Built only after the row is saved under "viewedVideo", since the screen loads it during
        // setup.
        ActivityController<ViewVideoActivity> screen = Robolectric.buildActivity(ViewVideoActivity.class).setup();
        // Child 1 of the player view is taken as its play/pause button.
        ImageButton button = (ImageButton) ((ViewGroup) screen.get().findViewById(R.id.andExoPlayerView)).getChildAt(1);
        until(button, R.drawable.ic_pause);
        // The clip from TestMedia.video lasts 2 s, so the icon turns back to play once it ends.
        until(button, R.drawable.ic_play); // played to its end
        screen.pause().stop().destroy(); // the view lets its player go

        ActivityController<IntroVideoActivity> intro = Robolectric.buildActivity(IntroVideoActivity.class).setup();
        button = (ImageButton) ((ViewGroup) intro.get().findViewById(R.id.andExoPlayerView)).getChildAt(1);
        // The click starts the intro, so the wait below proves it is playing.
        button.performClick();
        until(button, R.drawable.ic_pause);
        intro.pause().stop().destroy();
    }
}
