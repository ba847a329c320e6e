/*
 * Lists the notifications addressed to the current user, highest id first. The list is fetched
 * from the Notifications table in onCreate and cached in TinyDB under "localNotifications". After
 * a successful fetch, a second request sets seen to '1' on all of that user's notifications.
 * Independently, if MainActivity holds a current song, its artwork bitmap is prepared for
 * applyPalette. A bitmap that is already present goes there directly. Otherwise it is downloaded
 * on a background thread and stored back on the song and its matching queue entry. The bitmap is
 * then passed on the main thread to NotificationsBitmapCallback.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arasthel.asyncjob.AsyncJob;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity {

    private RecyclerView notifications_rcv;
    private TextView no_items_to_display_tv;
    private Toolbar toolbar;
    private TinyDB tinyDB;
    private SpinKitView spin_kit;
    /**
     * One Gson parser is used for every reply this screen receives.
     */
    private JsonParser parser = new JsonParser();

    /**
     * Hides the spinner and replaces the adapter with one over the given rows.
     */
    private void loadNotifications(JsonArray items){
        spin_kit.setVisibility(View.GONE);
        notifications_rcv.setAdapter(new NotificationsAdapter(this,items));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        toolbar = findViewById(R.id.app_bar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tinyDB = new TinyDB(this);
        spin_kit = findViewById(R.id.spin_kit);
        no_items_to_display_tv = findViewById(R.id.no_items_to_display_tv);
        notifications_rcv = findViewById(R.id.notifications_rcv);
        notifications_rcv.setLayoutManager(new LinearLayoutManager(this));


        // The reply's "error" field selects the branch: 0 means the rows are in "object", and 1
        // means the user has none. Any other value only hides the spinner.
        DatabaseRequests.query(this,
                "SELECT * FROM Notifications WHERE receiverId = '" + User.getCurrentUser().getObjectId() + "'" + " ORDER BY id DESC",
                new ResultCallback() {
                    @Override
                    public void onResult(String result, int code) {
                        // The spinner is hidden first, whatever the reply contains.
                        spin_kit.setVisibility(View.GONE);
                        JsonObject resultJO = parser.parse(result).getAsJsonObject();

                        int error = resultJO.get("error").getAsInt();

                        if(error == 0){ // notifications exist
                            no_items_to_display_tv.setVisibility(View.GONE);
                            JsonArray items = resultJO.getAsJsonArray("object");
                            loadNotifications(items);
                            // The array is cached as JSON text, the form a JsonParser can read
                            // back as an array.
                            tinyDB.putString("localNotifications",items.toString());

                            // mark the user's notifications as seen
                            DatabaseRequests.update(NotificationsActivity.this,
                                    "Notifications SET seen = '1' WHERE receiverId = '" + User.getCurrentUser().getObjectId() + "'",
                                    new ResultCallback() {
                                @Override
                                public void onResult(String result, int code) {

                                }
                            });
                        }

                        else if(error == 1){ // no notifications exist
                            // The empty-state label appears only when the server reports no rows.
                            no_items_to_display_tv.setVisibility(View.VISIBLE);
                        }
                    } });

        // The static field is read into a local only for the null check and the cached-bitmap
        // path. The background job reads MainActivity.currentSong again itself.
        MediaTrack cachedSong = MainActivity.currentSong;
        if(cachedSong != null) {
            Bitmap bitmap = cachedSong.getImageBitmap();

            // With no bitmap on the song, the download runs through AsyncJob.doInBackground,
            // keeping network I/O off the main thread.
            if (bitmap == null) {
                AsyncJob.doInBackground(() -> {
                    final Bitmap downloadedBitmap = AppUtils.downloadBitmap(MainActivity.currentSong.getMediaArt());
                    MainActivity.currentSong.setImageBitmap(downloadedBitmap);

                    // The queue entry with the same media id is replaced by the current song
                    // object, so the queue also holds the downloaded bitmap. The loop stops at the
                    // first match and leaves the queue unchanged if no id matches.
                    for(int i=0; i<MainActivity.songQueue.size(); ++i){

                        if(MainActivity.songQueue.get(i).getMediaId().equals(MainActivity.currentSong.getMediaId())){
                            MainActivity.songQueue.set(i,MainActivity.currentSong);
                            break;
                        }
                    }

                    // Returns to the main thread with the downloaded bitmap. Here this refers to
                    // the activity, since a lambda does not create its own this.
                    AsyncJob.doOnMainThread(new NotificationsBitmapCallback(this,downloadedBitmap));
                });
            } else {
                // A bitmap already on the song skips the download and goes straight to palette
                // generation.
                applyPalette(bitmap);
            }
        }
    }

    /**
     * Palette.generate with a listener runs the colour extraction asynchronously and calls
     * onGenerated on the main thread. Inside, the six swatch getters are called, and a
     * NullPointerException raised there is reported in an error dialog titled "null color".
     */
    final void applyPalette(Bitmap bitmap) {
        androidx.palette.graphics.Palette.Builder builder = androidx.palette.graphics.Palette.from(bitmap);
        // Caps the colours used when quantizing the bitmap at 32; a lower cap computes faster with
        // coarser swatches.
        builder.maximumColorCount(32);
        builder.generate(new androidx.palette.graphics.Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(androidx.palette.graphics.Palette palette) {

                try {
                    palette.getVibrantSwatch();
                    palette.getLightVibrantSwatch();
                    palette.getDarkVibrantSwatch();
                    palette.getMutedSwatch();
                    palette.getLightMutedSwatch();
                    palette.getDarkMutedSwatch();
                } catch(NullPointerException e){
                    AppUtils.showErrorDialog("null color", e.getMessage(), NotificationsActivity.this);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.generic_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id belongs to the up arrow enabled in onCreate, which closes this screen.
        if(item.getItemId() == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter over the fetched JsonArray. The row count equals the array size, and the context is
     * used to inflate item_notifications.
     */
    private class NotificationsAdapter extends RecyclerView.Adapter{

        JsonArray items;
        Context context;

        public NotificationsAdapter(Context context, JsonArray items){
            this.items = items;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((NotificationViewHolder) holder).bind(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing false lets RecyclerView attach the row itself while the parent still
            // provides layout params.
            View view = LayoutInflater.from(context).inflate(R.layout.item_notifications, parent, false);
            return new NotificationViewHolder(view);
        }

        /**
         * Holds one notification row. The constructor binds the message and time views and sets a
         * click listener on chat_item_layout.
         */
        private class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView  message_tv,time_tv;
            private Button feedback_btn, confirm_order_btn;
            private ImageView profile_iv, indicator_iv;
            private LinearLayout chat_item_layout, notes_layout;
            private RecyclerView time_table_rcv;
            private RelativeLayout day_layout;
            private TextView plate_and_spoon_tv,why_cancelled_tv,order_status_tv,order_time_tv,room_no_tv;

            private JsonObject jsonObject;
            private JSONObject orderJO;
            private int position, orderId;
            private String chatType, imageUrl;

            public NotificationViewHolder(View itemView) {
                super(itemView);
                message_tv = itemView.findViewById(R.id.message_tv);
                chat_item_layout = itemView.findViewById(R.id.chat_item_layout);
                profile_iv = itemView.findViewById(R.id.profile_iv);
                time_tv  = itemView.findViewById(R.id.time_tv);

                chat_item_layout.setOnClickListener(this);
            }

            public void bind(int position){
                // The row's object is read again on each bind, since holders are reused across
                // positions.
                this.jsonObject = items.get(position).getAsJsonObject();
                message_tv.setText(AppUtils.getJsonString("message", jsonObject));

                // createdAt must be in "yyyy-MM-dd HH:mm:ss" form. A value like "3 hours ago, 2:05
                // PM" from DateUtils is shown as "3 hours ago", and a string with no comma is
                // shown whole.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try {
                    Date d = simpleDateFormat.parse(AppUtils.getJsonString("createdAt",jsonObject));
                    String result = DateUtils.getRelativeDateTimeString(context,
                            d.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0).toString();
                    // keep only the relative part before the comma, if there is one
                    int commaIndex = result.indexOf(",");
                    time_tv.setText((commaIndex >= 0 ? result.substring(0,commaIndex) : result).replaceAll(",",""));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()){

                }
            }
        }
    }
}
