/*
 * Builds a stream and earnings dashboard for the signed-in artist from several asynchronous
 * database queries. onCreate wires two radio groups that switch between this week and overall
 * views, then sends two stream queries that each merge rows per song into SongStat lists for the
 * two RecyclerViews, plus a Distributions query. The Distributions callback fills the shared
 * userDistribution and totalDistributions fields and only then sends the dependent revenue
 * queries, so those nested callbacks always see the fields already set. Revenue is the artist's
 * share of all streamed seconds multiplied by the weekly or total distribution amount.
 */
package com.brabenia.streampat;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.brabenia.streampat.adapters.StreamStatsAdapter;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.SongStat;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;

import java.util.ArrayList;
import java.util.Calendar;

public class StreamsAnalyticsActivity extends AppCompatActivity {
    private TextView streams_this_week_tv,
            stream_time_this_week_tv, streams_overall_tv, expect_to_receive_tv, total_earnings_tv, total_overall_stream_time_tv;
    private RecyclerView streams_rcv, streams_total_rcv;
    /**
     * Shared by three independent callbacks; whichever response arrives first hides it.
     */
    SpinKitView spinKit;
    /**
     * Distribution row for the current week and year, or null when the table has none, in which
     * case the weekly revenue query is never sent.
     */
    JsonObject userDistribution = null;
    /**
     * Captured when the activity is created, so week and year comparisons use that moment, not
     * when each response arrives.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * Sum of artistDistributions across every Distributions row, used as the pool for overall
     * revenue.
     */
    double totalDistributions = 0;
    private JsonParser parser = new JsonParser();
    private TinyDB tinyDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streams_analytics);
        setSupportActionBar(findViewById(R.id.app_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tinyDB = new TinyDB(this);

        spinKit = findViewById(R.id.spin_kit);
        streams_this_week_tv = findViewById(R.id.streams_this_week_tv);
        stream_time_this_week_tv = findViewById(R.id.stream_time_this_week_tv);
        streams_overall_tv = findViewById(R.id.streams_overall_tv);
        streams_rcv = findViewById(R.id.streams_rcv);
        streams_total_rcv = findViewById(R.id.streams_total_rcv);
        total_overall_stream_time_tv = findViewById(R.id.total_overall_stream_time_tv);
        expect_to_receive_tv = findViewById(R.id.expect_to_receive_tv);
        total_earnings_tv = findViewById(R.id.total_earnings_tv);
        streams_rcv.setLayoutManager(new LinearLayoutManager(this));
        streams_total_rcv.setLayoutManager(new LinearLayoutManager(this));

        RadioGroup streamsRadioGroup = findViewById(R.id.this_week_streams_rg);
        RadioGroup earningsRadioGroup = findViewById(R.id.earnings_rg);

        streamsRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            // Guards against the unchecked side of a change; only the newly checked button
            // switches which list is visible.
            boolean isChecked = ((RadioButton) radioGroup.findViewById(checkedId)).isChecked();

            if (isChecked) {
                switch (checkedId) {
                    case R.id.this_week_streams_cb:
                        streams_rcv.setVisibility(View.VISIBLE);
                        streams_total_rcv.setVisibility(View.GONE);
                        break;
                    case R.id.overall_streams_cb:
                        streams_rcv.setVisibility(View.GONE);
                        streams_total_rcv.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        earningsRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            boolean isChecked = ((RadioButton) radioGroup.findViewById(checkedId)).isChecked();

            if (isChecked) {
                switch (checkedId) {
                    // Weekly expected revenue and overall earnings share one spot; exactly one of
                    // the two views is shown per selection.
                    case R.id.this_week_revenue_cb:
                        expect_to_receive_tv.setVisibility(View.VISIBLE);
                        total_earnings_tv.setVisibility(View.GONE);
                        break;
                    case R.id.overall_revenue_cb:
                        expect_to_receive_tv.setVisibility(View.GONE);
                        total_earnings_tv.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });


        // The MySQL range runs from this week's Monday to today: weekday() is 0 for Monday, so on
        // a Thursday it subtracts 3 days.
        String query = "SELECT Streams.*, Music.title FROM `Streams` LEFT OUTER JOIN Music ON " +
                "Streams.musicId = Music.musicId  WHERE Music.ownerId = '" + User.getCurrentUser().getObjectId() + "'" +
                " AND streamDate >= date_sub(curdate(), interval weekday(curdate()) day) and streamDate <= curdate()";

        DatabaseRequests.query(this, query, new ResultCallback() {
            @Override
            public void onResult(String res, int status) {
                try {
                    spinKit.setVisibility(View.GONE);
                    JsonObject resultMainObj = parser.parse(res).getAsJsonObject();

                    if (resultMainObj.get("error").getAsInt() == 0) {
                        JsonArray jsonArray = resultMainObj.getAsJsonArray("object");
                        // Counts raw stream rows, so one song streamed five times adds 5 here
                        // while appearing as one list entry.
                        streams_this_week_tv.setText("Number of streams this week: " + jsonArray.size());

                        ArrayList<SongStat> arrayList = new ArrayList<>();
                        int totalStreamTime = 0;
                        // sum the stream time and merge repeated songs into one stat

                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject jo = jsonArray.get(i).getAsJsonObject();
                            // Total seconds over all rows, before per-song merging.
                            totalStreamTime += jo.get("secondsOfStreaming").getAsInt();

                            SongStat stat = new SongStat(AppUtils.getJsonString("musicId", jo), AppUtils.getJsonString("title", jo), jo.get("secondsOfStreaming").getAsInt());
                            // contains and indexOf use SongStat's equals, so rows merge into one
                            // entry only when that equality treats them as the same song; the
                            // first row creates the entry, later ones add seconds and a play.
                            if (arrayList.contains(stat)) {
                                int index = arrayList.indexOf(stat);
                                SongStat oldStatItem = arrayList.get(index);
                                oldStatItem.addTotal(jo.get("secondsOfStreaming").getAsInt());
                                oldStatItem.incrementPlays();
                                arrayList.set(index, oldStatItem);
                            } else
                                arrayList.add(stat);
                        }
                        // Seconds are converted to milliseconds for formatDuration; the long
                        // multiplier keeps large totals from overflowing int, e.g. 90 s becomes
                        // 90000 ms.
                        stream_time_this_week_tv.setText("Stream time this week: " + AppUtils.formatDuration(totalStreamTime * 1000L));
                        streams_rcv.setAdapter(new StreamStatsAdapter(StreamsAnalyticsActivity.this, arrayList));
                    }

                } catch (JsonSyntaxException ex) {
                    AppUtils.showErrorDialog(ex.toString(), res, StreamsAnalyticsActivity.this);
                }
            }
        });

        query = "SELECT Streams.*, Music.title FROM Streams LEFT OUTER JOIN Music ON Streams.musicId = " +
                "Music.musicId WHERE Music.ownerId = '" + User.getCurrentUser().getObjectId() + "'";

        // Lambda form of the same callback; inside it "this" is the activity, so it can be passed
        // as the adapter's context.
        DatabaseRequests.query(this, query, (res, status) -> {
            try {
                spinKit.setVisibility(View.GONE);
                JsonObject resultMainObj = parser.parse(res).getAsJsonObject();

                if (resultMainObj.get("error").getAsInt() == 0) {
                    JsonArray resultArray = resultMainObj.getAsJsonArray("object");
                    // Same row-count and per-song merge as the weekly query, but without a date
                    // filter, covering all of the owner's streams.
                    streams_overall_tv.setText("Total overall streams: " + resultArray.size());
                    ArrayList<SongStat> arrayList = new ArrayList<>();
                    int totalStreamTime = 0;

                    for (int i = 0; i < resultArray.size(); i++) {
                        JsonObject jo = resultArray.get(i).getAsJsonObject();
                        totalStreamTime += jo.get("secondsOfStreaming").getAsInt();

                        SongStat stat = new SongStat(AppUtils.getJsonString("musicId", jo), AppUtils.getJsonString("title", jo), jo.get("secondsOfStreaming").getAsInt());
                        if (arrayList.contains(stat)) {
                            int index = arrayList.indexOf(stat);
                            SongStat oldStatItem = arrayList.get(index);
                            oldStatItem.addTotal(jo.get("secondsOfStreaming").getAsInt());
                            oldStatItem.incrementPlays();
                            arrayList.set(index, oldStatItem);
                        } else
                            arrayList.add(stat);
                    }

                    total_overall_stream_time_tv.setText("Overall stream time: " + AppUtils.formatDuration(totalStreamTime * 1000L));
                    streams_total_rcv.setAdapter(new StreamStatsAdapter(this, arrayList));
                }
            } catch (JsonSyntaxException ex) {
                AppUtils.showErrorDialog(ex.toString(), res, this);
            }
        });

        // fetch percentage
        query = "SELECT * FROM Distributions";
        // This callback has no JsonSyntaxException handling, unlike the two stream queries.
        DatabaseRequests.query(this, query, (res, status) -> {
            spinKit.setVisibility(View.GONE);

            JsonObject jsonObject = parser.parse(res).getAsJsonObject();
            if (jsonObject.get("error").getAsInt() == 0) {
                JsonArray jsonArray = jsonObject.getAsJsonArray("object");

                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonObject obj = jsonArray.get(i).getAsJsonObject();
                    // Every row is summed, whatever its week, so totalDistributions is the whole
                    // payout pool.
                    totalDistributions += obj.get("artistDistributions").getAsDouble();

                    // If several rows match the current week and year, the last one read wins.
                    if (obj.get("weekOfYear").getAsInt() == calendar.get(Calendar.WEEK_OF_YEAR) && obj.get("theYear").getAsInt() == calendar.get(Calendar.YEAR)) {
                        userDistribution = obj;
                    }
                }

                if (userDistribution != null) {
                    // Groups all streams of the current week by owner, giving one row per artist
                    // with userStreamSeconds, the sum of that artist's streamed seconds.
                    String sql = "SELECT Streams.*, Users.*, Music.musicId, SUM(secondsOfStreaming) AS userStreamSeconds FROM Streams " +
                            "LEFT OUTER JOIN Music ON Music.musicId = Streams.musicId " +
                            "LEFT OUTER JOIN Users ON Users.userId = Music.ownerId WHERE weekOfYear = '" + calendar.get(Calendar.WEEK_OF_YEAR) + "' AND theYear = '" + calendar.get(Calendar.YEAR) + "'" +
                            " GROUP BY Users.userId";

                    DatabaseRequests.query(this, sql, (result, status2) -> {
                        JsonObject jo = parser.parse(result).getAsJsonObject();

                        if (jo.get("error").getAsInt() == 0) {
                            JsonArray streamArray = jo.getAsJsonArray("object");
                            int totalStreamSeconds = 0;
                            JsonObject userJo = null;
                            for (int i = 0; i < streamArray.size(); i++) {
                                JsonObject row = streamArray.get(i).getAsJsonObject();
                                // Sums every artist's weekly seconds to form the denominator of
                                // the share.
                                totalStreamSeconds += row.get("userStreamSeconds").getAsInt();
                                // Matches the signed-in user's row case-insensitively.
                                if (AppUtils.getJsonString("userId", row).equalsIgnoreCase(User.getCurrentUser().getObjectId())) {
                                    userJo = row;
                                }
                            }

                            if (userJo != null) {
                                // Share of the week's listening, e.g. 1800 of 7200 seconds gives
                                // 0.25; with a distribution of 1000 that yields KES 250.00 after
                                // rounding to 2 decimals.
                                double percentage = userJo.get("userStreamSeconds").getAsDouble() / totalStreamSeconds;
                                double revenue = percentage * userDistribution.get("artistDistributions").getAsDouble();
                                expect_to_receive_tv.setText("KES " + AppUtils.roundToDecimals(revenue, 2));
                            }
                            // The tutorial is tried after every successful weekly response, even
                            // when the user has no row; TinyDB makes it show only once.
                            showEarningsTutorial();
                        }
                    });
                }

                // overall
                String sql = "SELECT Streams.*, Users.*, Music.musicId, SUM(secondsOfStreaming) AS userStreamSeconds FROM Streams " +
                        "LEFT OUTER JOIN Music ON Music.musicId = Streams.musicId " +
                        "LEFT OUTER JOIN Users ON Users.userId = Music.ownerId  " +
                        " GROUP BY Users.userId";

                // Overall revenue query, sent whenever the Distributions query succeeds, whether
                // or not a current-week row was found.
                DatabaseRequests.query(this, sql, (result, status2) -> {
                    JsonObject jo = parser.parse(result).getAsJsonObject();

                    if (jo.get("error").getAsInt() == 0) {
                        JsonArray streamArray = jo.getAsJsonArray("object");
                        int totalStreamSeconds = 0;
                        JsonObject userJo = null;
                        for (int i = 0; i < streamArray.size(); i++) {
                            JsonObject row = streamArray.get(i).getAsJsonObject();
                            totalStreamSeconds += row.get("userStreamSeconds").getAsInt();
                            if (AppUtils.getJsonString("userId", row).equalsIgnoreCase(User.getCurrentUser().getObjectId())) {
                                userJo = row;
                            }
                        }

                        if (userJo != null) {
                            double percentage = userJo.get("userStreamSeconds").getAsDouble() / totalStreamSeconds;
                            // Uses the all-time pool: a share of 0.1 of all streamed seconds with
                            // a pool of 5000 gives KES 500.00.
                            double revenue = percentage * totalDistributions;
                            total_earnings_tv.setText("KES " + AppUtils.roundToDecimals(revenue, 2));
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs once per install because the flag is stored before the tutorial is shown; it points at
     * the weekly revenue view.
     */
    private void showEarningsTutorial() {
        if (!tinyDB.getBoolean("earningsTut")) {
            tinyDB.putBoolean("earningsTut", true);
            ShowcaseView.Builder builder = new ShowcaseView.Builder(this);
            builder.setStyle(R.style.CustomShowcaseTheme);
            builder.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(expect_to_receive_tv));
            ShowcaseView tut = builder.build();
            tut.setContentTitle("Monitor your weekly earnings");
            tut.setContentText("You can view your streaming earnings on this section. We usually distribute streaming earnings on a weekly basis.");
            tut.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.generic_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up simply closes this screen, returning to whatever activity started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
