/*
 * Tests the notifications screen under Robolectric, with rows inserted through SQL. Two users are
 * signed in, and the second one stays current. Three notifications are inserted: two for the
 * current user, two hours and five minutes old, and a newer one for the other user. Main's unseen
 * badge must show. The list opened from Main must hold only the current user's two, newest first.
 * Opening the list must mark them seen, while the other user's stays unseen. A fresh Main then
 * hides the badge, and a third, new user gets the empty message.
 */
package com.brabenia.streampat;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.activity.MainActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J27: the notifications screen lists the user's notifications, newest first, and marks them seen, which clears the unseen badge. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {
    private final String tag = "t" + System.nanoTime();

    @Test
    public void theUsersNotificationsAreListedAndMarkedSeen() {
        String otherId = signIn(tag + "b", "");
        // Signed in last, so this user is current for the screens below.
        String userId = signIn(tag, "");
        sql("INSERT INTO Notifications (senderId, receiverId, message, createdAt) VALUES (" + otherId + ", " + userId + ", 'liked your song', NOW() - INTERVAL 2 HOUR), ("
                + otherId + ", " + userId + ", 'commented on your song', NOW() - INTERVAL 5 MINUTE), (" + userId + ", " + otherId + ", 'not for you', NOW())");
        Robolectric.setupContentProvider(PicassoProvider.class); // the platform installs it from Picasso's manifest
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.not_seen_notifications_iv).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.notifications_iv).performClick();
        // Built from the Intent that Main recorded when its notifications icon was clicked.
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class, org.robolectric.Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = activity.findViewById(R.id.notifications_rcv);
        waitFor(() -> list.getAdapter() != null);
        // Laid out 1000 by 5000, tall enough that every row becomes a child of the list.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        // Only the current user's two notifications are listed; child 0 is the five-minute-old
        // one.
        assertEquals(2, list.getChildCount());
        assertEquals("commented on your song", ((TextView) list.getChildAt(0).findViewById(R.id.message_tv)).getText().toString());
        assertEquals("liked your song", ((TextView) list.getChildAt(1).findViewById(R.id.message_tv)).getText().toString());
        waitFor(() -> rows("SELECT id FROM Notifications WHERE seen = 0 AND receiverId = " + userId).size() == 0);
        assertEquals(1, rows("SELECT id FROM Notifications WHERE seen = 0 AND receiverId = " + otherId).size());

        // A new Main instance reads the badge state again, now that this user has nothing unseen.
        MainActivity back = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> back.findViewById(R.id.not_seen_notifications_iv).getVisibility() == View.GONE);

        // A user with no notifications at all.
        signIn(tag + "c", "");
        NotificationsActivity empty = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        waitFor(() -> empty.findViewById(R.id.no_items_to_display_tv).getVisibility() == View.VISIBLE);
    }
}
