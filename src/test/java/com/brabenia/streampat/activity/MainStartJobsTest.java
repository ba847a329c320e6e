/*
 * Checks two things that MainActivity starts besides its UI: the daily suggestion jobs, and, after
 * a fresh sign-up, matching the device's contacts against users. DeviceContacts answers contact
 * queries from its static numbers array and is registered under the contacts authority before Main
 * starts. The first test reads the scheduled job requests by tag and checks their time window. The
 * second inserts two users whose numbers match the contacts and waits for their notifications and
 * a single push. It then checks the normalised numbers saved in TinyDB.
 */
package com.brabenia.streampat.activity;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.brabenia.streampat.TestBackend;
import com.brabenia.streampat.helpers.TinyDB;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** What Main starts besides its screen: the daily suggestion reminders (J30) and the contacts sync (J31). */
@RunWith(RobolectricTestRunner.class)
public class MainStartJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String tag = "t" + System.nanoTime();

    /** The device's contacts provider: contact ids and their phone numbers, as the contacts app keeps them. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Static, so the test can fill it before Robolectric creates the provider; each query
         * serves its current contents, and an empty array yields empty cursors.
         */
        static String[] numbers = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The phones table is recognised by its path ending; any other URI is answered as the
            // contact list, with ids only.
            boolean phones = uri.getPath().endsWith("/phones");
            // data1 is the contacts column for the number; ids start at 1 in both tables, so
            // contact i matches phone row i.
            MatrixCursor cursor = new MatrixCursor(phones ? new String[]{"contact_id", "data1"} : new String[]{"_id"});
            for (int i = 0; i < numbers.length; i++) cursor.addRow(phones ? new Object[]{i + 1, numbers[i]} : new Object[]{i + 1});
            return cursor;
        }

        /**
         * Returns true, so the provider counts as loaded.
         */
        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing and report nothing.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class); // the platform installs it from Picasso's manifest
    }

    @Test
    public void mainSchedulesTheMorningAndEveningSuggestions() {
        TestBackend.signIn(tag, "");
        // Setting up Main schedules the jobs read below.
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int hour : new int[]{7, 19}) {
            // One request is taken per tag, and the tag ends in the hour, 7 or 19.
            JobRequest request = JobManager.instance().getAllJobRequestsForTag("reminderTypeFeed" + hour).iterator().next();
            Calendar at = Calendar.getInstance();
            // The window opens getStartMs after the request was scheduled, so the sum gives the
            // wall-clock start.
            at.setTimeInMillis(request.getScheduledAt() + request.getStartMs());
            // Compared as "hour:minute" with no padding, so 7:00 reads "7:0".
            assertEquals(hour + ":0", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
            // The start falls within the next day, allowing a minute for time that passed during
            // the test.
            assertTrue(at.getTimeInMillis() > System.currentTimeMillis() - 60_000 && at.getTimeInMillis() < System.currentTimeMillis() + 86_400_000);
            // The window is 30 minutes wide, give or take a second.
            assertEquals(30 * 60_000, request.getEndMs() - request.getStartMs(), 1000);
            assertEquals(JobRequest.NetworkType.CONNECTED, request.requiredNetworkType());
        }
    }

    @Test
    public void aNewUserSContactsWhoUseTheAppAreTold() {
        // Eight-digit suffixes taken from the clock make both numbers unique to this run; dividing
        // by 7 makes it unlikely that the second equals the first.
        String d1 = String.format("%08d", System.nanoTime() % 100_000_000), d2 = String.format("%08d", (System.nanoTime() / 7) % 100_000_000);
        // Users b and c own the numbers and push tokens that carry the tag, so their rows can be
        // found below.
        sql("INSERT INTO Users (username, phoneNumber, firebaseToken) VALUES ('" + tag + "b', '+2547" + d1 + "', 'tok" + tag + "b'), ('"
                + tag + "c', '+2547" + d2 + "', 'tok" + tag + "c')");
        // a local number with spaces, an international one with dashes, and a number too short to be one
        DeviceContacts.numbers = new String[]{"07" + d1.substring(0, 2) + " " + d1.substring(2, 5) + " " + d1.substring(5), "+254-7" + d2, "12-34"};
        // Registers the provider under the contacts authority, so contact queries reach it.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Signed in last, so the new user is current when Main starts.
        String newUser = TestBackend.signIn(tag + "a", "fullName = 'Ann New'");

        // The fromNewUserSignUp extra is what makes Main run the sync here.
        Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).putExtra("fromNewUserSignUp", true)).setup();
        String told = "SELECT Users.username FROM Notifications JOIN Users ON Users.userId = receiverId WHERE senderId = " + newUser
                + " AND notificationType = 4 ORDER BY username";
        String pushed = "SELECT registrationIds FROM PushSends WHERE payload LIKE '%One of your contacts, Ann New%' AND registrationIds LIKE '%" + tag + "%'";
        // The notices and the push arrive asynchronously, so both are polled for together.
        waitFor(() -> rows(told).size() == 2 && rows(pushed).size() == 1);
        assertEquals("[{\"username\":\"" + tag + "b\"},{\"username\":\"" + tag + "c\"}]", rows(told).toString());
        String ids = rows(pushed).get(0).getAsJsonObject().get("registrationIds").getAsString();
        // A single push carries both contacts' tokens.
        assertTrue(ids, ids.contains("tok" + tag + "b") && ids.contains("tok" + tag + "c"));
        // Both accepted numbers are saved as +2547 followed by eight digits, in contact order, and
        // "12-34" is dropped; with d1 = 12345678, "0712 345 678" becomes "+254712345678".
        assertEquals("+2547" + d1 + ",+2547" + d2, new TinyDB(context).getString("localPhoneNumbers"));
    }
}
