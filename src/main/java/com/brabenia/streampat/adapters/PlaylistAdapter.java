/*
 * Shows the tracks of a playlist through a BaseAdapter, recycling rows with the
 * MusicFeedAdapter2.ViewHolder stored in each row's tag. Each row shows a title, a play-state icon
 * and art, and taps on the row or the icon go to a MusicFeedAdapter2.OnSongClickListener. The
 * overflow menu lets a signed-in user share a track or, after confirming, remove it. Removal first
 * drops the track from the local list, then sends a POST, and on success the owning
 * PlaylistFragment reloads through loadSingles. updateTrack and setTracks change the list in place
 * and redraw.
 */
package com.brabenia.streampat.adapters;

import android.app.AlertDialog;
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
import android.widget.BaseAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.google.gson.JsonParser;
import com.brabenia.streampat.R;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.helpers.TlsConnections;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.dialogs.SignUpDialog;
import com.brabenia.streampat.fragments.PlaylistFragment;
import com.brabenia.streampat.image.ProgressImageListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class PlaylistAdapter extends BaseAdapter {

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageLoadingListener animateFirstListener = new ProgressImageListener();
    private DisplayImageOptions options;
    private JsonParser parser = new JsonParser();
    private Context mContext;
    /**
     * Stored as the caller's own list object, so removals, updateTrack and setTracks also change
     * the list the caller passed in.
     */
    private List<MediaTrack> musicList;
    private LayoutInflater inflate;
    public MusicFeedAdapter2.OnSongClickListener clickListener;
    private ColorStateList colorPause;
    private ColorStateList colorPlay;
    /**
     * Zero means no colour override. getView recolours the description, likes and dislikes text
     * only when this is non-zero.
     */
    private int currentPlayingColor;
    private final Animation expandIn;
    /**
     * Reloaded after a successful removal so the screen reflects the server's playlist.
     */
    private final PlaylistFragment playlistFragment;

    public PlaylistAdapter(Context context, List<MediaTrack> musicList,PlaylistFragment playlistFragment) {
        this.musicList = musicList;
        this.mContext = context;
        this.inflate = LayoutInflater.from(context);
        colorPlay = ColorStateList.valueOf(context.getResources().getColor(R.color.md_black_1000));
        colorPause = ColorStateList.valueOf(context.getResources().getColor(R.color.md_blue_grey_500_75));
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
        this.playlistFragment = playlistFragment;
    }


    @Override
    public int getCount() {
        return musicList.size();
    }

    @Override
    public Object getItem(int position) {
        return musicList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Same mapping as the album rows. Playing gives an animated equalizer tinted colorPlay, paused
     * gives the equalizer tinted colorPause, and anything else gives the play icon. The equalizer
     * resource must be an AnimationDrawable for the cast.
     */
    private Drawable playStateIcon(Context context, int playState) {
        Drawable icon;
        switch (playState) {
            case PlaybackStateCompat.STATE_PLAYING:
                AnimationDrawable drawable = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.equalizer);
                DrawableCompat.setTintList(drawable, this.colorPlay);
                drawable.start();
                icon = drawable;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                icon = ContextCompat.getDrawable(context, R.drawable.equalizer);
                DrawableCompat.setTintList(icon, this.colorPause);
                break;
            case PlaybackStateCompat.STATE_STOPPED:
            default:
                icon = ContextCompat.getDrawable(context, R.drawable.ic_play);
                DrawableCompat.setTintList(icon, this.colorPlay);
                break;
        }
        return icon;
    }

    /**
     * Signed-out users go to SignUpDialog instead. Otherwise it sends a form POST with
     * removeFromPlaylist=true, the track's media id and the current user's object id. Success
     * shows a toast and reloads the fragment; an error shows a dialog with Volley's error text.
     */
    private void removeFromPlaylist(final MediaTrack track, final Context context) {
        if (User.getCurrentUser().getObjectId() == null) {
            AppUtils.startActivity(context, SignUpDialog.class);
        } else {
            // Connections are opened through TlsConnections with the bundled certificate
            HurlStack httpStack = new HurlStack() {
                // Every connection made by this stack is opened through TlsConnections with a
                // bundled certificate resource. If opening throws, the stack trace is printed and
                // null is returned to Volley.
                @Override
                protected HttpURLConnection createConnection(URL url) {
                    HttpsURLConnection connection = null;
                    try {
                        connection = TlsConnections.openConnection("https://audio-service.example/app_reloaded/random_functions.php", context, R.raw.infosylum_cert, false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return connection;
                }
            };

            StringRequest request = new StringRequest(Request.Method.POST, "https://audio-service.example/app_reloaded/random_functions.php",
                    response -> {
                        AppUtils.showLongToast(context, "Successfully removed from playlist");
                        playlistFragment.loadSingles();
                    }, error -> AppUtils.showErrorDialog("An error occurred", error.toString(), context)) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("removeFromPlaylist", String.valueOf(true));
                    params.put("musicId", track.getMediaId());
                    params.put("userId", User.getCurrentUser().getObjectId());
                    return params;
                }
            };

            // Allows 40000 ms per attempt, with Volley's default retry count and backoff
            // multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Each removal creates a new request queue built on the TLS stack above.
            Volley.newRequestQueue(context, httpStack).add(request);
        }
    }

    /**
     * Shares a link built from the track's media id. The artist's full name is the subject and the
     * track title is the title.
     */
    private void shareTrack(MediaTrack track) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, track.getArtistFullName());
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://audio-service.example/music.php?music=" + track.getMediaId());
        sharingIntent.putExtra(Intent.EXTRA_TITLE, track.getMediaTitle());
        mContext.startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Signed-out users are sent to SignUpDialog instead of seeing the menu.
     */
    private void showOverflowMenu(MediaTrack track, View anchor) {
        if (User.getCurrentUser().getObjectId() == null) {
            AppUtils.startActivity(mContext, SignUpDialog.class);
        } else {
            PopupMenu popup = new PopupMenu(mContext, anchor);
            // Inflate our menu resource into the PopupMenu's Menu
            popup.getMenuInflater().inflate(R.menu.overflow_playlist, popup.getMenu());
            // Set a listener so we are notified if a menu item is clicked
            popup.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.action_remove:
                        String[] problems = mContext.getResources().getStringArray(R.array.postProblems);
                        String problem = problems[0];
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("Remove " + track.getMediaTitle() + " from yor playlist?");
                        // On confirm, the track leaves the local list and the list redraws without
                        // waiting for the server reply. remove drops the first entry equal to the
                        // track.
                        builder.setPositiveButton("Remove", (dialog, which) -> {
                            musicList.remove(track);
                            removeFromPlaylist(track, mContext);

                            notifyDataSetChanged();
                        });
                        builder.setNegativeButton("Cancel", null);
                        builder.create().show();
                        break;
                    case R.id.action_share:
                        shareTrack(track);
                        break;
                }
                // Returning false reports the menu click as not consumed.
                return false;
            });
            // Finally show the PopupMenu
            popup.show();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MusicFeedAdapter2.ViewHolder holder;
        View rowView;
        // Views are inflated and looked up only when no recycled row is given. A recycled row
        // reuses the holder in its tag, so every row must come from the same layout. Inflating
        // with a null parent leaves the root's layout_* attributes unapplied.
        if (convertView == null) {
            holder = new MusicFeedAdapter2.ViewHolder();
            rowView = this.inflate.inflate(R.layout.inflate_allsongsitem_play_list, null);
            holder.rowLayout = rowView.findViewById(R.id.inflate_allsong_row);
            holder.albumArt = rowView.findViewById(R.id.img_mediaArt);
            holder.playStateIcon = rowView.findViewById(R.id.img_playState);
            holder.titleText = rowView.findViewById(R.id.text_mediaTitle);
            holder.descriptionText = rowView.findViewById(R.id.text_mediaDesc);
            holder.likeIcon = rowView.findViewById(R.id.like_iv);
            holder.dislikeIcon = rowView.findViewById(R.id.dislikes_iv);
            holder.likesLayout = rowView.findViewById(R.id.likes_layout);
            holder.dislikesLayout = rowView.findViewById(R.id.dislikes_layout);
            holder.likesText = rowView.findViewById(R.id.likes_tv);
            holder.dislikesText = rowView.findViewById(R.id.dislikes_tv);
            holder.profileIcon = rowView.findViewById(R.id.profile_iv);
            holder.moreIcon = rowView.findViewById(R.id.more_iv);
            holder.buysText = rowView.findViewById(R.id.buys_tv);
            holder.buysLayout = rowView.findViewById(R.id.buys_layout);
            holder.listensLayout = rowView.findViewById(R.id.listens_layout);
            TextView listensText = rowView.findViewById(R.id.listens_tv);
            holder.statusText = rowView.findViewById(R.id.status_tv);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (MusicFeedAdapter2.ViewHolder) rowView.getTag();
        }

        // The track at this position supplies the title, icon and art on every call, whether the
        // row is new or recycled.
        MediaTrack track = musicList.get(position);


        holder.titleText.setText(track.getMediaTitle());
        holder.playStateIcon.setImageDrawable(playStateIcon(mContext, track.getPlayState()));
        imageLoader.displayImage(track.getMediaArt(), holder.albumArt, options, animateFirstListener);

        // Listeners are set again on each getView. They read musicList at click time using the
        // position captured here, so they act on whatever track sits at that index when tapped.
        holder.rowLayout.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onSongClick(musicList.get(position));
            }
        });

        holder.playStateIcon.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onSongClick(musicList.get(position));
            }
        });

        holder.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverflowMenu(musicList.get(position), v);
            }
        });


        if (currentPlayingColor != 0) {
            holder.descriptionText.setTextColor(currentPlayingColor);
            holder.likesText.setTextColor(currentPlayingColor);
            holder.dislikesText.setTextColor(currentPlayingColor);
        }

        // Only users whose user type is 1 see the status label. Statuses 0 to 3 show as posted,
        // seen, flagged and deleted, each with its own colour. Any other status keeps the label
        // visible with the text and colour the recycled row already had.
        if (User.getCurrentUser().getUserType() == 1) {
            holder.statusText.setVisibility(View.VISIBLE);
            switch (track.getStatus()) {
                case 0:
                    holder.statusText.setText("posted");
                    holder.statusText.setTextColor(mContext.getResources().getColor(R.color.md_blue_grey_500));
                    break;
                case 1:
                    holder.statusText.setText("seen");
                    holder.statusText.setTextColor(mContext.getResources().getColor(R.color.md_green_500));
                    break;
                case 2:
                    holder.statusText.setText("flagged");
                    holder.statusText.setTextColor(mContext.getResources().getColor(R.color.md_red_500));
                    break;
                case 3:
                    holder.statusText.setText("deleted");
                    holder.statusText.setTextColor(mContext.getResources().getColor(R.color.md_blue_500));
                    break;
            }
        } else {
            holder.statusText.setVisibility(View.GONE);
        }
        return rowView;
    }


    /**
     * Finds the track by equals through indexOf, and failing that by a case-insensitive media id
     * match, then replaces it in place. For example, a copy with id "a12" replaces the entry with
     * id "A12". A null list, a null track or no match replaces nothing, but the list is still
     * redrawn.
     */
    public void updateTrack(MediaTrack track) {
        int trackIndex;

        if (musicList != null && track != null) {
            trackIndex = musicList.indexOf(track);
            // If the track is not in the list itself, look it up by its media ID.
            if (trackIndex == -1) {
                for (int i = 0; i < musicList.size(); i++) {
                    if (musicList.get(i).getMediaId().equalsIgnoreCase(track.getMediaId())) {
                        trackIndex = i;
                        break;
                    }
                }
            }
            // Replaces an entry only when the index is inside the list, so a search that found
            // nothing (-1) changes nothing.
            if (trackIndex >= 0 && trackIndex < musicList.size()) {
                musicList.set(trackIndex, track);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Clears and refills the same list object instead of swapping in a new one, so the caller's
     * list sees the new tracks. tracks must not be null, because addAll would throw.
     */
    public void setTracks(List<MediaTrack> tracks) {
        if (musicList != null) musicList.clear();
        musicList.addAll(tracks);
        notifyDataSetChanged();
    }

    /**
     * Shared by the row and play icon taps. Until this is called, those taps do nothing.
     */
    public void setClickListener(MusicFeedAdapter2.OnSongClickListener clickListener) {
        this.clickListener = clickListener;
    }

}
