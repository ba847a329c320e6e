/*
 * Plays a video whose JSON record is stored under "viewedVideo" and lists all videos underneath
 * it. onCreate fills the title, description, thumbnail and relative time from that record, then
 * decides on playback. With no user id it opens sign-up. With an active subscription it plays the
 * source and adds one to the view count in the Videos table. Otherwise it loads the Plans table
 * into an UpgradeDialog, and dismissing that dialog calls playSelectedVideo. Separately, all
 * videos are queried in random order and shown in a two-column grid through VideoAdapter.
 */
package com.brabenia.streampat;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.brabenia.streampat.adapters.VideoAdapter;
import com.brabenia.streampat.dialogs.SignUpDialog;
import com.brabenia.streampat.dialogs.UpgradeDialog;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.FileStorage;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.fenledor.library.AndExoPlayerView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ViewVideoActivity extends AppCompatActivity {

    ImageView thumbnailView;
    RelativeLayout videoLayout;
    SpinKitView spinKit;
    private AndExoPlayerView andExoPlayerView;
    private TextView full_name_tv, occupation_tv, time_tv;
    private JsonObject jsonObject;
    /**
     * One parser is shared by onCreate, the query callbacks and populateVideoList.
     */
    private JsonParser parser = new JsonParser();
    private RecyclerView people_rcv;
    private SpinKitView spin_kit_feed;
    /**
     * Assigned only after the Plans query succeeds; playSelectedVideo runs only from that dialog's
     * dismiss listener, so it is set by then.
     */
    private UpgradeDialog selectPlanDialog;
    private boolean isPlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_video);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The stored object is cast to String and must parse as a JSON object, or onCreate throws.
        jsonObject = parser.parse((String) FileStorage.loadObject(this, "viewedVideo")).getAsJsonObject();

        full_name_tv = findViewById(R.id.full_name_tv);
        occupation_tv = findViewById(R.id.occupation_tv);
        time_tv = findViewById(R.id.time_tv);
        spin_kit_feed = findViewById(R.id.spin_kit_feed);
        thumbnailView = findViewById(R.id.vid_thumb_iv);
        VideoView videoview = findViewById(R.id.videoView);
        videoLayout = findViewById(R.id.videoLayout);
        ProgressBar videoProgress = findViewById(R.id.videoProgress);
        spinKit = findViewById(R.id.spin_kit);
        andExoPlayerView = findViewById(R.id.andExoPlayerView);

        full_name_tv.setText(AppUtils.getJsonString("title", jsonObject));
        occupation_tv.setText(AppUtils.getJsonString("description", jsonObject));
        // Picasso is called only when a thumbnail name exists; otherwise the image view keeps
        // whatever the layout gives it.
        if (!AppUtils.getJsonString("thumbnail", jsonObject).isEmpty()) {
            Picasso.get().load("https://streaming.example/app_reloaded/track_images/" + AppUtils.getJsonString("thumbnail", jsonObject)).into(thumbnailView);
        }

        if (AppUtils.getJsonString("description", jsonObject).isEmpty()) {
            occupation_tv.setVisibility(View.GONE);
        } else {
            occupation_tv.setVisibility(View.VISIBLE);
        }

        // "createdAt" must match this pattern; on a ParseException time_tv keeps its layout text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date date = dateFormat.parse(AppUtils.getJsonString("createdAt", jsonObject));
            String friendlyTime = DateUtils.getRelativeDateTimeString(this, date.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0).toString();
            // Only the part before the first comma is kept, e.g. "5 minutes ago, 14:30" becomes "5
            // minutes ago".
            time_tv.setText(friendlyTime.split(",")[0]);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The video area is shown in all three branches below, including sign-up and plan
        // selection.
        videoLayout.setVisibility(View.VISIBLE);
        if (User.getCurrentUser().getObjectId() == null) {
            AppUtils.startActivity(this, SignUpDialog.class);
        } else if (User.getCurrentUser().getInt("hasActiveSubscription") == 1) {
            Log.d("URl", "URL: " + AppUtils.getJsonString("source", jsonObject));
            andExoPlayerView.setSource("https://streaming.example/app_reloaded/videos/" + AppUtils.getJsonString("source", jsonObject));
            andExoPlayerView.setPlayWhenReady(true);
            // The videoId is escaped before it is placed in the quoted literal; the empty callback
            // ignores the result.
            DatabaseRequests.update(this, "Videos SET views = views+1 WHERE videoId = '" + escapeSql(AppUtils.getJsonString("videoId", jsonObject)) + "'", (response, status) -> {
            });
        } else {
            // showPlanSelection shows this spinner as well and hides it when the Plans response
            // arrives.
            spinKit.setVisibility(View.VISIBLE);
            showPlanSelection(spinKit, this);
        }
        people_rcv = findViewById(R.id.people_rcv);
        people_rcv.setLayoutManager(new GridLayoutManager(this, 2));
        // RAND() ordering means the grid order differs each time the screen opens.
        DatabaseRequests.query(this, "SELECT * FROM Videos Order BY RAND()", (response, status) -> {
            spin_kit_feed.setVisibility(View.GONE);
            try {
                JsonObject jsonObject = parser.parse(response).getAsJsonObject();
                // Error code 0 fills the grid and 1 clears it; any other code leaves the grid as
                // it is, and invalid JSON shows the raw response in an error dialog.
                int errorCode = jsonObject.get("error").getAsInt();
                if (errorCode == 0) {
                    populateVideoList(response);
                } else if (errorCode == 1) {
                    people_rcv.setAdapter(null);
                }
            } catch (JsonSyntaxException e) {
                AppUtils.showErrorDialog(e.getMessage(), response, this);
            }
        });
    }

    // Escapes a value for use inside a single-quoted SQL string literal
    private static String escapeSql(String value) {
        // Null passes through unchanged, so the caller would place the text "null" in the query.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled and single quotes doubled, e.g. "O'Brien" becomes "O''Brien".
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private void playSelectedVideo() {

        // The source is set only after a purchase and playWhenReady is not set, so the toast tells
        // the user to start playback.
        if (selectPlanDialog.purchased) {
            AppUtils.showLongToast(this, "Success. Press play");
            andExoPlayerView.setSource("https://streaming.example/app_reloaded/videos/" + AppUtils.getJsonString("source", jsonObject));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.generic_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; the item still goes to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void populateVideoList(String response) {
        spin_kit_feed.setVisibility(View.GONE);
        JsonArray videos = parser.parse(response).getAsJsonObject().getAsJsonArray("object");
        // The first response creates the adapter and later ones only replace its data; after error
        // code 1 nulls the adapter, the next success builds a new one.
        if (people_rcv.getAdapter() == null) {
            people_rcv.setAdapter(new VideoAdapter(this, videos));
        } else {
            ((VideoAdapter) people_rcv.getAdapter()).updateData(videos);
        }
    }

    /**
     * The sign-in check is repeated here, so a caller without a signed-in user is sent to sign-up
     * instead of seeing plans.
     */
    public void showPlanSelection(SpinKitView progressBar, Context context) {
        if (User.getCurrentUser().getObjectId() == null) {
            AppUtils.startActivity(context, SignUpDialog.class);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            DatabaseRequests.query(context, "SELECT * FROM Plans", (response, status1) -> {
                progressBar.setVisibility(View.GONE);
                // Only status 1 builds the dialog; any other status just hides the spinner and
                // shows nothing.
                if (status1 == 1) {
                    JsonObject object = parser.parse(response).getAsJsonObject();
                    selectPlanDialog = new UpgradeDialog(context, object.get("object").getAsJsonArray());
                    // Back and outside touches cannot close the dialog, so it ends only through
                    // its own dismissal, which then runs playSelectedVideo.
                    selectPlanDialog.setCancelable(false);
                    selectPlanDialog.setOnDismissListener(dialog -> playSelectedVideo());
                    selectPlanDialog.show();
                }
            });
        }

    }
}
