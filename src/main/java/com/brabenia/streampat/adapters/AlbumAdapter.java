/*
 * Lists album collections from a Gson JsonArray in a RecyclerView. Each JSON element is turned
 * into a MediaTrack twice with TrackFetcher.toTrack: once in the constructor into musicList, which
 * the overflow menu reads by position, and again on every bind, which drives the play-state icon,
 * the artist profile link and the album callbacks. Row text comes straight from JSON fields, and
 * both images load through the Universal Image Loader singleton with one placeholder drawable.
 * Taps on the row, the art or the play icon go to OnAlbumClickListener, and the artist name opens
 * ProfileActivity.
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
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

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
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.dialogs.SignUpDialog;
import com.brabenia.streampat.image.ProgressImageListener;
import com.brabenia.streampat.query.TrackFetcher;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Receives the loading callbacks for every album and profile image this adapter requests.
     */
    private ImageLoadingListener animateFirstListener = new ProgressImageListener();
    private DisplayImageOptions options;
    private JsonParser parser = new JsonParser();
    private Context context;
    /**
     * Supplies both the row count and each row's JSON. musicList is filled from it only in the
     * constructor, so the two must keep the same length and order for the overflow menu to match
     * its row.
     */
    private JsonArray array;

    private final LayoutInflater mInflater;
    private Context mContext;
    private LayoutInflater inflate;
    private List<MediaTrack> musicList;
    private ColorStateList colorPause;
    private ColorStateList colorPlay;
    /**
     * Zero means no colour override. bind recolours the artist, likes and dislikes text only when
     * this is non-zero.
     */
    private int currentPlayingColor;
    private final Animation expandIn;
    private OnItemClickListener mClickListener;
    /**
     * Receives taps on the row, the art and the play icon. It stays null until setListener is
     * called, and while it is null those taps do nothing.
     */
    public OnAlbumClickListener listener;
    private TinyDB tinyDB;

    public AlbumAdapter(Context context, JsonArray musicList) {
        this.context = context;
        this.array = musicList;
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.inflate = LayoutInflater.from(context);
        // These are the play-state icon tints: black for playing and stopped, and translucent
        // blue-grey for paused.
        colorPlay = ColorStateList.valueOf(context.getResources().getColor(R.color.md_black_1000));
        colorPause = ColorStateList.valueOf(context.getResources().getColor(R.color.md_blue_grey_500_75));
        // Every image this adapter loads uses these options. One placeholder covers loading, empty
        // URI and failure. Images are cached in memory and on disk, EXIF orientation is applied,
        // and RGB_565 bitmaps use two bytes per pixel with no alpha.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.album_art3);
        builder.showImageForEmptyUri(R.drawable.album_art3);
        builder.showImageOnFail(R.drawable.album_art3);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        this.options = builder.build();
        this.expandIn = AnimationUtils.loadAnimation(context, R.anim.expand);

        tinyDB = new TinyDB(mContext);
        this.musicList = new ArrayList<>();
        // Builds one MediaTrack per JSON element in order, so musicList index i matches array
        // index i and row position i.
        for (int x = 0; x < musicList.size(); x++) {
            this.musicList.add(TrackFetcher.toTrack(musicList.get(x).getAsJsonObject(),context));
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the JSON array, not musicList; after construction both have the
        // same size.
        return array.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((AlbumViewHolder) holder).bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false takes layout params from the
        // RecyclerView and leaves attaching the view to the RecyclerView.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_album_adapter, parent, false);
        return new AlbumViewHolder(itemView);
    }


    /**
     * Holds one row's views. After bind it also holds that row's JSON object and MediaTrack, which
     * the click lambdas and shareCollection read when they fire.
     */
    private class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private String imageUrl;
        private MediaTrack media;
        private JsonObject jsonObject;
        LinearLayout rowLayout;
        ImageView artView;
        ImageView playStateView;
        TextView titleView;
        TextView genreView;
        TextView artistView;
        TextView likesView;
        TextView dislikesView;
        ImageView profileView;
        ImageView moreButton;
        LinearLayout albumLayout;
        TextView songCountView;
        ImageView verifiedView;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.inflate_allsong_row);
            artView = itemView.findViewById(R.id.img_mediaArt);
            playStateView = itemView.findViewById(R.id.img_playState);
            titleView = itemView.findViewById(R.id.text_mediaTitle);
            genreView = itemView.findViewById(R.id.title_tv);
            artistView = itemView.findViewById(R.id.text_mediaDesc);
            ImageView likeIcon = itemView.findViewById(R.id.like_iv);
            ImageView dislikeIcon = itemView.findViewById(R.id.dislikes_iv);
            LinearLayout likesLayout = itemView.findViewById(R.id.likes_layout);
            LinearLayout dislikesLayout = itemView.findViewById(R.id.dislikes_layout);
            likesView = itemView.findViewById(R.id.likes_tv);
            dislikesView = itemView.findViewById(R.id.dislikes_tv);
            profileView = itemView.findViewById(R.id.profile_iv);
            moreButton = itemView.findViewById(R.id.more_iv);
            albumLayout = itemView.findViewById(R.id.album_layout);
            TextView buysText = itemView.findViewById(R.id.buys_tv);
            LinearLayout buysLayout = itemView.findViewById(R.id.buys_layout);
            LinearLayout listensLayout = itemView.findViewById(R.id.listens_layout);
            TextView listensText = itemView.findViewById(R.id.listens_tv);
            songCountView = itemView.findViewById(R.id.song_count_tv);
            verifiedView = itemView.findViewById(R.id.verified_iv);
            // Only albumLayout reports through onClick. The other click targets get lambdas on
            // each bind, because those lambdas capture the bound row's data.
            albumLayout.setOnClickListener(this);
        }

        /**
         * Maps a PlaybackStateCompat state to an icon. Playing gives the equalizer tinted with
         * colorPlay and started as an animation. Paused gives the equalizer tinted with
         * colorPause. Stopped or any other state gives the play icon tinted with colorPlay. The
         * cast assumes the equalizer resource is an AnimationDrawable.
         */
        private Drawable playStateIcon(Context context, int playState) {
            Drawable icon;
            switch (playState) {
                case PlaybackStateCompat.STATE_PLAYING:
                    AnimationDrawable drawable = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.equalizer);
                    DrawableCompat.setTintList(drawable, colorPlay);
                    drawable.start();
                    icon = drawable;
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    icon = ContextCompat.getDrawable(context, R.drawable.equalizer);
                    DrawableCompat.setTintList(icon, colorPause);
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                default:
                    icon = ContextCompat.getDrawable(context, R.drawable.ic_play);
                    DrawableCompat.setTintList(icon, colorPlay);
                    break;
            }
            return icon;
        }

        /**
         * Shares through the system chooser as plain text. The subject is the collection name, the
         * text is a share link ending in the collection id, and the title is the song count. It
         * reads jsonObject, so it shares whichever collection this holder last bound.
         */
        private void shareCollection() {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getJsonString("collectionName", jsonObject));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://audio-service.example/collection.php?collection=" + AppUtils.getJsonString("collectionId", jsonObject));
            sharingIntent.putExtra(Intent.EXTRA_TITLE, AppUtils.getJsonString("noOfSongs", jsonObject));
            mContext.startActivity(Intent.createChooser(sharingIntent, "Share via"));
        }

        private void showOverflowMenu(MediaTrack track, View anchor) {
            // A user with no object id is sent to SignUpDialog and sees no menu.
            if (User.getCurrentUser().getObjectId() == null) {
                AppUtils.startActivity(mContext, SignUpDialog.class);
            } else {
                PopupMenu popup = new PopupMenu(mContext, anchor);
                // Inflate our menu resource into the PopupMenu's Menu
                MenuInflater inflater = popup.getMenuInflater();

                // Both branches inflate the same menu and handle only action_share, so the
                // collection's artist and other users get the same options.
                if (track.getArtistId().equals(User.getCurrentUserFor(mContext).getObjectId())) {
                    inflater.inflate(R.menu.overflow_album, popup.getMenu());
                    popup.setOnMenuItemClickListener(menuItem -> {
                        switch (menuItem.getItemId()) {
                            case R.id.action_share:
                                shareCollection();
                                break;
                        }
                        // Returning false reports the menu click as not consumed.
                        return false;
                    });
                } else {
                    inflater.inflate(R.menu.overflow_album, popup.getMenu());
                    popup.setOnMenuItemClickListener(menuItem -> {
                        switch (menuItem.getItemId()) {
                            case R.id.action_share:
                                shareCollection();
                                break;
                        }
                        return false;
                    });
                }

                // Finally show the PopupMenu
                popup.show();
            }
        }

        /**
         * Fills the row from the JSON element at position and rebuilds its MediaTrack from that
         * element. Click listeners are replaced on every bind, so a recycled holder never acts on
         * the row it showed before.
         */
        public void bind(int position) {
            jsonObject = array.get(position).getAsJsonObject();
            media = TrackFetcher.toTrack(jsonObject,context);
            songCountView.setText(AppUtils.getJsonString("noOfSongs", jsonObject));
            titleView.setText(AppUtils.getJsonString("collectionName", jsonObject));
            artistView.setText(AppUtils.getJsonString("fullName", jsonObject));
            genreView.setText(AppUtils.getJsonString("genreName", jsonObject));
            playStateView.setImageDrawable(playStateIcon(mContext, media.getPlayState()));
            String image = AppUtils.getJsonString("image", jsonObject);
            // The image field is a file name appended to the track image base URL, while
            // profilePicture is passed to the loader as a complete URI.
            final String uri = "https://audio-service.example/app_reloaded/track_images/" + image;
            imageLoader.displayImage(uri, artView, options, animateFirstListener);
            imageLoader.displayImage(AppUtils.getJsonString("profilePicture", jsonObject), profileView, options, animateFirstListener);

            // Only the string "1" marks a collection as verified; any other value hides the badge.
            boolean verified = AppUtils.getJsonString("verified", jsonObject).equalsIgnoreCase("1");
            if (verified) {
                verifiedView.setVisibility(View.VISIBLE);
            } else {
                verifiedView.setVisibility(View.GONE);
            }

            // Opens the artist's profile with values from this row's MediaTrack; hasUploaded is
            // always sent as "1" from this list.
            artistView.setOnClickListener(v -> {
                Intent intent = new Intent(mContext, ProfileActivity.class);
                intent.putExtra("userId", media.getArtistId());
                intent.putExtra("hasUploaded", "1");
                intent.putExtra("username", media.getMediaArtist());
                intent.putExtra("profilePicture", media.getArtistProfilePicture());
                intent.putExtra("fullName", media.getArtistFullName());
                intent.putExtra("bio", media.getArtistBio());
                mContext.startActivity(intent);
            });

            // The row, the play icon and the art all send the same track and JSON to the album
            // listener.
            rowLayout.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAlbumClick(media, jsonObject);
                }
            });

            playStateView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAlbumClick(media, jsonObject);
                }
            });

            artView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAlbumClick(media, jsonObject);
                }
            });

            moreButton.setOnClickListener(v -> {
                // Passes the constructor-built musicList entry for the position captured at bind
                // time, not the freshly built media.
                showOverflowMenu(musicList.get(position), v);
            });


            if (currentPlayingColor != 0) {
                artistView.setTextColor(currentPlayingColor);
                likesView.setTextColor(currentPlayingColor);
                dislikesView.setTextColor(currentPlayingColor);

            }
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time and reported only when the click came from
            // album_layout and mClickListener is set.
            if (view.getId() == R.id.album_layout && AlbumAdapter.this.mClickListener != null) {
                AlbumAdapter.this.mClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    // allows clicks event to be caught
    public void setListener(OnAlbumClickListener listener) {
        // Replaces any earlier listener; passing null turns album tap callbacks off.
        this.listener = listener;
    }

    // callback for clicks on the album layout
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * The callback gets both the parsed MediaTrack and the raw JSON row it was built from.
     */
    public interface OnAlbumClickListener {
        void onAlbumClick(MediaTrack track, JsonObject jsonObject);
    }
}
