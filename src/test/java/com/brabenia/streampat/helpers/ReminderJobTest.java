/*
 * Runs the daily reminder job by hand and checks the notification it posts against the database.
 * It adds a user who owns two songs, schedules the reminder through ReminderJob.scheduleReminder,
 * takes the resulting JobRequest by its tag and executes it through android-job's JobProxy.Common.
 * It then checks the notification's title, its content intent into MainActivity carrying the
 * song's musicId, the suggestion stored in TinyDB, and that exactly one request stays scheduled.
 * Further runs go on until a second song is suggested, and each suggestion's intent must carry its
 * own musicId.
 */
package com.brabenia.streampat.helpers;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.brabenia.streampat.activity.MainActivity;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReminderJobTest {

    /** MainActivity schedules the 7:00 reminder; android-job runs it (as its platform service does) through the Application's job creator. */
    @Test
    public void theDailyReminderShowsASuggestionForASongInTheDatabaseAndComesBackTomorrow() {
        Context context = RuntimeEnvironment.getApplication();
        String tag = "t" + System.nanoTime();
        sql("INSERT INTO Users (username) VALUES ('" + tag + "')");
        // The cross join with the two-row subquery gives two songs for the new user, titled
        // Suggested 1 and Suggested 2 followed by the tag.
        sql("INSERT INTO Music (ownerId, title) SELECT userId, CONCAT('Suggested ', n, ' " + tag + "') FROM Users, (SELECT 1 AS n UNION SELECT 2) two WHERE username = '" + tag + "'");
        new ReminderJob().scheduleReminder(context, 7, 0, 7, 30);
        // Takes the one request scheduled under this tag; iterator().next() throws if scheduling
        // added none.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag("reminderTypeFeed7").iterator().next();

        // Executes the job synchronously on this thread and returns its result, which must be
        // SUCCESS.
        assertEquals(Job.Result.SUCCESS, new JobProxy.Common(context, new JobCat("test"), request.getJobId()).executeJobRequest(request, null));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        waitFor(() -> manager.getActiveNotifications().length == 1);
        StatusBarNotification shown = manager.getActiveNotifications()[0];
        // Integer division by 100 recovers the musicId that the notification id was built from;
        // for example, id 4200 or 4207 gives 42.
        String musicId = String.valueOf(shown.getId() / 100), title = shown.getNotification().extras.getString(Notification.EXTRA_TITLE);
        assertEquals("Music suggestion: " + rows("SELECT title FROM Music WHERE musicId = " + musicId).get(0).getAsJsonObject().get("title").getAsString(), title);
        assertEquals(MainActivity.class.getName(), shadowOf(shown.getNotification().contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(musicId, String.valueOf(shadowOf(shown.getNotification().contentIntent).getSavedIntent().getIntExtra("musicId", 0)));
        assertTrue(new TinyDB(context).getString("notificationMusic").contains("\"mediaId\":\"" + musicId + "\"")); // what MainActivity plays from the push
        // After its run the job leaves exactly one request under the tag, the one for the next
        // day, not a duplicate.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("reminderTypeFeed7").size());

        // each day's suggestion opens its own song (picked at random: runs until another song came up)
        Map<Integer, Notification> suggestions = new HashMap<>(Map.of(shown.getId(), shown.getNotification()));
        // At most eight more runs, stopping as soon as two different notification ids have been
        // seen.
        for (int day = 0; day < 8 && suggestions.size() < 2; day++) {
            // Cleared first so that the wait below sees only the notification from this run.
            manager.cancelAll();
            // Read again on each pass, because a run leaves a new request in place of the one it
            // executed.
            JobRequest next = JobManager.instance().getAllJobRequestsForTag("reminderTypeFeed7").iterator().next();
            new JobProxy.Common(context, new JobCat("test"), next.getJobId()).executeJobRequest(next, null);
            waitFor(() -> manager.getActiveNotifications().length == 1);
            // Keyed by notification id, so repeats of the same song collapse into one entry.
            suggestions.put(manager.getActiveNotifications()[0].getId(), manager.getActiveNotifications()[0].getNotification());
        }
        assertEquals(2, suggestions.size());
        for (Map.Entry<Integer, Notification> suggestion : suggestions.entrySet())
            assertEquals(suggestion.getKey() / 100, shadowOf(suggestion.getValue().contentIntent).getSavedIntent().getIntExtra("musicId", 0));
    }
}
