/*
 * Walks the app screen by screen and saves one PNG per screen, numbered in the order taken.
 * Robolectric only records the activities a screen starts, so start reads each recorded Intent and
 * builds that activity itself, and it fails as soon as a screen starts nothing. Intro screens are
 * advanced by clicking their buttons, and the video screen by clicking its layout. The main screen
 * is captured only after its song list has filled, the main looper has been run alongside real
 * time, and its tips have been closed; then each of the pager's four pages is captured. The shots
 * counter is the only state the methods share.
 */
package com.brabenia.streampat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brabenia.streampat.activity.SplashActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start under Robolectric as the host (not a test: scripts/start.sh runs it with -Dtest=Launcher). Boots the app, starts
 * its launcher activity and follows what each screen starts, as a user's taps would, to Main and its four tabs; a screenshot
 * of each screen goes to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    /**
     * Count of screenshots taken so far; shot increments it before use, so file names start at 01
     * and sort in capture order.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class); // the platform installs it from Picasso's manifest
        // shot returns its activity, so the splash screen is captured and then becomes the first
        // screen whose started Intent is read.
        Activity activity = shot(Robolectric.buildActivity(SplashActivity.class).setup().get());
        while (true) {
            // The next screen is read from the current activity's shadow, where Robolectric
            // records starts instead of carrying them out.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) throw new IllegalStateException(activity.getClass().getSimpleName() + " started nothing");
            // The class is loaded by the name in the Intent's component and built with that
            // Intent, so the extras the previous screen set reach it.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // The main screen is not captured here; it is captured below, once its content and
            // tips have settled.
            if (activity.getClass().getSimpleName().equals("MainActivity")) break;
            shot(activity);
            if (activity instanceof IntroActivity) {
                // Four rounds, each clicking whichever visible button reads exactly NEXT or DONE
                // and then capturing the screen; button returns null when none is found, and the
                // click then throws.
                for (int i = 0; i < 4; i++) shot(button(activity.getWindow().getDecorView(), "NEXT|DONE"), activity);
            } else if (activity.getClass().getSimpleName().equals("IntroVideoActivity")) {
                // The loop's next pass expects this click to have started the following screen.
                activity.findViewById(R.id.constraintLayout).performClick();
            }
        }
        ViewPager pager = activity.findViewById(R.id.view_pager);
        RecyclerView songs = activity.findViewById(R.id.musicList);
        // The main screen counts as loaded once the song list has an adapter with at least one
        // row.
        TestBackend.waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getItemCount() > 0);
        settle(); // the album rows come 5 s later on a first run, the pictures and the first-run tip meanwhile
        settle();
        // Each pass clicks the first visible OK button found and then settles, so that a following
        // tip can appear; the loop ends when no visible OK is left.
        for (Button ok; (ok = button(activity.getWindow().getDecorView(), "OK")) != null; settle()) ok.performClick(); // first-run tips
        shot(activity);
        // Page 0 was captured above; pages 1 to 3 are selected without animation and each is
        // captured after settling.
        for (int tab = 1; tab < 4; tab++) {
            pager.setCurrentItem(tab, false);
            settle();
            shot(activity);
        }
    }

    /**
     * Runs 300 rounds of advancing the main looper by 10 ms and sleeping 10 ms, so about 3 s pass
     * both on the simulated clock and in real time. Work on other threads gets real time to finish
     * and post back, and the looper then runs what it posted.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the clock moves on with real time
            Thread.sleep(10);
        }
    }

    /**
     * Depth-first search from view for the first Button that is shown and whose whole text matches
     * label as a regular expression, so "NEXT|DONE" matches either word exactly; returns null when
     * no button matches.
     */
    private static Button button(View view, String label) {
        if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().matches(label)) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * press must not be null; it is clicked before the capture.
     */
    private void shot(Button press, Activity activity) throws Exception {
        press.performClick();
        shot(activity);
    }

    /**
     * Idles the main looper so pending posts run, then draws the decor view at its current size
     * and writes it as a PNG to target/screens/NN-ClassName.png, creating the folder if needed.
     * PNG is lossless, so the quality of 100 is ignored.
     */
    private Activity shot(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        String name = String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(new java.util.Date() + " screenshot " + new File(dir, name));
        return activity;
    }
}
