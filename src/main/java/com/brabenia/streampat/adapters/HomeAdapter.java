/*
 * Builds the home feed as one list of MusicGroup rows of two kinds: genre rows, each a horizontal
 * strip of tracks filtered by genre, and album rows built from collection JSON. The constructor
 * and addHomeItems create one genre group per name, and updateHomeItems slots album groups in
 * among them. Both update paths replace an already present group that equals the new one, then
 * redraw every row. getItemViewType reads each group's type to pick the layout and holder.
 * setPlayingMedia stores the current track so each genre row can mark it on its next bind, and
 * album taps open CollectionActivity through launchCollection.
 */
package com.brabenia.streampat.adapters;

import static com.brabenia.streampat.helpers.AppUtils.getJsonString;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabenia.streampat.CollectionActivity;
import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.activity.ProfileActivity;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.MusicGroup;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.image.ProgressImageListener;
import com.brabenia.streampat.query.TrackFetcher;
import com.brabenia.streampat.dialogs.SignUpDialog;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter {

    /**
     * Album groups carry this type value. Genre groups are built with 2, and any type other than 1
     * is treated as a genre row.
     */
    private static final int TYPE_ALBUM = 1;

    private final Context context;
    private final Animation expandIn;
    private final LayoutInflater mInflater;
    private Context mContext;
    private LayoutInflater inflate;
    private DisplayImageOptions options;
    private ColorStateList colorPlay, colorPause;
    private AlbumAdapter.OnItemClickListener mClickListener;
    private ImageLoader imageLoader;
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener animateFirstListener;
    private JsonParser parser;
    private ArrayList<MusicGroup> homeMusicItems;
    /**
     * While this is zero, the album row keeps the text colors set by its layout. Any other value
     * tints the artist, likes and dislikes text.
     */
    private int currentPlayingColor;
    private MediaTrack playingMedia;
    private boolean shownAlbum = false;
    private List<MediaTrack> musicList;
    private TinyDB tinyDB;

    public HomeAdapter(Context context, ArrayList<String> genreList, List<MediaTrack> listMusic) {

        this.context = context;
        imageLoader = ImageLoader.getInstance();
        animateFirstListener = new ProgressImageListener();
        parser = new JsonParser();
        homeMusicItems = new ArrayList<>();

        // Each name in genreList gets one group, in list order, and a genre with no matching
        // tracks still gets a group with an empty list. Example: genres [Pop, Jazz] with tracks
        // tagged pop, POP and rock give Pop two tracks and Jazz none.
        for (String genre : genreList) {

            ArrayList<MediaTrack> musiclist = new ArrayList<>();
            for (MediaTrack track : listMusic) {

                if (track.getGenre().equalsIgnoreCase(genre)) {
                    musiclist.add(track);
                }
            }

            homeMusicItems.add(new MusicGroup(genre, musiclist, 2));
        }

        mInflater = LayoutInflater.from(context);
        mContext = context;
        inflate = LayoutInflater.from(context);
        colorPlay = ColorStateList.valueOf(context.getResources().getColor(R.color.md_black_1000));
        colorPause = ColorStateList.valueOf(context.getResources().getColor(R.color.md_blue_grey_500_75));

        // The same placeholder shows while loading, for an empty URL and on failure. Images are
        // cached in memory and on disk, and RGB_565 stores two bytes per pixel instead of four,
        // halving bitmap memory.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.album_art3);
        builder.showImageForEmptyUri(R.drawable.album_art3);
        builder.showImageOnFail(R.drawable.album_art3);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        options = builder.build();
        expandIn = AnimationUtils.loadAnimation(context, R.anim.expand);
        tinyDB = new TinyDB(mContext);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The check compares against TYPE_ALBUM only, so any other type falls back to the genre
        // layout.
        if (viewType != TYPE_ALBUM) {

            View view = LayoutInflater.from(context).inflate(R.layout.item_genres, parent, false);
            return new HomeGenreViewHolder(view);
        } else {

            View view = LayoutInflater.from(context).inflate(R.layout.item_album_adapter, parent, false);
            return new AlbumViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // This branch must match the one in onCreateViewHolder, otherwise the cast hits a holder
        // of the other kind and throws ClassCastException.
        if (getItemViewType(position) != TYPE_ALBUM) {
            ((HomeGenreViewHolder) holder).bind(position);
        } else {
            ((AlbumViewHolder) holder).bind(position);
        }

    }

    @Override
    public int getItemCount() {
        return homeMusicItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return homeMusicItems.get(position).getType();
    }

    //When Updating playing media
    public void setPlayingMedia(MediaTrack mtrack) {
        // notifyDataSetChanged rebinds every visible row, so each genre row checks its tracks
        // against the new track.
        playingMedia = mtrack;
        notifyDataSetChanged();
    }

    public void updateHomeItems(JsonArray array) {

        // Each collection becomes an album group. Nothing is added while the feed is empty,
        // because insertHomeItem reads index 0. An equal group already in the feed is replaced in
        // place; otherwise the new group is inserted.
        for (int i = 0; i < array.size(); i++) {

            JsonObject jsonCollection = array.get(i).getAsJsonObject();

            MusicGroup musicGroup = new MusicGroup(jsonCollection, TYPE_ALBUM);
            if (homeMusicItems.size() > 0) {

                if (homeMusicItems.contains(musicGroup)) {
                    homeMusicItems.set(homeMusicItems.indexOf(musicGroup), musicGroup);
                } else {
                    insertHomeItem(musicGroup, 0);
                }
            }
        }

        notifyDataSetChanged();
    }

    // skips ahead two rows at a time past album rows, appending at the end if none is free
    private void insertHomeItem(MusicGroup musicGroup, int loc) {

        // Example: with types [1, 2, 1, 2, 2], indexes 0 and 2 are albums and index 4 is not, so
        // the group goes in at 4. With [1, 2, 1], the step from 2 to 4 reaches past the size of 3,
        // so the group is appended. The caller's non-empty check keeps index 0 valid.
        if (homeMusicItems.get(loc).getType() != TYPE_ALBUM) {
            homeMusicItems.add(loc, musicGroup);
        } else {

            if (loc + 2 < homeMusicItems.size()) {
                insertHomeItem(musicGroup, loc + 2);
            } else {
                homeMusicItems.add(musicGroup);
            }

        }
    }

    /**
     * Groups tracks the same way as the constructor. Existing genre groups equal to a new one are
     * swapped in place and new ones are appended at the end, so album groups keep their positions.
     */
    public void addHomeItems(ArrayList<String> genreList, List<MediaTrack> listMusic) {

        for (String genre : genreList) {
            ArrayList<MediaTrack> musiclist = new ArrayList<>();
            for (MediaTrack track : listMusic) {

                if (track.getGenre().equalsIgnoreCase(genre)) {
                    musiclist.add(track);
                }
            }

            MusicGroup musicGroup = new MusicGroup(genre, musiclist, 2);

            if (homeMusicItems.contains(musicGroup)) {
                homeMusicItems.set(homeMusicItems.indexOf(musicGroup), musicGroup);
            } else {
                homeMusicItems.add(musicGroup);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Row for one album group: it shows the collection's name, song count, artist, genre, art and
     * verified mark, opens the artist or the collection on tap, and offers a share menu.
     */
    private class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView mediaArt, moreIv, verifiedIv, profileIv;
        TextView titleTv, songCountTv, likesTv, dislikesTv, genreTv, descTv;
        LinearLayout inflateAllSongRow;
        private JsonObject jsonObject;
        private String imageUrl;
        private MediaTrack media;

        public AlbumViewHolder(View itemView) {
            super(itemView);

            inflateAllSongRow = itemView.findViewById(R.id.inflate_allsong_row);
            mediaArt = itemView.findViewById(R.id.img_mediaArt);
            ImageView play_state_iv = itemView.findViewById(R.id.img_playState);
            titleTv = itemView.findViewById(R.id.text_mediaTitle);
            descTv = itemView.findViewById(R.id.text_mediaDesc);
            ImageView like_iv = itemView.findViewById(R.id.like_iv);
            ImageView dislikes_iv = itemView.findViewById(R.id.dislikes_iv);
            LinearLayout likes_layout = itemView.findViewById(R.id.likes_layout);
            LinearLayout dislikes_layout = itemView.findViewById(R.id.dislikes_layout);
            likesTv = itemView.findViewById(R.id.likes_tv);
            dislikesTv = itemView.findViewById(R.id.dislikes_tv);
            genreTv = itemView.findViewById(R.id.title_tv);
            profileIv = itemView.findViewById(R.id.profile_iv);
            moreIv = itemView.findViewById(R.id.more_iv);
            TextView buysTv = itemView.findViewById(R.id.buys_tv);
            LinearLayout linearLayout = itemView.findViewById(R.id.buys_layout);
            LinearLayout listens_layout = itemView.findViewById(R.id.listens_layout);
            TextView listensTv = itemView.findViewById(R.id.listens_tv);
            songCountTv = itemView.findViewById(R.id.song_count_tv);
            verifiedIv = itemView.findViewById(R.id.verified_iv);

            // Only the whole-row layout is routed to onClick; the artist name and the overflow
            // icon get their own listeners in bind.
            inflateAllSongRow.setOnClickListener(this);

        }

        /**
         * Shares, through the system chooser, a plain-text link built from the collection id, with
         * the collection name as the subject.
         */
        private void shareCollection() {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getJsonString("collectionName", jsonObject));
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://media.example/collection.php?collection=" + getJsonString("collectionId", jsonObject));
            sendIntent.putExtra(Intent.EXTRA_TITLE, getJsonString("noOfSongs", jsonObject));
            mContext.startActivity(Intent.createChooser(sendIntent, "Share via"));
        }

        private void showOverflowMenu(View view) {
            // A user without an object id is sent to sign-up instead of seeing the menu.
            if (User.getCurrentUser().getObjectId() == null) {
                AppUtils.startActivity(mContext, SignUpDialog.class);
                return;
            }
            PopupMenu popup = new PopupMenu(mContext, view);
            MenuInflater inflate = popup.getMenuInflater();

            // Compares the collection's artistId with the signed-in user's id. Either outcome
            // inflates overflow_album, and share is the only item handled. Returning false reports
            // the click as not consumed.
            if (getJsonString("artistId", jsonObject).equals(User.getCurrentUserFor(mContext).getObjectId())) {
                inflate.inflate(R.menu.overflow_album, popup.getMenu());
                popup.setOnMenuItemClickListener(item -> {

                    if (item.getItemId() == R.id.action_share) {
                        shareCollection();
                    }

                    return false;
                });
            } else {
                inflate.inflate(R.menu.overflow_album, popup.getMenu());
                popup.setOnMenuItemClickListener(item -> {

                    if (item.getItemId() == R.id.action_share) {
                        shareCollection();
                    }

                    return false;
                });
            }

            popup.show();
        }

        public void bind(int position) {

            // Reads the collection JSON from the group at this position and converts it to a
            // MediaTrack. The click handlers below read artist and collection fields from that
            // track.
            jsonObject = homeMusicItems.get(position).getCollectionObject();
            media = TrackFetcher.toTrack(jsonObject, context);

            songCountTv.setText(getJsonString("noOfSongs", jsonObject));
            titleTv.setText(getJsonString("collectionName", jsonObject));
            descTv.setText(getJsonString("fullName", jsonObject));
            genreTv.setText(getJsonString("genreName", jsonObject));

            // The art URL is a fixed base path plus the collection's image name, while the
            // profilePicture field is used as a full URL.
            String imageUrl = "https://media.example/app_reloaded/track_images/" + getJsonString("image", jsonObject);

            imageLoader.displayImage(imageUrl, mediaArt, options, animateFirstListener);
            imageLoader.displayImage(getJsonString("profilePicture", jsonObject), profileIv, options, animateFirstListener);

            // Holders are recycled, so both branches set visibility explicitly; any value other
            // than "1" hides the mark.
            if (getJsonString("verified", jsonObject).equalsIgnoreCase("1")) {
                verifiedIv.setVisibility(View.VISIBLE);
            } else {
                verifiedIv.setVisibility(View.GONE);
            }

            // Opens the artist's profile using fields from the converted track; hasUploaded is
            // always passed as "1" here.
            descTv.setOnClickListener(view -> {

                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("userId", media.getArtistId());
                intent.putExtra("hasUploaded", "1");
                intent.putExtra("username", media.getMediaArtist());
                intent.putExtra("profilePicture", media.getArtistProfilePicture());
                intent.putExtra("fullName", media.getArtistFullName());
                intent.putExtra("bio", media.getArtistBio());
                context.startActivity(intent);


            });

            moreIv.setOnClickListener(view -> {

                showOverflowMenu(view);
            });

            if (currentPlayingColor != 0) {

                descTv.setTextColor(currentPlayingColor);
                likesTv.setTextColor(currentPlayingColor);
                dislikesTv.setTextColor(currentPlayingColor);
            }

        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.inflate_allsong_row) {
                // Uses the media and jsonObject stored by the latest bind, so a click opens the
                // album currently shown.
                launchCollection(media, jsonObject, context);
            }
        }

    }

    /**
     * Genre row: a title over a horizontal strip of the group's tracks.
     */
    public class HomeGenreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public MusicFeedAdapter3 musicAdapter;
        private JsonObject jsonObject;
        private int orderId;
        private TextView order_status_tv, admin_tv, order_time_tv, plate_and_spoon_tv, title_tv, why_cancelled_tv;
        private LinearLayout notes_layout, chat_item_layout;
        private int position;
        private ImageView profile_iv;
        private RecyclerView music_rcv, album_rcv;
        private String genre;
        /**
         * Each bind replaces this with the group's track list. The song listener reads the field
         * at tap time, so it queues the genre currently shown.
         */
        private ArrayList<MediaTrack> listMusic = new ArrayList<>();

        public HomeGenreViewHolder(View itemView) {
            super(itemView);
            title_tv = itemView.findViewById(R.id.title_tv);
            music_rcv = itemView.findViewById(R.id.music_rcv);
            title_tv = itemView.findViewById(R.id.title_tv);
            profile_iv = itemView.findViewById(R.id.profile_iv);
            admin_tv = itemView.findViewById(R.id.admin_tv);
            album_rcv = itemView.findViewById(R.id.album_rcv);
            // The track strip scrolls sideways.
            music_rcv.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            album_rcv.setLayoutManager(new LinearLayoutManager(context));
            musicAdapter = new MusicFeedAdapter3(context, new ArrayList<>());
            musicAdapter.setOnSongSelectedListener(mtrack -> {
                // queue this genre's tracks, then play and mark the tapped one
                MainActivity.songQueue = listMusic;
                MainActivity.initPlayer();
                ((MainActivity) context).playSong(mtrack, 0);
                musicAdapter.updateSong(mtrack);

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
                intent.putExtra("bio", getJsonString("username", jsonObject));
                context.startActivity(intent);
            }
        }

        public void bind(int position) {
            genre = homeMusicItems.get(position).getGenre();
            listMusic = homeMusicItems.get(position).getMusicOfThisGenre();

            title_tv.setText(genre);
            musicAdapter.setItems(homeMusicItems.get(position).getMusicOfThisGenre());

            // The loop checks only this group's list, so the playing track is marked only on the
            // row of its own genre.
            for (MediaTrack media : listMusic) {
                if (media.equals(playingMedia)) {
                    musicAdapter.updateSong(media);
                }
            }

        }
    }

    /**
     * Sends the same extras as GenreAdapter.startCollection: ids, names and art from the track,
     * plus store and release details from the collection JSON.
     */
    public static void launchCollection(MediaTrack media, JsonObject jsonCollection, Context context) {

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
