/*
 * Shows one row per genre name, each holding a two-column grid of the tracks whose genre matches
 * that name case-insensitively. When a collection in collectionArray carries the same genre, the
 * row also gets a vertical list of albums. Every row shares the adapter's full track list and
 * collection array, and bind filters the tracks again each time a row is recycled. Tapping a track
 * hands the full list to MainActivity as the queue and plays the tapped one. Tapping an album
 * opens CollectionActivity through startCollection.
 */
package com.brabenia.streampat.adapters;

import static com.brabenia.streampat.helpers.AppUtils.getJsonString;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brabenia.streampat.CollectionActivity;
import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.activity.ProfileActivity;
import com.brabenia.streampat.audiostreamer.MediaTrack;

import java.util.ArrayList;
import java.util.List;

public class GenreAdapter extends RecyclerView.Adapter {

    private JsonArray collectionArray;
    private List<MediaTrack> listMusic;
    private ArrayList<String> genreList;
    private Context context;
    private MediaTrack playingMedia;
    /**
     * This flag lives on the adapter, not on a row. Once any row has found a collection for its
     * genre, it stays true for every later bind, and those binds then skip the "listen" fallback.
     */
    private boolean shownAlbum = false;

    public GenreAdapter(Context context, ArrayList<String> genreList, List<MediaTrack> listMusic, JsonArray collectionArray) {
        this.context = context;
        this.genreList = genreList;
        this.listMusic = listMusic;
        this.collectionArray = collectionArray;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_genres, parent, false);
        return new GenreViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((GenreViewHolder) holder).bind(position);
    }

    @Override
    public int getItemCount() {
        return genreList.size();
    }

    public class GenreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public MusicFeedAdapter3 musicAdapter;
        private JsonObject jsonObject;
        private int orderId;
        private TextView order_status_tv, admin_tv, order_time_tv, plate_and_spoon_tv, title_tv, why_cancelled_tv;
        private LinearLayout notes_layout, chat_item_layout;
        private int position;
        private ImageView profile_iv;
        private RecyclerView music_rcv, album_rcv;
        private String genre;

        public GenreViewHolder(View itemView) {
            super(itemView);
            title_tv = itemView.findViewById(R.id.title_tv);
            music_rcv = itemView.findViewById(R.id.music_rcv);
            title_tv = itemView.findViewById(R.id.title_tv);
            profile_iv = itemView.findViewById(R.id.profile_iv);
            admin_tv = itemView.findViewById(R.id.admin_tv);
            album_rcv = itemView.findViewById(R.id.album_rcv);
            // Tracks fill two vertical columns of staggered height, while albums stack in a plain
            // vertical list.
            music_rcv.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            album_rcv.setLayoutManager(new LinearLayoutManager(context));
            // Each holder gets one child adapter, created empty and refilled through setItems on
            // every bind. A recycled row reuses it instead of building a new one.
            musicAdapter = new MusicFeedAdapter3(context, new ArrayList<>());
            musicAdapter.setOnSongSelectedListener(mtrack -> {
                // queue the whole list, then play the tapped track
                MainActivity.songQueue = listMusic;
                MainActivity.initPlayer();
                ((MainActivity) context).playSong(mtrack, 0);

            });
            music_rcv.setAdapter(musicAdapter);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.chat_item_layout) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("userId", getJsonString("id", jsonObject));
                intent.putExtra("hasUploaded", getJsonString("hasUploaded", jsonObject));
                intent.putExtra("publicPlaylist", getJsonString("publicPlaylist", jsonObject));
                intent.putExtra("username", getJsonString("username", jsonObject));
                intent.putExtra("profilePicture", getJsonString("profilePicture", jsonObject));
                intent.putExtra("bio", getJsonString("bio", jsonObject));
                intent.putExtra("fullName", getJsonString("fullName", jsonObject));
                context.startActivity(intent);
            }
        }

        private void showAlbums() {

            // Each call replaces any earlier album adapter with a new one over the whole
            // collection array. The new adapter's item listener opens the tapped album through
            // startCollection.
            album_rcv.setAdapter(new AlbumAdapter(context, collectionArray));
            ((AlbumAdapter)album_rcv.getAdapter()).setListener((media, obj) -> {
                startCollection(media, obj, context);
            });
        }

        public void bind(int position) {
            // Example: the genre "Rock" keeps tracks tagged "rock" or "ROCK", because the
            // comparison below ignores case.
            genre = genreList.get(position);

            title_tv.setText(genre);

            ArrayList<MediaTrack> items = new ArrayList<>();
            for(MediaTrack track: listMusic){

                if(track.getGenre().equalsIgnoreCase(genre)){
                    items.add(track);

                }
            }

            musicAdapter.setItems(items);

            // This scans the full track list, not just this genre's items, and asks the child
            // adapter to mark every track equal to playingMedia.
            for (MediaTrack media : listMusic) {
                if (media.equals(playingMedia)) {
                    musicAdapter.updateSong(media);
                }
            }

            if (collectionArray != null) {
                for (int i = 0; i < collectionArray.size(); i++) {

                    // Unlike the track filter above, this match is case-sensitive: a collection
                    // with genre "rock" shows no albums on a "Rock" row. The loop stops at the
                    // first hit because one showAlbums call already lists every collection.
                    if (genre.equals(getJsonString("genre", collectionArray.get(i).getAsJsonObject()))) {
                        showAlbums();
                        shownAlbum = true;
                        break;
                    }
                }

                // Fallback: a row titled "listen", in any case, shows the albums even without a
                // matching collection, unless shownAlbum is already true.
                if(!shownAlbum && genre.equalsIgnoreCase("listen")){
                    showAlbums();
                }
            }
        }
    }

    /**
     * The method is static so album listeners can call it without a holder. It takes ids, names
     * and art from the track, and takes username, price, verified flag, stream flag and release
     * date from the collection JSON.
     */
    public static void startCollection(MediaTrack media, JsonObject jsonCollection, Context context) {

        Intent intent = new Intent(context, CollectionActivity.class);
        intent.putExtra("collectionId", media.getCollectionId());
        intent.putExtra("collectionName", media.getCollectionName());
        intent.putExtra("collectionAlbumArt", media.getMediaArt());
        intent.putExtra("artistFullName", media.getArtistFullName());
        intent.putExtra("artistId", media.getArtistId());
        intent.putExtra("profilePicture", media.getArtistProfilePicture());
        intent.putExtra("username", getJsonString("username", jsonCollection));
        intent.putExtra("price", getJsonString("price", jsonCollection));
        intent.putExtra("verified", getJsonString("verified", jsonCollection));
        intent.putExtra("forStream", getJsonString("forStream", jsonCollection));
        intent.putExtra("releaseDate", getJsonString("releaseDate", jsonCollection));
        context.startActivity(intent);
    }
}
