package com.brabenia.streampat;

import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static com.brabenia.streampat.fragments.MusicFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.activity.ProfileActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J13: search from Main's toolbar: songs and people found, a person opened, and a search with no match. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private final String tag = "t" + System.nanoTime();

    @Test
    public void findsSongsAndPeopleOpensAPersonAndShowsNothingForNoMatch() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        MainActivity.currentSong = null; // nothing playing
        signIn(tag, "");
        String singer = signIn(tag + "s", "fullName = 'Singer " + tag + "'");
        signIn(tag + "d", "fullName = 'Drummer " + tag + "'");
        signIn(tag, null);
        for (String title : new String[]{"Rain", "Sun"})
            sql("INSERT INTO Music (ownerId, title, source, image, duration) VALUES (" + singer + ", '" + title + " " + tag + "', 'a.mp3', 'a.jpg', 200)");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.action_search).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
        View page = search.findViewById(R.id.sliding_layout);
        RecyclerView people = search.findViewById(R.id.people_rcv);

        ((EditText) search.findViewById(R.id.search_et)).setText(tag.toUpperCase());
        waitFor(() -> texts(page).contains("Rain " + tag + "|") && texts(page).contains("Sun " + tag + "|") && people.getAdapter() != null);
        String found = texts(people);
        assertTrue(found, found.contains("Singer " + tag + "|") && found.contains("Drummer " + tag + "|") && !found.contains("|" + tag + "|"));
        people.getChildAt(found.startsWith("Singer") ? 0 : 1).findViewById(R.id.chat_item_layout).performClick();
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(singer, profile.getStringExtra("userId"));

        ((EditText) search.findViewById(R.id.search_et)).setText("zq" + tag);
        waitFor(() -> search.findViewById(R.id.empty_tv).isShown() && search.findViewById(R.id.empty_people_tv).isShown());
        assertFalse(people.isShown());
    }
}
