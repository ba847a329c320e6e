/*
 * Lists the owner's songs so each one can be turned into a shareable promo, and meanwhile makes
 * sure the playing song's cover bitmap is loaded and run through a palette. onCreate shows a
 * one-time tutorial, starts an async owner-filtered song query whose callback fills the
 * RecyclerView and caches the raw rows in TinyDB, then either palettes the current song's bitmap
 * at once or downloads it on a background thread first. SongsAdapter and its holder show a title
 * and cover per row and open GeneratePreviewDialog for the row's JSON. Back and Up both leave the
 * screen, but only Back always restarts ProfileActivity in a fresh task.
 */
package com.brabenia.streampat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import com.arasthel.asyncjob.AsyncJob;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.activity.ProfileActivity;
import com.brabenia.streampat.dialogs.GeneratePreviewDialog;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.image.ProgressImageListener;

import org.json.JSONObject;

public class SongPreviewsActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private SpinKitView spin_kit;
    private TextView no_items_to_display_tv;
    private RecyclerView songs_rcv;
    /**
     * One parser instance is reused by the query callback.
     */
    private JsonParser parser = new JsonParser();
    private String userId;
    /**
     * Persistent key-value store used both for the tutorial flag and for caching the fetched song
     * rows per user.
     */
    private TinyDB tinyDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_previews);
        toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tinyDB = new TinyDB(this);
        // Owner whose songs are listed; it also forms part of the cache key, so a missing extra
        // yields the key "localMusicForPreviews" followed by "null".
        userId = getIntent().getStringExtra("userId");

        spin_kit = findViewById(R.id.spin_kit);
        no_items_to_display_tv = findViewById(R.id.no_items_to_display_tv);
        songs_rcv = findViewById(R.id.songs_rcv);
        songs_rcv.setLayoutManager(new LinearLayoutManager(this));

        // The flag is written before the tutorial is built, so the tutorial is attempted at most
        // once per install even when building it throws the caught NullPointerException.
        if (!tinyDB.getBoolean("tut_generate_promo")) {
            tinyDB.putBoolean("tut_generate_promo", true);
            try {
                ShowcaseView.Builder builder = new ShowcaseView.Builder(this);
                // No target view, so the showcase is a plain overlay not anchored to any control.
                builder.setTarget(com.github.amlcurran.showcaseview.targets.Target.NONE);
                builder.setStyle(R.style.CustomShowcaseTheme);
                ShowcaseView tut = builder.build();
                tut.setContentTitle("Promote your music!");
                tut.setContentText("Generate video and image promos of your song and share them on all social media platforms.\n" +
                        "As soon as you generate them, they will show up on your downloads folder");
                tut.show();

            } catch (NullPointerException e) {
            }
        }

        // Joins each song to its owner's user row and orders by musicId descending, so the most
        // recently added songs come first.
        String query = "SELECT Music.*, Users.* FROM Music LEFT OUTER JOIN Users ON Users.userId = Music.ownerId " +
                " WHERE ownerId = ? ORDER BY musicId DESC";

        // The query has one ? placeholder and userId is the only extra argument passed after the
        // callback.
        DatabaseRequests.query(this, query, new ResultCallback() {
            @Override
            public void onResult(String res, int status) {
                // The spinner is hidden for every response, including error and unparseable ones.
                spin_kit.setVisibility(View.GONE);
                try {
                    JsonObject mainJo = parser.parse(res).getAsJsonObject();
                    int error = mainJo.get("error").getAsInt();
                    // Only error codes 0 and 1 are handled: 0 shows the list and caches the array
                    // string under "localMusicForPreviews" plus userId, 1 shows the empty message,
                    // any other code leaves the screen blank.
                    if (error == 0) {
                        no_items_to_display_tv.setVisibility(View.GONE);
                        JsonArray resultArray = mainJo.getAsJsonArray("object");
                        showSongs(resultArray);
                        // save to local db
                        tinyDB.putString("localMusicForPreviews" + userId, resultArray.toString());
                    } else if (error == 1) {
                        no_items_to_display_tv.setVisibility(View.VISIBLE);
                    }

                } catch (JsonSyntaxException e) {
                    // The raw response is shown so a non-JSON server reply can be read in the
                    // dialog.
                    AppUtils.showErrorDialog("Ex", res, SongPreviewsActivity.this);
                }
            }
        }, userId);

        // fetch song images for palettes
        if (MainActivity.currentSong != null) {
            // A cached bitmap on the shared current-song object lets the palette run without a
            // network round trip.
            Bitmap bitmap = MainActivity.currentSong.getImageBitmap();
            if (bitmap == null) {
                // Downloading must stay off the main thread; inside this lambda "this" is still
                // the activity, which is what the callback below receives.
                AsyncJob.doInBackground(() -> {

                    Bitmap downloadedBitmap = AppUtils.downloadBitmap(MainActivity.currentSong.getMediaArt());
                    MainActivity.currentSong.setImageBitmap(downloadedBitmap);
                    // Stores the updated song back into the shared queue at the first entry with
                    // the same mediaId, so queue and current song carry the same bitmap; if no
                    // entry matches, the queue is left as it was.
                    for (int i = 0; i < MainActivity.songQueue.size(); i++) {
                        if (MainActivity.songQueue.get(i).getMediaId().equals(MainActivity.currentSong.getMediaId())) {
                            MainActivity.songQueue.set(i, MainActivity.currentSong);
                            break;
                        }
                    }
                    // Hands the downloaded bitmap back to the activity on the main thread.
                    AsyncJob.doOnMainThread(new SongPreviewsBitmapCallback(this, downloadedBitmap));
                });
            } else {
                applyPalette(bitmap);
            }
        }
    }

    /**
     * Generates the palette asynchronously from at most 32 colours; the listener is called back
     * with the finished palette.
     */
    final void applyPalette(Bitmap bitmap) {
        androidx.palette.graphics.Palette.Builder builder = androidx.palette.graphics.Palette.from(bitmap);
        builder.maximumColorCount(32);
        builder.generate(new androidx.palette.graphics.Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(androidx.palette.graphics.Palette palette) {
                // the swatch results are currently unused
                try {
                    palette.getVibrantSwatch();
                    palette.getLightVibrantSwatch();
                    palette.getDarkVibrantSwatch();
                    palette.getMutedSwatch();
                    palette.getLightMutedSwatch();
                    palette.getDarkMutedSwatch();
                } catch (NullPointerException ex) {
                    AppUtils.showErrorDialog("null color", ex.getMessage(), SongPreviewsActivity.this);
                }
            }
        });
    }

    private void showSongs(JsonArray songsData) {
        spin_kit.setVisibility(View.GONE);
        // A new adapter is created on each call, replacing any previous list instead of merging
        // into it.
        songs_rcv.setAdapter(new SongsAdapter(this, songsData));
    }

    @Override
    public void onBackPressed() {
        // After the default back handling finishes this activity, ProfileActivity is always
        // started with NEW_TASK and CLEAR_TASK, which clears the back stack so the profile becomes
        // the only screen.
        super.onBackPressed();
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("fromUpload", true);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.generic_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Only screens opened with fromUpload=true get the profile restart on Up; otherwise Up
            // behaves like a plain close.
            if (getIntent().getBooleanExtra("fromUpload", false)) {
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("fromUpload", true);
                startActivity(intent);
                finish();
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds each element of the song JSON array to one item_previews row; the array is read by
     * index, so its order is the display order.
     */
    private class SongsAdapter extends RecyclerView.Adapter {
        Context context;
        /**
         * Shared singleton loader, which must already be initialised by the application class
         * before any row is bound.
         */
        private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        private com.nostra13.universalimageloader.core.DisplayImageOptions options;
        private com.nostra13.universalimageloader.core.listener.ImageLoadingListener animateFirstListener = new ProgressImageListener();
        JsonArray songs;

        public SongsAdapter(Context context, JsonArray songs) {
            this.songs = songs;
            this.context = context;
            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
            // The same placeholder covers loading, empty URI and failure, so a row never shows a
            // blank cover.
            builder.showImageOnLoading(R.drawable.album_art3);
            builder.showImageForEmptyUri(R.drawable.album_art3);
            builder.showImageOnFail(R.drawable.album_art3);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving cover memory at
            // the cost of alpha and colour depth.
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            options = builder.build();
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((SongViewHolder) holder).bind(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_previews, parent, false);

            return new SongViewHolder(v);
        }

        /**
         * Holds the views for one row and the JSON of the song currently bound to it, so a click
         * opens the dialog for that song.
         */
        private class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView order_status_tv, plate_and_spoon_tv, why_cancelled_tv, room_no_tv;
            private RelativeLayout day_layout;
            private LinearLayout notes_layout;
            private RecyclerView time_table_rcv;
            private ImageView indicator_iv, img_mediaArt;
            private String imageUrl;
            private JSONObject orderJO;
            private int position, orderId;
            private TextView order_time_tv, music_tv, generate_btn;
            private LinearLayout chat_item_layout;
            private String chatType;
            private Button feedback_btn;
            private JsonObject jsonObject;

            public SongViewHolder(View view) {
                super(view);
                music_tv = view.findViewById(R.id.music_tv);
                chat_item_layout = view.findViewById(R.id.chat_item_layout);
                img_mediaArt = view.findViewById(R.id.img_mediaArt);

                generate_btn = view.findViewById(R.id.generate_btn);
                generate_btn.setOnClickListener(this);
            }

            public void bind(int position) {
                // Stored per bind because recycled holders are rebound to new positions; onClick
                // must read this field rather than a position captured earlier.
                this.jsonObject = songs.get(position).getAsJsonObject();

                music_tv.setText(AppUtils.getJsonString("title", jsonObject));
                // The cover URL is a fixed base path followed by the row's "image" value; with
                // options and the progress listener the loader handles caching, placeholders and
                // fade-in.
                imageLoader.displayImage("https://media.example/track_images/" + AppUtils.getJsonString("image", jsonObject), img_mediaArt, options, animateFirstListener);
            }

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.generate_btn) {
                    // Hands the whole song row to the dialog, which decides what promo to generate
                    // from it.
                    Dialog dialog = new GeneratePreviewDialog(context, jsonObject);
                    // Must run before show, since window features cannot be requested once the
                    // dialog's content is set up.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                    dialog.show();
                }
            }
        }
    }
}
