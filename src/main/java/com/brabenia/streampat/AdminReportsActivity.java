/*
 * Shows reports about music tracks on an admin screen. onCreate asks the remote database for every
 * report, joined with its track and with the user row of the track's owner, newest first. The
 * callback reads the JSON reply, hands the "object" array to showReports to build a
 * ReportsAdapter, and caches the array in TinyDB. After a successful load it also sends an update
 * marking the current user's received reports as seen. Each row shows the report message, track
 * title, two names, two images loaded through Universal Image Loader, and a relative creation
 * time.
 */
package com.brabenia.streampat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.image.ProgressImageListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdminReportsActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private RecyclerView notifications_rcv;
    private TextView no_items_to_display_tv;
    private SpinKitView spin_kit;
    private TinyDB tinyDB;

    /**
     * Hides the spinner and installs a fresh adapter over the whole array. It is called only from
     * the query callback when error is 0, so each load replaces the list rather than appending to
     * it.
     */
    private void showReports(JsonArray jsonArray) {
        spin_kit.setVisibility(View.GONE);
        notifications_rcv.setAdapter(new ReportsAdapter(this, jsonArray));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_reports);
        toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tinyDB = new TinyDB(this);
        spin_kit = findViewById(R.id.spin_kit);
        no_items_to_display_tv = findViewById(R.id.no_items_to_display_tv);
        notifications_rcv = findViewById(R.id.notifications_rcv);
        notifications_rcv.setLayoutManager(new LinearLayoutManager(this));

        // The LEFT OUTER JOINs keep reports whose musicId has no Music row, or whose track has no
        // owner row; those columns then come back null. Both artistFullName and fullName are read
        // from the same Users row, the one joined on Music.ownerId. ORDER BY id DESC puts the
        // highest report id first.
        DatabaseRequests.query(this,
                "SELECT Reports.*, Music.*," +
                        "Users.fullName AS artistFullName, Users.username, Users.fullName, Users.profilePicture, Users.bio " +
                        "FROM Reports " +
                        "LEFT OUTER JOIN Music "+
                        "ON Reports.musicId = Music.musicId " +
                        "LEFT OUTER JOIN Users "+
                        "ON Users.userId = Music.ownerId "+
                        "ORDER BY id DESC", new ResultCallback() {
            @Override
            public void onResult(String data, int code) {
                // The spinner is hidden whatever the result, so an error code other than 0 or 1
                // leaves an empty screen with no message.
                spin_kit.setVisibility(View.GONE);
                // The reply is expected to be a JSON object with an integer "error": 0 means rows
                // are in "object", and 1 means there are no reports.
                JsonObject jsonObject = parser.parse(data).getAsJsonObject();
                int error = jsonObject.get("error").getAsInt();
                if (error == 0) {
                    no_items_to_display_tv.setVisibility(View.GONE);
                    JsonArray array = jsonObject.getAsJsonArray("object");
                    showReports(array);

                    // The raw array is stored as a string under "localReports"; this activity
                    // never reads that key back.
                    tinyDB.putString("localReports", array.toString());

                    // mark the current user's reports as seen on the server
                    DatabaseRequests.update(AdminReportsActivity.this,
                            "Reports SET seen = '1' WHERE receiverId = '"+User.getCurrentUser().getObjectId()+"'",
                            (data1, code1) -> {

                            });

                } else if (error ==  1){
                    // With error 1 the adapter is not replaced, so no rows are shown, only the
                    // empty-state text.
                    no_items_to_display_tv.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * This is an instance field initializer, so it is set during construction, before onCreate and
     * the callback use it, even though it is declared below them.
     */
    private JsonParser parser =new JsonParser();

    /**
     * Binds one row per element of the report array; the array is kept by reference and is not
     * copied.
     */
    private class ReportsAdapter extends RecyclerView.Adapter {
        JsonArray items;
        Context context;
        private com.nostra13.universalimageloader.core.DisplayImageOptions options;
        /**
         * getInstance returns the library's shared loader, which must already be configured
         * through init before displayImage can be used.
         */
        private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        private com.nostra13.universalimageloader.core.listener.ImageLoadingListener animateFirstListener = new ProgressImageListener();

        public ReportsAdapter(Context context, JsonArray items) {
            this.items = items;
            this.context = context;

            // The same album_art3 drawable is shown while loading, when the URI is empty and when
            // loading fails, so a missing image never leaves the view blank.
            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.album_art3);
            builder.showImageForEmptyUri(R.drawable.album_art3);
            builder.showImageOnFail(R.drawable.album_art3);
            // Caching in memory and on disk means a recycled row that asks again for the same URI
            // is served without a new download.
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888 and drops alpha, which
            // halves bitmap memory for these opaque thumbnails.
            builder.bitmapConfig(Bitmap.Config.RGB_565);

            options = builder.build();

        }

        @Override
        public int getItemCount() {
            // The count follows the array given to the constructor; a new load builds a new
            // adapter rather than changing this one.
            return items.size();
        }

        /**
         * The cast holds because onCreateViewHolder only ever creates ReportViewHolder and there
         * is a single view type.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((ReportViewHolder) holder).bind(position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup  parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row itself; passing
            // parent still lets the row's layout params be resolved.
            View view = LayoutInflater.from(context).inflate(R.layout.item_report, parent, false);
            return new ReportViewHolder(view);
        }

        /**
         * A holder is reused across positions, so bind must set every view it fills or old values
         * show through.
         */
        private class ReportViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener{
            private int position;
            private TextView message_tv, time_tv, text_mediaDesc, text_mediaTitle, reporter_tv;
            private JsonObject jsonObject;
            private LinearLayout notes_layout, chat_item_layout;
            private ImageView profile_iv, mediaArtIv;
            private RecyclerView time_table_rcv;
            private TextView plate_and_spoon_tv, why_cancelled_tv;
            private Button confirm_order_btn, feedback_btn;
            private RelativeLayout day_layout;
            private int orderId;
            private String chatType, imageUrl;
            private org.json.JSONObject orderJO;

            /**
             * Only the views that bind fills are looked up; the other fields are never assigned
             * here.
             */
            public ReportViewHolder(View view) {
                super(view);

                message_tv = view.findViewById(R.id.message_tv);
                chat_item_layout = view.findViewById(R.id.chat_item_layout);
                profile_iv = view.findViewById(R.id.profile_iv);

                time_tv = view.findViewById(R.id.time_tv);
                text_mediaTitle = view.findViewById(R.id.text_mediaTitle);
                text_mediaDesc = view.findViewById(R.id.text_mediaDesc);
                reporter_tv = view.findViewById(R.id.reporter_tv);

                mediaArtIv = view.findViewById(R.id.img_mediaArt);

            }

            public void bind(int position) {
                // jsonObject is reassigned on each bind, so it always refers to the row currently
                // shown in this holder.
                jsonObject = items.get(position).getAsJsonObject();
                message_tv.setText(AppUtils.getJsonString("message", jsonObject));
                text_mediaTitle.setText(AppUtils.getJsonString("title", jsonObject));
                text_mediaDesc.setText(AppUtils.getJsonString("artistFullName", jsonObject));
                reporter_tv.setText(AppUtils.getJsonString("fullName", jsonObject));

                // The track image URL is the fixed base path plus the row's "image" column, while
                // profilePicture is passed on as a complete URI.
                final String media_uri = "https://media-server.example/app_reloaded/track_images/"+AppUtils.getJsonString("image", jsonObject);
                imageLoader.displayImage(media_uri, mediaArtIv, options, animateFirstListener);
                imageLoader.displayImage(AppUtils.getJsonString("profilePicture", jsonObject), profile_iv, options, animateFirstListener);

                // The pattern is read in the device's default time zone, so createdAt is taken as
                // local time. A new formatter per bind avoids sharing the non-thread-safe
                // SimpleDateFormat.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = null;
                try {
                    date = sdf.parse(AppUtils.getJsonString("createdAt", jsonObject));
                    // With a minimum resolution of one second and a transition of one day, a
                    // recent time yields text such as "2 hours ago, 10:30". Splitting on the first
                    // comma keeps only "2 hours ago". Older times come back as an absolute date
                    // and time, and only the part before the first comma is kept.
                    CharSequence convertedDate = DateUtils.getRelativeDateTimeString(context, date.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0);
                    String cDate = convertedDate.toString();
                    cDate = cDate.split(",")[0];
                    cDate = cDate.replaceAll(",","");
                    time_tv.setText(cDate);
                } catch (ParseException e) {
                    // On a ParseException time_tv is not updated, so it keeps whatever text the
                    // holder last showed.
                    e.printStackTrace();
                }

            }

            @Override
            public void onClick(View view) {

                switch (view.getId())
                {
                    case R.id.profile_iv:

                        break;

                }
            }
        }

    }

    /**
     * Returning true makes the inflated generic_menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.generic_menu, menu);
        return true;
    }

    /**
     * Home finishes the activity and then still reaches super, whose return value is passed back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Finishing returns to the previous screen in the back stack.
                finish();
                break;


        }
        return super.onOptionsItemSelected(item);

    }
}
