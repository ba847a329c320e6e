/*
 * Builds the artist's streaming and earnings dashboard from four or five queries. Two queries list
 * the artist's streams, one for this week and one for all time. Each is grouped per song, with
 * play counts and total listening time. A third query loads every distribution row. Its callback
 * sums them, picks out the row for the current week and year, and then fires per-artist second-sum
 * queries. These turn the artist's share of all stream seconds into "KES" amounts for this week
 * and overall. Radio groups toggle between the weekly and overall views, and the first
 * weekly-earnings result can trigger a one-time tutorial overlay.
 */
package com.brabenia.streampat.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.brabenia.streampat.R;
import com.brabenia.streampat.adapters.StreamStatsAdapter;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.SongStat;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;

import java.util.ArrayList;
import java.util.Calendar;

public class StreamAnalyticsFragment extends Fragment implements View.OnClickListener {

    private Context context;
    private TinyDB tinyDB;

    private RecyclerView streams_rcv, streams_total_rcv;


    private JsonParser parser = new JsonParser();
    private SpinKitView spin_kit;
    private TextView streams_this_week_tv, streams_overall_tv, total_overall_stream_time_tv , expect_to_receive_tv , total_earnings_tv , stream_time_this_week_tv;
    /**
     * Set by the distributions callback to the row matching the current week and year, then read
     * inside the nested weekly-earnings callback. It stays null when no row matches.
     */
    private JsonObject thisWeekDistributionObject = null;
    /**
     * Captured once when the fragment is created. Week and year comparisons use this instant, not
     * the time each reply arrives.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Sum of artistDistributions over every distribution row. It is reset before each summation,
     * and the all-time earnings callback depends on it having been filled first.
     */
    private double totalArtistDistributions = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stream_analytics, container, false);

        context = getActivity();

        tinyDB = new TinyDB(context);
        spin_kit = rootView.findViewById(R.id.spin_kit);

        streams_this_week_tv = rootView.findViewById(R.id.streams_this_week_tv);
        stream_time_this_week_tv = rootView.findViewById(R.id.stream_time_this_week_tv);
        streams_overall_tv = rootView.findViewById(R.id.streams_overall_tv);
        streams_rcv = rootView.findViewById(R.id.streams_rcv);
        streams_total_rcv = rootView.findViewById(R.id.streams_total_rcv);
        total_overall_stream_time_tv = rootView.findViewById(R.id.total_overall_stream_time_tv);
        expect_to_receive_tv = rootView.findViewById(R.id.expect_to_receive_tv);
        total_earnings_tv = rootView.findViewById(R.id.total_earnings_tv);

        streams_rcv.setLayoutManager(new LinearLayoutManager(context));
        streams_total_rcv.setLayoutManager(new LinearLayoutManager(context));

        RadioGroup streamsRadioGroup = rootView.findViewById(R.id.this_week_streams_rg);
        RadioGroup earningsRadioGroup = rootView.findViewById(R.id.earnings_rg);
        // Only one of the two stream lists is visible at a time. Both lists are filled in the
        // background regardless of which option is checked.
        streamsRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {

            RadioButton rb = group.findViewById(checkedId);
            if (rb.isChecked()) {


                // Show the stream list that matches the selected option.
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


        // Swaps which earnings text view is shown. Both values are computed either way.
        earningsRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {

            RadioButton rb = group.findViewById(checkedId);
            if (rb.isChecked()) {


                // Show the earnings that match the selected option.
                switch (checkedId) {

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
        // The date range runs from the Monday of the current week to today. In MySQL, weekday()
        // returns 0 for Monday, so subtracting that many days from curdate() lands on Monday.
        DatabaseRequests.query(context, "SELECT Streams.*, Music.title FROM `Streams` " +
                "LEFT OUTER JOIN Music ON Streams.musicId = Music.musicId  WHERE Music.ownerId = " +
                "'" + User.getCurrentUser().getObjectId() + "' AND streamDate >= " +
                "date_sub(curdate(), interval weekday(curdate()) day) and streamDate <= curdate()", new ResultCallback() {
            @Override
            public void onResult(String result, int callResult) {
                try {
                    // The spinner is shared by three callbacks, so whichever reply arrives first
                    // hides it.
                    spin_kit.setVisibility(View.GONE);
                    JsonObject responseObject = parser.parse(result).getAsJsonObject();
                    int error = responseObject.get("error").getAsInt();
                    if (error == 0) {
                        JsonArray jsonArray = responseObject.getAsJsonArray("object");
                        streams_this_week_tv.setText("Number of streams this week: " + jsonArray.size());
                        ArrayList<SongStat> songStats = new ArrayList<>();
                        // Accumulated in seconds as an int across every stream row this week.
                        int streamTime = 0;
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                            streamTime = streamTime + jsonObject.get("secondsOfStreaming").getAsInt();
                            SongStat songStat = new SongStat(AppUtils.getJsonString("musicId", jsonObject),
                                    AppUtils.getJsonString("title", jsonObject), jsonObject.get("secondsOfStreaming").getAsInt());
                            // Rows for the same song collapse into one SongStat by SongStat
                            // equality. Later rows add their seconds and one extra play. For
                            // example, plays of 120 s, 60 s and 180 s of one song give one entry,
                            // growing by 60 and then 180 seconds over its first row.
                            if (songStats.contains(songStat)) {
                                int index = songStats.indexOf(songStat);
                                SongStat existingSong = songStats.get(index);
                                existingSong.addTotal(jsonObject.get("secondsOfStreaming").getAsInt());
                                existingSong.incrementPlays();
                                songStats.set(index, existingSong);
                            } else {
                                songStats.add(songStat);
                            }
                        }
                        // The 1000L literal forces the multiplication into long arithmetic. An int
                        // product would overflow past about 2,147,483 seconds, while 360 s becomes
                        // 360000 in long.
                        stream_time_this_week_tv.setText("Stream time this week: " + AppUtils.formatDuration(streamTime * 1000L));
                        streams_rcv.setAdapter(new StreamStatsAdapter(context, songStats));
                    }

                } catch (JsonSyntaxException e) {
                    AppUtils.showErrorDialog(e.toString(), result, context);
                }

            }
        });

        // Same grouping as the weekly query, but with no date filter, so it covers every stream of
        // the artist's music.
        DatabaseRequests.query(context, "SELECT Streams.*, Music.title FROM Streams LEFT OUTER JOIN Music ON Streams.musicId = Music.musicId WHERE Music.ownerId = '" + User.getCurrentUser().getObjectId() + "'", (String result, int callResult) -> {
            try {
                spin_kit.setVisibility(View.GONE);
                JsonObject responseObject = parser.parse(result).getAsJsonObject();
                int error = responseObject.get("error").getAsInt();
                if (error == 0) {
                    JsonArray jsonArray = responseObject.getAsJsonArray("object");
                    streams_overall_tv.setText("Total overall streams: " + jsonArray.size());
                    ArrayList<SongStat> songStats = new ArrayList<>();
                    int streamTime = 0;
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                        streamTime = streamTime + jsonObject.get("secondsOfStreaming").getAsInt();
                        SongStat songStat = new SongStat(AppUtils.getJsonString("musicId", jsonObject),
                                AppUtils.getJsonString("title", jsonObject), jsonObject.get("secondsOfStreaming").getAsInt());
                        if (songStats.contains(songStat)) {
                            int index = songStats.indexOf(songStat);
                            SongStat existingSong = songStats.get(index);
                            existingSong.addTotal(jsonObject.get("secondsOfStreaming").getAsInt());
                            existingSong.incrementPlays();
                            songStats.set(index, existingSong);
                        } else {
                            songStats.add(songStat);
                        }
                    }
                    total_overall_stream_time_tv.setText("Overall stream time: " + AppUtils.formatDuration(streamTime * 1000L));
                    streams_total_rcv.setAdapter(new StreamStatsAdapter(context, songStats));
                }

            } catch (JsonSyntaxException e) {
                AppUtils.showErrorDialog(e.toString(), result, context);
            }

        });

        // Earnings work starts here. The overall-earnings query is nested inside this callback
        // because it needs totalArtistDistributions summed first.
        DatabaseRequests.query(context, "SELECT * FROM Distributions", (String result, int callResult) -> {
            spin_kit.setVisibility(View.GONE);
            // Any callResult other than 1 skips all earnings work, leaving both earnings views
            // untouched.
            if (callResult != 1) return;
            JsonObject responseObject = parser.parse(result).getAsJsonObject();
            int error = responseObject.get("error").getAsInt();
            if (error == 0) {
                JsonArray jsonArray = responseObject.getAsJsonArray("object");
                totalArtistDistributions = 0;

                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                    totalArtistDistributions = totalArtistDistributions + jsonObject.get("artistDistributions").getAsDouble();

                    // Compares each row's weekOfYear and theYear with the calendar's current
                    // values. If several rows match, the last one wins.
                    if (jsonObject.get("weekOfYear").getAsInt() == (calendar.get(Calendar.WEEK_OF_YEAR)) && jsonObject.get("theYear").getAsInt() == calendar.get(Calendar.YEAR)) {
                        thisWeekDistributionObject = jsonObject;
                    }
                }
                // Weekly earnings are computed only when a distribution row exists for this week.
                // Otherwise expect_to_receive_tv keeps its layout text and the tutorial is not
                // shown.
                if (thisWeekDistributionObject != null) {

                    //Get this weeks distributions
                    DatabaseRequests.query(context, "SELECT Streams.*, Users.*, Music.musicId, " +
                            "SUM(secondsOfStreaming) AS userStreamSeconds FROM Streams LEFT OUTER JOIN Music ON Music.musicId = Streams.musicId " +
                            "LEFT OUTER JOIN Users ON Users.userId = Music.ownerId WHERE weekOfYear = ? AND theYear = ? " +
                            "GROUP BY Users.userId", (String artistStreamsResult, int artistStreamsCallResult) -> {
                        // The two ? placeholders are bound to the week and year arguments passed
                        // after this callback, in that order.
                        if (artistStreamsCallResult != 1) return;
                        JsonObject artistStreamsObject = parser.parse(artistStreamsResult).getAsJsonObject();
                        int artistStreamsError = artistStreamsObject.get("error").getAsInt();
                        if (artistStreamsError == 0) {
                            JsonArray artistStreams = artistStreamsObject.getAsJsonArray("object");
                            // Sum of userStreamSeconds over every artist group this week, used as
                            // the denominator of the share.
                            int totalStreamSeconds = 0;
                            JsonObject userStreamObject = null;
                            for (int i = 0; i < artistStreams.size(); i++) {
                                JsonObject artistStream = artistStreams.get(i).getAsJsonObject();
                                totalStreamSeconds = totalStreamSeconds + artistStream.get("userStreamSeconds").getAsInt();
                                // The current user's group is found by a case-insensitive match on
                                // userId. If it is missing, no earnings text is set.
                                if ((AppUtils.getJsonString("userId", artistStream)).equalsIgnoreCase(User.getCurrentUser().getObjectId())) {
                                    userStreamObject = artistStream;
                                }
                            }
                            if (userStreamObject != null) {
                                // The numerator is read as a double, so the division is floating
                                // point, not integer. For example, 300 of 1200 total seconds with
                                // a 2000 distribution gives 0.25 × 2000 = 500, shown as "KES" plus
                                // 500 rounded to 2 decimals.
                                double earnings = (userStreamObject.get("userStreamSeconds").getAsDouble() / totalStreamSeconds) * ((thisWeekDistributionObject.get("artistDistributions").getAsDouble()));
                                expect_to_receive_tv.setText("KES " + AppUtils.roundToDecimals(earnings, 2));
                            }
                            // Runs after every successful weekly reply, whether or not the user's
                            // group was found. showEarningsTutorial itself ensures the overlay
                            // appears only once.
                            showEarningsTutorial();
                        }
                    }, calendar.get(Calendar.WEEK_OF_YEAR), calendar.get(Calendar.YEAR));
                }
                // Runs whether or not a weekly row exists. It has no week filter, so it sums every
                // artist's seconds over all time.
                DatabaseRequests.query(context, "SELECT Streams.*, Users.*, Music.musicId," +
                        " SUM(secondsOfStreaming) AS userStreamSeconds " +
                        "FROM Streams LEFT OUTER JOIN Music ON Music.musicId = Streams.musicId LEFT OUTER JOIN Users ON Users.userId = Music.ownerId " +
                        "  GROUP BY Users.userId", (String artistStreamsResult, int artistStreamsCallResult) -> {
                    if (artistStreamsCallResult != 1) return;
                    JsonObject artistStreamsObject = parser.parse(artistStreamsResult).getAsJsonObject();
                    int artistStreamsError = artistStreamsObject.get("error").getAsInt();
                    if (artistStreamsError == 0) {
                        JsonArray artistStreams = artistStreamsObject.getAsJsonArray("object");
                        int totalStreamSeconds = 0;
                        JsonObject userStreamObject = null;
                        for (int i = 0; i < artistStreams.size(); i++) {
                            JsonObject artistStream = artistStreams.get(i).getAsJsonObject();
                            totalStreamSeconds = totalStreamSeconds + artistStream.get("userStreamSeconds").getAsInt();
                            if ((AppUtils.getJsonString("userId", artistStream)).equalsIgnoreCase(User.getCurrentUser().getObjectId())) {
                                userStreamObject = artistStream;
                            }
                        }
                        if (userStreamObject != null) {
                            // The user's all-time share of stream seconds multiplied by the sum of
                            // every distribution row. With 300 of 1200 seconds and distributions
                            // totalling 8000, this shows 2000.
                            double earnings = (userStreamObject.get("userStreamSeconds").getAsDouble() / totalStreamSeconds) * ((totalArtistDistributions));
                            total_earnings_tv.setText("KES " + AppUtils.roundToDecimals(earnings, 2));
                        }
                    }
                });
            }
        });


        return rootView;
    }

    /**
     * The "earningsTut" flag is stored before the overlay is built, so the tutorial shows once for
     * this TinyDB store even if building fails. The cast to Activity relies on context being the
     * hosting activity set in onCreateView.
     */
    private void showEarningsTutorial() {
        if (!tinyDB.getBoolean("earningsTut")) {
            tinyDB.putBoolean("earningsTut", true);
            ShowcaseView.Builder builder = new ShowcaseView.Builder((Activity) context);
            builder.setStyle(R.style.CustomShowcaseTheme);
            builder.setTarget(new ViewTarget(expect_to_receive_tv));
            ShowcaseView showcaseView = builder.build();
            showcaseView.setContentTitle("Monitor your weekly earnings");
            showcaseView.setContentText("You can view your streaming earnings on this section. We usually distribute streaming earnings on a weekly basis.");
            showcaseView.show();
        }
    }

    @Override
    public void onClick(View v) {

    }

}
