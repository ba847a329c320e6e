/*
 * Checks the artist's analytics screens against the back end. Each test signs in a fresh user,
 * seeds its own rows through raw SQL and builds the activity with Robolectric. It then polls with
 * waitFor until the asynchronous loads fill the text views and compares what is shown with values
 * worked out from the seeded rows. The first test runs the same stream and earnings checks on both
 * AnalyticsActivity and StreamsAnalyticsActivity, then switches the radio group to album sales.
 * The other two cover a stream total above the int range of milliseconds, and earnings that must
 * survive the fragment's view being rebuilt.
 */
package com.brabenia.streampat;

import static com.brabenia.streampat.TestBackend.rows;
import static com.brabenia.streampat.TestBackend.signIn;
import static com.brabenia.streampat.TestBackend.sql;
import static com.brabenia.streampat.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brabenia.streampat.helpers.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** J26: an artist's streams this week and overall, expected earnings, and album sales, per song and per album. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsActivityTest {
    /**
     * Unique per test instance, so the usernames and titles built from it match only this test's
     * rows in the shared database.
     */
    private final String tag = "t" + System.nanoTime();
    /**
     * The seeded stream and distribution rows carry this week number from the device calendar,
     * while the year comes from YEAR(CURDATE()) in the database.
     */
    private final int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);

    /**
     * Throws if the id is absent (null view) or not a TextView, so callers ask only for ids the
     * screen is known to hold.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Each row of the list as "title number time". */
    private static List<String> lines(Activity activity, int id) {
        // A Robolectric activity is not laid out by itself, so measuring and laying out by hand
        // makes the RecyclerView bind its rows; only laid-out children are counted, and rows
        // beyond 5000 pixels of height would be left out.
        RecyclerView list = activity.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            lines.add(((TextView) list.getChildAt(i).findViewById(R.id.title_tv)).getText() + " " + ((TextView) list.getChildAt(i).findViewById(R.id.number_tv)).getText()
                    + " " + ((TextView) list.getChildAt(i).findViewById(R.id.stream_time_tv)).getText());
        return lines;
    }

    /**
     * The query must name its value n and return at least one row, because only the first row is
     * read.
     */
    private static double number(String sql) {
        return rows(sql).get(0).getAsJsonObject().get("n").getAsDouble();
    }

    @Test
    public void streamsEarningsAndAlbumSalesOfTheArtist() {
        String artistId = signIn(tag, "");
        // Two albums of the artist, x at 200 and y at 300.
        sql("INSERT INTO Collections (collectionName, artistId, price, forStream) VALUES ('" + tag + "x', " + artistId + ", 200, 0), ('" + tag + "y', " + artistId + ", 300, 0)");
        // One song per album, titled "Song " plus the album name, so the songs are Song <tag>x and
        // Song <tag>y.
        sql("INSERT INTO Music (ownerId, title, collectionId) SELECT " + artistId + ", CONCAT('Song ', collectionName), collectionId FROM Collections WHERE artistId = " + artistId);
        String musicX = "(SELECT musicId FROM Music WHERE title = 'Song " + tag + "x')", musicY = "(SELECT musicId FROM Music WHERE title = 'Song " + tag + "y')";
        // This week of this year: x streamed 60 s and 30 s, y 45 s, giving 3 streams and 135 s.
        // The x row in week 0 of 2000 adds to the overall count only, and the musicId 0 row
        // belongs to no song of this artist.
        sql("INSERT INTO Streams (musicId, secondsOfStreaming, weekOfYear, theYear, streamDate) VALUES (" + musicX + ", 60, " + week + ", YEAR(CURDATE()), CURDATE()), ("
                + musicX + ", 30, " + week + ", YEAR(CURDATE()), CURDATE()), (" + musicY + ", 45, " + week + ", YEAR(CURDATE()), CURDATE()), ("
                + musicX + ", 100, 0, 2000, CURDATE() - INTERVAL 40 DAY), (0, 500, " + week + ", 2000, CURDATE() - INTERVAL 40 DAY)"); // the same week of another year
        // Earnings this week must use the 1000 of this year, not the 7000 of the same week in
        // 2000.
        sql("INSERT INTO Distributions (weekOfYear, theYear, artistDistributions) VALUES (" + week + ", YEAR(CURDATE()), 1000), (" + week + ", 2000, 7000)");
        // UNION ALL keeps the second, identical row for x; plain UNION would merge the two, so x
        // has two sales and y one.
        sql("INSERT INTO Payments (payerId, collectionId, amount, paymentType) SELECT " + artistId + ", collectionId, price, 1 FROM Collections WHERE artistId = "
                + artistId + " UNION ALL SELECT " + artistId + ", collectionId, price, 1 FROM Collections WHERE collectionName = '" + tag + "x'");

        // Both screens are expected to show the same figures.
        for (Class<? extends Activity> screen : List.of(AnalyticsActivity.class, StreamsAnalyticsActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // The figures arrive asynchronously; the test waits until both earnings views carry
            // their KES prefix and the overall count is filled.
            waitFor(() -> text(activity, R.id.expect_to_receive_tv).startsWith("KES") && text(activity, R.id.total_earnings_tv).startsWith("KES")
                    && text(activity, R.id.streams_overall_tv).length() > 0);
            assertEquals("Number of streams this week: 3", text(activity, R.id.streams_this_week_tv));
            // 135 s of streaming this week, passed to formatDuration as 135000 milliseconds.
            assertEquals("Stream time this week: " + AppUtils.formatDuration(135000), text(activity, R.id.stream_time_this_week_tv));
            // The three streams of this week plus the x stream of week 0 in 2000 give 4.
            assertEquals("Total overall streams: 4", text(activity, R.id.streams_overall_tv));
            // Per song, only this week's streams count: x shows 2 and 90 s, not its 3 overall; y
            // shows 1 and 45 s.
            assertEquals(List.of("Song " + tag + "x 2 " + AppUtils.formatDuration(90000), "Song " + tag + "y 1 " + AppUtils.formatDuration(45000)), lines(activity, R.id.streams_rcv));
            // The artist's 135 s divided by every artist's seconds this week times the newest
            // distribution for this week. The database is shared, so the total is read rather than
            // fixed; with only these rows it is 135 / 135 * 1000 = 1000. number returns a double,
            // so the division is not integer division.
            double weekShare = 135 / number("SELECT SUM(secondsOfStreaming) AS n FROM Streams WHERE weekOfYear = " + week + " AND theYear = YEAR(CURDATE())")
                    * number("SELECT artistDistributions AS n FROM Distributions WHERE weekOfYear = " + week + " AND theYear = YEAR(CURDATE()) ORDER BY id DESC LIMIT 1");
            assertEquals("KES " + AppUtils.roundToDecimals(weekShare, 2), text(activity, R.id.expect_to_receive_tv));
        }

        AnalyticsActivity activity = Robolectric.buildActivity(AnalyticsActivity.class).setup().get();
        ((RadioGroup) activity.findViewById(R.id.analytics_rg)).check(R.id.album_sales_rb);
        waitFor(() -> activity.findViewById(R.id.ablum_sales_rcv) != null && ((RecyclerView) activity.findViewById(R.id.ablum_sales_rcv)).getAdapter() != null
                && lines(activity, R.id.ablum_sales_rcv).size() == 2);
        // x: 2 sales * 200 * 0.8 = 320.0; y: 1 * 300 * 0.8 = 240.0.
        assertEquals(List.of(tag + "x 2 KES 320.0", tag + "y 1 KES 240.0"), lines(activity, R.id.ablum_sales_rcv)); // the artist's 80 % of each sale
    }

    @Test
    public void streamTimeOfAHitSongAddsUpPastTwoMillionSeconds() {
        String artistId = signIn(tag, "");
        sql("INSERT INTO Music (ownerId, title) VALUES (" + artistId + ", 'Hit " + tag + "')");
        // 10000 plays of 220 s give 2,200,000 s, or 2,200,000,000 ms, above Integer.MAX_VALUE of
        // 2,147,483,647.
        sql("INSERT INTO Streams (musicId, secondsOfStreaming, weekOfYear, theYear, streamDate) SELECT musicId, 220, " + week
                + ", YEAR(CURDATE()), CURDATE() FROM Music JOIN seq_1_to_10000 WHERE title = 'Hit " + tag + "'"); // ten thousand plays of a 220-second song
        Activity activity = Robolectric.buildActivity(StreamsAnalyticsActivity.class).setup().get();
        // Both counts must reach 10000 before the times are read.
        waitFor(() -> text(activity, R.id.streams_this_week_tv).endsWith("10000") && text(activity, R.id.streams_overall_tv).endsWith("10000"));
        String time = AppUtils.formatDuration(2_200_000_000L);
        assertEquals("Stream time this week: " + time, text(activity, R.id.stream_time_this_week_tv));
        // Every play is this week, so the overall time equals this week's time.
        assertEquals("Overall stream time: " + time, text(activity, R.id.total_overall_stream_time_tv));
        assertEquals(List.of("Hit " + tag + " 10000 " + time), lines(activity, R.id.streams_rcv));
    }

    @Test
    public void earningsTakeThisYearsWeekAndStayWhenTheStreamsViewIsMadeAgain() {
        String artistId = signIn(tag, "");
        // The year here comes from the device calendar rather than from the database.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        sql("INSERT INTO Music (ownerId, title) VALUES (" + artistId + ", 'Long " + tag + "')");
        String music = "(SELECT musicId FROM Music WHERE title = 'Long " + tag + "')";
        // 60 s this week plus 2,200,000 s in 2000 make 2,200,060 s overall, about 25.5 days.
        sql("INSERT INTO Streams (musicId, secondsOfStreaming, weekOfYear, theYear, streamDate) VALUES (" + music + ", 60, " + week + ", " + year + ", CURDATE()), ("
                + music + ", 2200000, 0, 2000, CURDATE() - INTERVAL 40 DAY)"); // over 25 days in all
        // The fractional 1000.5 checks that cents are kept; last year's 5000 for the same week
        // must not be used.
        sql("INSERT INTO Distributions (weekOfYear, theYear, artistDistributions) VALUES (" + week + ", " + year + ", 1000.5), (" + week + ", " + (year - 1) + ", 5000)");

        AnalyticsActivity activity = Robolectric.buildActivity(AnalyticsActivity.class).setup().get();
        waitFor(() -> text(activity, R.id.expect_to_receive_tv).startsWith("KES") && text(activity, R.id.total_earnings_tv).startsWith("KES")
                && text(activity, R.id.total_overall_stream_time_tv).length() > 0);
        // 2,200,060 s shown as 2,200,060,000 milliseconds.
        assertEquals("Overall stream time: " + AppUtils.formatDuration(2200060000L), text(activity, R.id.total_overall_stream_time_tv));
        // With no other streams this week this gives 60 / 60 * 1000.5 = 1000.5.
        double weekShare = 60 / number("SELECT SUM(secondsOfStreaming) AS n FROM Streams WHERE weekOfYear = " + week + " AND theYear = " + year)
                * number("SELECT artistDistributions AS n FROM Distributions WHERE weekOfYear = " + week + " AND theYear = " + year + " ORDER BY id DESC LIMIT 1");
        assertEquals("KES " + AppUtils.roundToDecimals(weekShare, 2), text(activity, R.id.expect_to_receive_tv));

        String earnings = text(activity, R.id.total_earnings_tv);
        // The artist's seconds over all seconds in Streams, times all distributions summed, read
        // at assertion time because other tests add rows too.
        double overall = 2200060 / number("SELECT SUM(secondsOfStreaming) AS n FROM Streams") * number("SELECT SUM(artistDistributions) AS n FROM Distributions");
        assertEquals("KES " + AppUtils.roundToDecimals(overall, 2), earnings); // every week's distribution to the cent
        // Detaching and attaching with commitNow runs at once and rebuilds the fragment's view;
        // the earnings shown afterwards must equal the text saved before.
        Fragment streams = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        activity.getSupportFragmentManager().beginTransaction().detach(streams).commitNow(); // as when it comes back from the back stack
        activity.getSupportFragmentManager().beginTransaction().attach(streams).commitNow();
        waitFor(() -> text(activity, R.id.total_earnings_tv).startsWith("KES"));
        assertEquals(earnings, text(activity, R.id.total_earnings_tv));
    }
}
