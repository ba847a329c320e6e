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

import c.g.a.a.p;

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
import com.brabenia.streampat.helpers.DatabaseRequests;
import com.brabenia.streampat.helpers.ResultCallback;
import com.brabenia.streampat.image.ProgressImageListener;

import org.json.JSONObject;

public class SongPreviewsActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private SpinKitView spin_kit;
    private TextView no_items_to_display_tv;
    private RecyclerView songs_rcv;
    private JsonParser parser = new JsonParser();
    private String userId;
    private TinyDB tinyDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_previews);
        toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().n(true);
        tinyDB = new TinyDB(this);
        userId = getIntent().getStringExtra("userId");

        spin_kit = findViewById(R.id.spin_kit);
        no_items_to_display_tv = findViewById(R.id.no_items_to_display_tv);
        songs_rcv = findViewById(R.id.songs_rcv);
        songs_rcv.setLayoutManager(new LinearLayoutManager(this));

        if (!tinyDB.getBoolean("tut_generate_promo")) {
            tinyDB.putBoolean("tut_generate_promo", true);
            try {
                p.e_2 builder = new p.e_2(this);
                builder.c(c.g.a.a.s.a_2.a);
                builder.b(R.style.CustomShowcaseTheme);
                p tut = builder.a();
                tut.setContentTitle("Promote your music!");
                tut.setContentText("Generate video and image promos of your song and share them on all social media platforms.\n" +
                        "As soon as you generate them, they will show up on your downloads folder");
                tut.x();

            } catch (NullPointerException e) {
            }
        }

        String query = "SELECT Music.*, Users.* FROM Music LEFT OUTER JOIN Users ON Users.userId = Music.ownerId " +
                " WHERE ownerId = '" + userId + "' ORDER BY musicId DESC";

        DatabaseRequests.query(this, query, new ResultCallback() {
            @Override
            public void onResult(String res, int status) {
                spin_kit.setVisibility(View.GONE);
                try {
                    JsonObject mainJo = parser.parse(res).getAsJsonObject();
                    int error = mainJo.get("error").getAsInt();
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
                    AppUtils.showError("Ex", res, SongPreviewsActivity.this);
                }
            }
        });

        // fetch song images for palettes
        if (MainActivity.currentSong != null) {
            Bitmap bitmap = MainActivity.currentSong.getImageBitmap();
            if (bitmap == null) {
                c.c.a.a_2.a(() -> {

                    Bitmap b = AppUtils.downloadBitmap(MainActivity.currentSong.getMediaArt());
                    MainActivity.currentSong.setImageBitmap(b);
                    for (int i = 0; i < MainActivity.songQueue.size(); i++) {
                        if (MainActivity.songQueue.get(i).getMediaId().equals(MainActivity.currentSong.getMediaId())) {
                            MainActivity.songQueue.set(i, MainActivity.currentSong);
                            break;
                        }
                    }
                    c.c.a.a_2.b(new SongPreviewsBitmapCallback(this, b));
                });
            } else {
                applyPalette(bitmap);
            }
        }
    }

    final void applyPalette(Bitmap bitmap) {
        b.r.a.b_2.b_3 bl = b.r.a.b_2.b(bitmap);
        bl.d(32);
        bl.a(new b.r.a.b_2.d_2() {
            @Override
            public void a(b.r.a.b_2 palette) {
                // the swatch results are currently unused
                try {
                    palette.n();
                    palette.i();
                    palette.g();
                    palette.k();
                    palette.h();
                    palette.f();
                } catch (NullPointerException ex) {
                    AppUtils.showError("null color", ex.getMessage(), SongPreviewsActivity.this);
                }
            }
        });
    }

    private void showSongs(JsonArray songsData) {
        spin_kit.setVisibility(View.GONE);
        songs_rcv.setAdapter(new SongsAdapter(this, songsData));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(this, ProfileActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("fromUpload", true);
        startActivity(i);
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
            if (getIntent().getBooleanExtra("fromUpload", false)) {
                Intent i = new Intent(this, ProfileActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("fromUpload", true);
                startActivity(i);
                finish();
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private class SongsAdapter extends RecyclerView.Adapter {
        Context context;
        private c.k.a.b.d_2 imageLoader = c.k.a.b.d_2.g();
        private c.k.a.b.c_2 options;
        private c.k.a.b.o.a_2 animateFirstListener = new ProgressImageListener();
        JsonArray songs;

        public SongsAdapter(Context context, JsonArray songs) {
            this.songs = songs;
            this.context = context;
            c.k.a.b.c_2.b_2 b = new c.k.a.b.c_2.b_2();
            b.C(R.drawable.album_art3);
            b.A(R.drawable.album_art3);
            b.B(R.drawable.album_art3);
            b.v(true);
            b.w(true);
            b.y(true);
            b.t(Bitmap.Config.RGB_565);
            options = b.u();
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
                this.jsonObject = songs.get(position).getAsJsonObject();

                music_tv.setText(AppUtils.getJsonString("title", jsonObject));
                imageLoader.c("https://media.example/track_images/" + AppUtils.getJsonString("image", jsonObject), img_mediaArt, options, animateFirstListener);
            }

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.generate_btn) {
                    Dialog dialog = new GeneratePreviewDialog(context, jsonObject);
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
