/*
 * Binds a JSON array of collections to rows, one per element, showing each collection's name, song
 * count, artist, cover and verified mark. Each row also turns its element into a MediaTrack
 * through TrackFetcher, which feeds the play-state icon, the artist screen opened from the artist
 * name and the song click callback. Taps on the row layout, the play icon and the cover go to
 * OnSongClickListener with the track and its raw JSON, while a tap on the item view itself goes to
 * OnItemClickListener with the adapter position. The row count comes straight from the array.
 */
package com.brabenia.streampat.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.ProfileActivity;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.query.TrackFetcher;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.image.ProgressImageListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the raw RecyclerView.Adapter type, so onBindViewHolder casts each holder to
 * CollectionViewHolder; onCreateViewHolder creates no other type.
 */
public class CollectionsAdapter extends RecyclerView.Adapter {

    private final Animation expandIn;
    private OnItemClickListener mClickListener;
    private List<MediaTrack> musicList;
    private final LayoutInflater mInflater;
    private Context mContext;
    /**
     * 0 means no override: bind recolors the artist, likes and dislikes texts only when this is
     * non-zero.
     */
    private int currentPlayingColor;

    /**
     * Public, and also set through setSongClickListener; it may stay null, which each click
     * handler in bind checks before calling it.
     */
    public OnSongClickListener songClickListener;
    private JsonParser parser = new JsonParser();
    private LayoutInflater inflate;
    private DisplayImageOptions options;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageLoadingListener animateFirstListener = new ProgressImageListener();
    /**
     * Tints for the play-state icon: colorPlay for playing and idle, colorPause for paused.
     */
    private ColorStateList colorPlay;
    private ColorStateList colorPause;
    private TinyDB tinyDB;
    private JsonArray array;
    private Context context;


    /**
     * The array is kept by reference, so the row count follows it, and every element is also
     * converted up front into musicList.
     */
    public CollectionsAdapter(Context context, JsonArray array) {
        this.context = context;
        this.array = array;
        mInflater = LayoutInflater.from(context);
        mContext = context;
        inflate = LayoutInflater.from(context);
        colorPlay = ColorStateList.valueOf(context.getResources().getColor(R.color.md_black_1000));
        colorPause = ColorStateList.valueOf(context.getResources().getColor(R.color.md_blue_grey_500_75));
        // Loading, empty-URI and failed images all fall back to the same placeholder artwork;
        // images are cached in memory and on disk and decoded as RGB_565, two bytes per pixel
        // instead of four.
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
        musicList = new ArrayList<>();
        // One MediaTrack per element in array order, so a musicList index matches the adapter
        // position.
        for (int i = 0; i < array.size(); i++) {

            musicList.add(TrackFetcher.toTrack(array.get(i).getAsJsonObject(), context));

        }
    }


    @Override
    public int getItemCount() {
        // Counts the JSON array, not musicList; both have the same size when the adapter is built.
        return array.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CollectionViewHolder) holder).bind(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView adds the row to the parent itself.
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_album_adapter_playlist, parent, false);
        return new CollectionViewHolder(rootView);
    }

    public void setSongClickListener(OnSongClickListener onSongClickListener) {
        this.songClickListener = onSongClickListener;
    }

    /**
     * Receives both the converted track and the JSON element it came from.
     */
    public interface OnSongClickListener {
        void onSongClick(MediaTrack media, JsonObject jsonObject);
    }

    /**
     * Holds one row's element, track and views; bind replaces jsonObject and media each time the
     * holder is reused, and the click lambdas read those fields when the click happens, so they
     * always act on the currently bound row.
     */
    private class CollectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private JsonObject jsonObject;
        private MediaTrack media;
        private String imageUrl;
        LinearLayout rowLayout;
        ImageView mediaArt, verifiedIcon;
        ImageView playStateIcon;
        TextView titleText, descText, likesText, dislikesText, songCountText;
        ImageView profileIcon;

        public CollectionViewHolder(View itemView) {
            super(itemView);

            rowLayout = itemView.findViewById(R.id.inflate_allsong_row);
            mediaArt = itemView.findViewById(R.id.img_mediaArt);
            verifiedIcon = itemView.findViewById(R.id.verified_iv);
            playStateIcon = itemView.findViewById(R.id.img_playState);
            titleText = itemView.findViewById(R.id.text_mediaTitle);
            descText = itemView.findViewById(R.id.text_mediaDesc);
            ImageView likeIcon = itemView.findViewById(R.id.like_iv);
            ImageView dislikesIcon = itemView.findViewById(R.id.dislikes_iv);
            LinearLayout likesLayout = itemView.findViewById(R.id.likes_layout);
            LinearLayout dislikesLayout = itemView.findViewById(R.id.dislikes_layout);
            likesText = itemView.findViewById(R.id.likes_tv);
            dislikesText = itemView.findViewById(R.id.dislikes_tv);
            profileIcon = itemView.findViewById(R.id.profile_iv);
            ImageView moreIcon = itemView.findViewById(R.id.more_iv);
            TextView buysText = itemView.findViewById(R.id.buys_tv);
            LinearLayout buysLayout = itemView.findViewById(R.id.buys_layout);
            LinearLayout listensLayout = itemView.findViewById(R.id.listens_layout);
            TextView listensText = itemView.findViewById(R.id.listens_tv);

            songCountText = itemView.findViewById(R.id.song_count_tv);

            // Taps on the item view reach onClick below; child views with their own listeners
            // handle their taps first.
            itemView.setOnClickListener(this);

        }

        // paused: tinted equalizer, playing: animated equalizer, anything else: the play icon
        private Drawable drawPlayIcon(Context context, int playState) {
            Drawable drawable = null;
            switch (playState) {
                case PlaybackStateCompat.STATE_PAUSED:
                    drawable = ContextCompat.getDrawable(context, R.drawable.equalizer);
                    DrawableCompat.setTintList(drawable, colorPause);
                    break;
                // Only the playing case starts the animation, and the cast requires the equalizer
                // resource to be an animation-list drawable.
                case PlaybackStateCompat.STATE_PLAYING:
                    drawable = ContextCompat.getDrawable(context, R.drawable.equalizer);
                    DrawableCompat.setTintList(drawable, colorPlay);
                    ((AnimationDrawable) drawable).start();
                    break;
                case PlaybackStateCompat.STATE_NONE:
                default:
                    // STATE_NONE and every other state, such as stopped or buffering, fall through
                    // to the play icon.
                    drawable = ContextCompat.getDrawable(context, R.drawable.ic_play);
                    DrawableCompat.setTintList(drawable, colorPlay);
            }
            return drawable;
        }

        public void bind(int position) {
            // Reads the element again at bind time and converts it anew instead of using
            // musicList, so a reused holder always gets its new position's data.
            jsonObject = array.get(position).getAsJsonObject();
            media = TrackFetcher.toTrack(jsonObject, context);
            songCountText.setText(AppUtils.getJsonString("noOfSongs", jsonObject));
            titleText.setText(AppUtils.getJsonString("collectionName", jsonObject));
            descText.setText(AppUtils.getJsonString("fullName", jsonObject));
            playStateIcon.setImageDrawable(drawPlayIcon(mContext, media.getPlayState()));
            // Only the exact text 1, in any letter case, shows the mark; the else branch hides it
            // again on reused rows.
            if (AppUtils.getJsonString("verified", jsonObject).equalsIgnoreCase("1")) {
                verifiedIcon.setVisibility(View.VISIBLE);
            } else {
                verifiedIcon.setVisibility(View.GONE);
            }
            // The cover path is the image field appended to the track image folder, while
            // profilePicture is used as a complete URL.
            String imageUrl = "https://tracks.example/app_reloaded/track_images/" + AppUtils.getJsonString("image", jsonObject);
            imageLoader.displayImage(imageUrl, mediaArt, options, animateFirstListener);
            imageLoader.displayImage(AppUtils.getJsonString("profilePicture", jsonObject), profileIcon, options, animateFirstListener);

            // Opens the artist profile from the track's artist fields, with hasUploaded sent as 1
            // for every artist opened from this list.
            descText.setOnClickListener(view -> {
                Intent intent = new Intent(mContext, ProfileActivity.class);
                intent.putExtra("userId", media.getArtistId());
                intent.putExtra("hasUploaded", "1");
                intent.putExtra("username", media.getMediaArtist());
                intent.putExtra("profilePicture", media.getArtistProfilePicture());
                intent.putExtra("fullName", media.getArtistFullName());
                intent.putExtra("bio", media.getArtistBio());
                mContext.startActivity(intent);
            });

            // The row layout, the play icon and the cover share the same callback with the current
            // track and element.
            rowLayout.setOnClickListener(view -> {
                if (songClickListener != null) {
                    songClickListener.onSongClick(media, jsonObject);
                }
            });

            playStateIcon.setOnClickListener(view -> {
                if (songClickListener != null) {
                    songClickListener.onSongClick(media, jsonObject);
                }
            });

            mediaArt.setOnClickListener(view -> {
                if (songClickListener != null) {
                    songClickListener.onSongClick(media, jsonObject);
                }
            });

            // Applied only when an override color is set; otherwise the texts keep their layout
            // colors.
            if (currentPlayingColor != 0) {
                descText.setTextColor(currentPlayingColor);
                likesText.setTextColor(currentPlayingColor);
                dislikesText.setTextColor(currentPlayingColor);
            }


        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                // getAdapterPosition can return NO_POSITION (-1) while the row is being removed or
                // rebound, and the listener receives it unchanged.
                mClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * Reported by the item view's own click, separately from OnSongClickListener.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


}
