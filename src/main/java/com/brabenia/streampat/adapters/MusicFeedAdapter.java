/*
 * Binds a list of MediaTrack items to feed rows and handles each row's actions: forwarding play
 * clicks, likes and dislikes, opening the artist profile, and an overflow menu for sharing,
 * deleting, flagging or reporting. getView fills a row from musicList through a cached ViewHolder,
 * and the click handlers look the track up again by position in that same list. That list is the
 * shared state that likeTrack, dislikeTrack, updateItem, setItems and the delete callback change
 * before notifyDataSetChanged redraws. Votes are applied locally first, changing the count and the
 * comma-separated voter string, and then sent to the server as a POST.
 */
package com.brabenia.streampat.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.ProfileActivity;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.TlsConnections;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.dialogs.SignUpDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MusicFeedAdapter extends BaseAdapter {
    /**
     * Holds the caller's list itself, not a copy, so setItems, updateItem and the delete callback
     * change the same list the caller passed in.
     */
    private List<MediaTrack> musicList;
    /**
     * Zero leaves the row colours alone; getView applies only a non-zero value to the description
     * and vote counts.
     */
    private int currentPlayingColor;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    /**
     * A single instance serves all rows, so its record of URIs that have already faded in covers
     * the whole feed.
     */
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener animateFirstListener = new ImageLoadListener();
    private JsonParser parser = new JsonParser();
    /**
     * Package-private so that ProblemChoiceListener and ReportClickListener can reach the context
     * through the adapter.
     */
    Context mContext;
    private LayoutInflater inflate;
    /**
     * Loaded once and reused by every like or dislike animation.
     */
    private final Animation expandIn;
    private ColorStateList colorPause;
    private ColorStateList colorPlay;
    private ColorStateList voteTextColor; // a vote count's colour while the user has not voted

    /**
     * voteTextColor is read from a throwaway TextView so that applyVoteState can restore the
     * default text colour on rows that were tinted. The image options show the same placeholder
     * while loading, for an empty URI and on failure, and cache both in memory and on disk.
     * RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, at the cost of alpha.
     */
    public MusicFeedAdapter(Context context, List<MediaTrack> musicList) {
        this.musicList = musicList;
        mContext = context;
        inflate = LayoutInflater.from(context);
        colorPlay = ColorStateList.valueOf(context.getResources().getColor(R.color.md_black_1000));
        colorPause = ColorStateList.valueOf(context.getResources().getColor(R.color.md_blue_grey_500_75));
        voteTextColor = new TextView(context).getTextColors();
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.album_art3).showImageForEmptyUri(R.drawable.album_art3).showImageOnFail(R.drawable.album_art3).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        expandIn = AnimationUtils.loadAnimation(mContext, R.anim.expand);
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflate.inflate(R.layout.inflate_allsongsitem_mix, null);
            holder.rowLayout = view.findViewById(R.id.inflate_allsong_row);
            holder.albumArt = view.findViewById(R.id.img_mediaArt);
            holder.playStateIcon = view.findViewById(R.id.img_playState);
            holder.titleText = view.findViewById(R.id.text_mediaTitle);
            holder.descText = view.findViewById(R.id.text_mediaDesc);
            holder.likeIcon = view.findViewById(R.id.like_iv);
            holder.dislikeIcon = view.findViewById(R.id.dislikes_iv);
            holder.likesLayout = view.findViewById(R.id.likes_layout);
            holder.dislikesLayout = view.findViewById(R.id.dislikes_layout);
            holder.likesText = view.findViewById(R.id.likes_tv);
            holder.dislikesText = view.findViewById(R.id.dislikes_tv);
            holder.bpmText = view.findViewById(R.id.bpm_tv);
            holder.profileIcon = view.findViewById(R.id.profile_iv);
            holder.moreIcon = view.findViewById(R.id.more_iv);
            holder.buysText = view.findViewById(R.id.buys_tv);
            holder.buysLayout = view.findViewById(R.id.buys_layout);
            holder.statusText = view.findViewById(R.id.status_tv);
            // Storing the holder as the tag lets a recycled row skip the findViewById lookups.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        final MediaTrack song = musicList.get(position);
        holder.titleText.setText(song.getMediaTitle());
        holder.descText.setText(song.getMediaArtist());
        // When the viewer owns the track, this label is overwritten further down with the listen
        // count.
        holder.bpmText.setText("" + song.getBPM());

        // Both loads report to the shared listener, which shows and hides a ProgressBar with id pg
        // in the image's parent.
        imageLoader.displayImage(song.getMediaArt(), holder.albumArt, options, animateFirstListener);
        imageLoader.displayImage(song.getArtistProfilePicture(), holder.profileIcon, options, animateFirstListener
        );

        // Opens the artist's profile with the artist's details carried in extras; the feed always
        // passes hasUploaded as "1".
        holder.descText.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, ProfileActivity.class);
            intent.putExtra("userId", song.getArtistId());
            intent.putExtra("hasUploaded", "1");
            intent.putExtra("username", song.getMediaArtist());
            intent.putExtra("profilePicture", song.getArtistProfilePicture());
            intent.putExtra("fullName", song.getArtistFullName());
            intent.putExtra("bio", song.getArtistBio());
            mContext.startActivity(intent);

        });
        // The row, the play icon and the album art all forward the same track. Nothing happens
        // until setItemClickListener has supplied a listener.
        holder.rowLayout.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(musicList.get(position));
            }
        });

        holder.playStateIcon.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(musicList.get(position));
            }
        });

        holder.albumArt.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(musicList.get(position));
            }
        });

        holder.moreIcon.setOnClickListener(v -> showOverflowMenu(musicList.get(position), v));

        // A count of zero or less hides the number with INVISIBLE rather than GONE, so the icon
        // keeps its place in the layout.
        if (song.getLikes() > 0) {
            holder.likesText.setVisibility(View.VISIBLE);
            holder.likesText.setText("" + song.getLikes());
        } else {
            holder.likesText.setVisibility(View.INVISIBLE);
        }
        if (song.getDislikes() > 0) {
            holder.dislikesText.setVisibility(View.VISIBLE);
            holder.dislikesText.setText("" + song.getDislikes());
        } else {
            holder.dislikesText.setVisibility(View.INVISIBLE);
        }

        // Runs on every bind, so the tint and clickability always match the current user's votes
        // on this track and not on the track the row showed before.
        applyVoteState(holder.likeIcon, holder.likesText, holder.likesLayout, song.getLikedUsers());
        applyVoteState(holder.dislikeIcon, holder.dislikesText, holder.dislikesLayout, song.getDisLikedUsers());

        // An effectively final copy that the lambdas can capture; each handler gets this row's
        // views and the position it was last bound to.
        final ViewHolder rowHolder = holder;
        holder.likeIcon.setOnClickListener(v -> likeTrack(rowHolder, position));
        holder.likesText.setOnClickListener(v -> likeTrack(rowHolder, position));
        holder.likesLayout.setOnClickListener(v -> likeTrack(rowHolder, position));
        holder.dislikesText.setOnClickListener(v -> dislikeTrack(rowHolder, position));
        holder.dislikeIcon.setOnClickListener(v -> dislikeTrack(rowHolder, position));
        holder.dislikesLayout.setOnClickListener(v -> dislikeTrack(rowHolder, position));
        // For the track's own artist, the buys count is shown and the BPM label is reused for
        // listens. The track's artist id is dereferenced here, so it must be set.
        if (song.getArtistId().equals(User.getCurrentUser().getObjectId())) {
            holder.buysLayout.setVisibility(View.VISIBLE);
            holder.buysText.setText(String.valueOf(song.getBuys()));
            holder.bpmText.setText(String.valueOf(song.getListens()));
        } else {
            holder.buysLayout.setVisibility(View.GONE);
        }
        if (currentPlayingColor != 0) {
            holder.descText.setTextColor(currentPlayingColor);
            holder.likesText.setTextColor(currentPlayingColor);
            holder.dislikesText.setTextColor(currentPlayingColor);
        }
        // Users of type 1 see a coloured status label. Statuses 0 to 3 map to posted, seen,
        // flagged and deleted; any other value leaves the label's text and colour unchanged.
        if ((User.getCurrentUser().getUserType() == 1)) {
            holder.statusText.setVisibility(View.VISIBLE);
            switch (song.getStatus()) {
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
        return view;
    }

    /**
     * Signed-out users get the sign-up screen, and a user already in the disliked list gets no
     * action. Otherwise the local count and voter string are updated, the like and dislike
     * controls are disabled, the dislike is tinted, and a POST with dislikeFeedItem=1, musicId and
     * userId is sent.
     */
    private void dislikeTrack(final ViewHolder holder, final int position) {
        if (User.getCurrentUser().getObjectId() != null) {
            // The voter string is split on commas and each entry is compared whole, so an id that
            // is only part of another id does not count as a vote. Example: "a,b1" for user "b"
            // splits to [a, b1], which does not contain "b", so the dislike goes ahead.
            if (!(Arrays.asList(musicList.get(position).getDisLikedUsers().split(",")).contains(User.getCurrentUser().getObjectId()))) {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                    }
                };
                musicList.get(position).setDislikes(musicList.get(position).getDislikes() + 1);
                // Appending "," plus the id keeps the string splittable even when it starts empty.
                // Example: "" becomes ",u1", which splits to ["", "u1"], and the empty entry never
                // matches an id.
                musicList.get(position).setDisLikedUsers(musicList.get(position).getDisLikedUsers() + "," + User.getCurrentUser().getObjectId());
                // Disabling both sides stops the same row from sending a like and a dislike for
                // one track.
                holder.likesText.setClickable(false);
                holder.likeIcon.setClickable(false);
                holder.likesLayout.setClickable(false);
                holder.likesText.setClickable(false);
                holder.dislikesLayout.startAnimation(expandIn);
                holder.dislikesLayout.setClickable(false);
                holder.dislikeIcon.setClickable(false);
                holder.dislikesText.setClickable(false);
                holder.dislikeIcon.setAlpha(1f);
                holder.dislikeIcon.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary));
                holder.dislikesText.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                holder.dislikesText.setVisibility(View.VISIBLE);
                holder.dislikesText.setText("" + musicList.get(position).getDislikes());
                // Each vote builds its own HurlStack whose createConnection ignores the URL Volley
                // passes and opens the connection through TlsConnections with a raw resource. If
                // that call throws, the stack hands null back to Volley.
                HurlStack stack = new HurlStack() {
                    @Override
                    protected HttpURLConnection createConnection(URL url) {
                        HttpURLConnection connection = null;
                        try {
                            connection = TlsConnections.openConnection("https://music-service.example/app_reloaded/random_functions.php", mContext, R.raw.infosylum_cert, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return connection;
                    }
                };
                // The body is parsed only so that a response that is not JSON, or has no integer
                // error field, is logged through AppUtils.logError.
                com.android.volley.Request<String> volleyStringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST,
                        "https://music-service.example/app_reloaded/random_functions.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JsonObject mJsonObj = parser.parse(response).getAsJsonObject();
                            mJsonObj.get("error").getAsInt();
                        } catch (Exception e) {
                            AppUtils.logError(e.getMessage(), response, mContext);
                        }


                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
                    // Volley calls this when it sends the request, so the track at position is
                    // read from the list as it is at that moment.
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("dislikeFeedItem", "1");
                        params.put("musicId", musicList.get(position).getMediaId());
                        params.put("userId", User.getCurrentUser().getObjectId());
                        return params;
                    }
                };
                // Sets a 40-second timeout with Volley's default retry count and backoff
                // multiplier.
                volleyStringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(40000, com.android.volley.DefaultRetryPolicy.DEFAULT_MAX_RETRIES, com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Creates a new request queue for each vote, bound to the custom stack.
                AppUtils.sendOnce(com.android.volley.toolbox.Volley.newRequestQueue(mContext, stack), volleyStringRequest);
            }
        } else {
            // A null object id is treated as signed out.
            AppUtils.startActivity(mContext, SignUpDialog.class);
        }
    }

    /**
     * Works like dislikeTrack but for likes, with one addition: when the server returns error 0
     * and the liker is not the track's artist, the artist gets a push notification and a feedback
     * entry.
     */
    private void likeTrack(final ViewHolder holder, final int position) {
        if (User.getCurrentUser().getObjectId() != null) {
            if (!(Arrays.asList(musicList.get(position).getLikedUsers().split(",")).contains(User.getCurrentUser().getObjectId()))) {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                    }
                };
                musicList.get(position).setLikes(musicList.get(position).getLikes() + 1);
                musicList.get(position).setLikedUsers(musicList.get(position).getLikedUsers() + "," + User.getCurrentUser().getObjectId());

                holder.likesLayout.startAnimation(expandIn);
                holder.dislikesText.setClickable(false);
                holder.dislikesLayout.setClickable(false);
                holder.dislikeIcon.setClickable(false);
                holder.likesLayout.setClickable(false);
                holder.likeIcon.setClickable(false);
                holder.likesText.setClickable(false);
                holder.likeIcon.setAlpha(1f);
                holder.likeIcon.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary));
                holder.likesText.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                holder.likesText.setVisibility(View.VISIBLE);
                holder.likesText.setText("" + musicList.get(position).getLikes());

                HurlStack stack = new HurlStack() {
                    @Override
                    protected HttpURLConnection createConnection(URL url) {
                        HttpURLConnection connection = null;
                        try {
                            connection = TlsConnections.openConnection("https://music-service.example/app_reloaded/random_functions.php", mContext, R.raw.infosylum_cert, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return connection;
                    }
                };
                com.android.volley.Request<String> volleyStringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST,
                        "https://music-service.example/app_reloaded/random_functions.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JsonObject mJsonObj = parser.parse(response).getAsJsonObject();
                            if (mJsonObj.get("error").getAsInt() == 0) {
                                //now check if the like was from someone who is not the owner of the post
                                if (!musicList.get(position).getArtistId().equalsIgnoreCase(User.getCurrentUser().getObjectId())) {
                                    String condition = "SELECT * FROM Users WHERE userId  = ?";
                                    // Both calls select the recipient with the same Users query,
                                    // passing the artist id as the value for its userId
                                    // placeholder.
                                    AppUtils.sendPushNotification(condition, User.getCurrentUser().getUsername(), " liked your post ", mContext, 2, null, musicList.get(position).getArtistId());
                                    AppUtils.postFeedbackRequest(condition, User.getCurrentUser().getUsername() + " liked your post ", mContext, 0, musicList.get(position).getMediaId(), musicList.get(position).getArtistId());
                                }
                            }
                        } catch (Exception e) {
                            AppUtils.logError(e.getMessage(), response, mContext);
                        }


                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("likeFeedItem", "1");
                        params.put("musicId", musicList.get(position).getMediaId());
                        params.put("userId", User.getCurrentUser().getObjectId());
                        return params;
                    }
                };
                volleyStringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(40000, com.android.volley.DefaultRetryPolicy.DEFAULT_MAX_RETRIES, com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                AppUtils.sendOnce(com.android.volley.toolbox.Volley.newRequestQueue(mContext, stack), volleyStringRequest);
            }
        } else {
            AppUtils.startActivity(mContext, SignUpDialog.class);
        }
    }

    /**
     * Expects the image's parent to be a RelativeLayout that holds a ProgressBar with id pg. Any
     * other layout throws, and the catch prints the error so that image loading carries on.
     * Passing loaded=true hides the bar and false shows it.
     */
    private static void setProgressVisible(View imageView, boolean loaded) {

        try {
            RelativeLayout parent = (RelativeLayout) ((ImageView) imageView).getParent();
            ProgressBar progressBar = parent.findViewById(R.id.pg);
            progressBar.setVisibility(loaded ? View.GONE : View.VISIBLE);
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One holder per inflated row, stored as the row's tag, holding the child views that getView
     * and the vote methods update.
     */
    public static class ViewHolder {
        TextView bpmText;
        TextView descText;
        ImageView profileIcon;
        ImageView moreIcon;
        TextView likesText;
        TextView dislikesText;
        ImageView likeIcon;
        ImageView dislikeIcon;
        ImageView albumArt;
        TextView titleText;
        TextView buysText;
        TextView statusText;
        ImageView playStateIcon;
        LinearLayout dislikesLayout;
        LinearLayout likesLayout;
        LinearLayout rowLayout;
        LinearLayout buysLayout;
    }

    private class ImageLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

        /**
         * Collects URIs that have already faded in. The list only grows, so each URI fades once
         * for as long as the adapter lives.
         */
        final List<String> loadedUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap skips the fade but still hides the progress bar.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !loadedUris.contains(imageUri);
                if (firstDisplay) {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 200);
                    loadedUris.add(imageUri);
                }
            }
            setProgressVisible(view, true);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            setProgressVisible(view, false);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
            setProgressVisible(view, true);

        }
    }

    /**
     * Finds the slot by indexOf first and then by media id ignoring case, and puts the given song
     * in that slot. If nothing matches or either argument is null, nothing is replaced, but the
     * list is still redrawn. Example: for ids [A, B] and a new object with id "b" that indexOf
     * does not find, the loop replaces index 1.
     */
    public void updateItem(MediaTrack song) {

        //update item that has music id as received in the arguments
        if (musicList != null && song != null) {

            int position = musicList.indexOf(song);

            if (position == -1) {
                for (int i = 0; i < musicList.size(); i++) {
                    if (musicList.get(i).getMediaId().equalsIgnoreCase(song.getMediaId())) {
                        position = i;
                        break;
                    }
                }
            }

            if (position >= 0 && position < musicList.size()) {
                musicList.set(position, song);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Clears and refills the existing list rather than replacing the reference, so the caller's
     * list sees the new items; songPlayList must not be null.
     */
    public void setItems(List<MediaTrack> songPlayList) {
        if (musicList != null) {
            musicList.clear();
        }
        musicList.addAll(songPlayList);
        notifyDataSetChanged();
    }

    public interface ItemClickListener {
        void onItemClick(MediaTrack song);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Read by the row, play icon and album art click handlers; while it is null, those clicks do
     * nothing.
     */
    public ItemClickListener listener;

    /**
     * If the user has voted, the three views stop accepting clicks and take the primary colour. If
     * not, they accept clicks again, the icon filter is cleared and the default text colour
     * returns, which undoes any tint left on a recycled row.
     */
    private void applyVoteState(ImageView icon, TextView countText, LinearLayout layout, String votersId) {
        if (Arrays.asList(votersId.split(",")).contains(User.getCurrentUser().getObjectId())) {
            layout.setClickable(false);
            icon.setClickable(false);
            countText.setClickable(false);
            icon.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary));
            countText.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
        } else {
            layout.setClickable(true);
            icon.setClickable(true);
            countText.setClickable(true);
            icon.clearColorFilter();
            countText.setTextColor(voteTextColor);
        }
    }

    /**
     * Signed-out users are sent to sign-up. User type 1 gets the overflow_admin menu with share
     * and flag, the track's artist gets delete and share, and everyone else gets report and share.
     * Each handler returns false.
     */
    private void showOverflowMenu(MediaTrack song, View v) {
        if (User.getCurrentUser().getObjectId() == null) {
            AppUtils.startActivity(mContext, SignUpDialog.class);
            return;
        }
        PopupMenu popup = new PopupMenu(mContext, v);
        MenuInflater menuInflater = popup.getMenuInflater();
        if ((User.getCurrentUser().getUserType() == 1)) {
            menuInflater.inflate(R.menu.overflow_admin, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.action_share:
                            shareTrack(song);
                            break;
                        case R.id.action_flag:
                            String problem = mContext.getResources().getStringArray(R.array.postProblems)[0];

                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("What does this post contain?");
                            final EditText input = new EditText(mContext);
                            input.setHint("Share details, including the song and the artist whose content has been violated");
                            builder.setView(input);
                            builder.setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    String message = input.getText().toString();
                                    // An empty message only shows a toast, and the dialog still
                                    // closes because the positive button dismisses it.
                                    if (message.isEmpty()) {
                                        AppUtils.showLongToast(mContext, "Please enter the details about the infringement");
                                    } else {
                                        // The toast appears before the update's result comes back.
                                        AppUtils.showLongToast(mContext, "report sent");
                                        // Sets status 2, which getView shows as flagged, and
                                        // stores the message. The arguments after the callback
                                        // fill the ? placeholders in order: the message, then the
                                        // media id.
                                        DatabaseRequests.update(mContext, "Music SET status = 2, flagReason = ? WHERE musicId = ?", new ResultCallback() {
                                            @Override
                                            public void onResult(String result, int status) {
                                                // The artist is notified only when the callback
                                                // reports status 1.
                                                if (status == 1) {
                                                    String audiences = "SELECT * FROM Users WHERE userId = ?";
                                                    String notificationMessage = "Your song, " + song.getMediaTitle() + " has been flagged. Reason: " + message;
                                                    AppUtils.sendPushNotification(audiences, "One of your songs has been flagged", notificationMessage + " \n " + "the song has been demonetized and your account is at risk for closure due to violation of our terms of service.", mContext, 2, null, song.getArtistId());
                                                    AppUtils.postFeedbackRequest(audiences, notificationMessage, mContext, 0, song.getMediaId(), song.getArtistId());
                                                }
                                            }
                                        }, message, song.getMediaId());
                                    }
                                }
                            });
                            builder.setNegativeButton("Cancel", null);

                            builder.create().show();

                            break;
                    }
                    return false;
                }
            });
            popup.show();
        } else {
            if (song.getArtistId().equals(User.getCurrentUser().getObjectId())) {
                menuInflater.inflate(R.menu.overflow_feed_my_post, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.action_delete:
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("Delete this post?");
                                builder.setMessage("The post will be made unavailable to new users, though people who already purchased it will still have it in their playlist.");
                                builder.setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Status 3 is the value getView labels deleted. The track
                                        // is removed from the local list only once the update
                                        // reports status 1; any other status logs the result.
                                        DatabaseRequests.update(mContext, "Music SET status = 3 WHERE musicId = ?", new ResultCallback() {
                                            @Override
                                            public void onResult(String result, int status) {
                                                if (status == 1) {
                                                    musicList.remove(song);
                                                    notifyDataSetChanged();
                                                } else {
                                                    AppUtils.logError("Err", result, mContext);
                                                }
                                            }
                                        }, song.getMediaId());
                                    }
                                });
                                builder.setNegativeButton("Cancel", null);

                                builder.create().show();
                                break;

                            case R.id.action_share:
                                shareTrack(song);
                                break;
                        }
                        return false;
                    }
                });
            } else {
                menuInflater.inflate(R.menu.overflow_post_menu, popup.getMenu());

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(menuItem -> {

                    switch (menuItem.getItemId()) {
                        case R.id.action_report_post:

                            // A one-element array so that ProblemChoiceListener can change the
                            // reason that ReportClickListener reads later. It starts at the first
                            // problem, to match the preselected index 0.
                            final String[] problem = {mContext.getResources().getStringArray(R.array.postProblems)[0]};

                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("What does this post contain?");
                            final EditText input = new EditText(mContext);
                            input.setHint("Share details, including the song and the artist whose content has been violated");
                            builder.setView(input);
                            // Inside this lambda, this refers to the adapter, which both listeners
                            // use to reach mContext.
                            builder.setSingleChoiceItems(R.array.postProblems, 0, new ProblemChoiceListener(this, problem));
                            builder.setPositiveButton("Ok", new ReportClickListener(this,input,song,problem));
                            builder.setNegativeButton("Cancel", null);

                            builder.create().show();

                            break;

                        case R.id.action_share:
                            shareTrack(song);
                            break;
                    }
                    return false;
                });
            }
            //showing popup menu
            popup.show();

        }

    }

    /**
     * Shares a plain-text link built from the media id through a chooser, with the artist's full
     * name as the subject and the track title as the title.
     */
    private void shareTrack(final MediaTrack song) {
        String link = "https://music-service.example/music.php?music=" + song.getMediaId();
        Intent vSend = new Intent(Intent.ACTION_SEND);
        vSend.setType("text/plain");
        vSend.putExtra(Intent.EXTRA_SUBJECT, song.getArtistFullName());
        vSend.putExtra(Intent.EXTRA_TEXT, link);
        vSend.putExtra(Intent.EXTRA_TITLE, song.getMediaTitle());
        mContext.startActivity(Intent.createChooser(vSend, "Share via"));
    }
}
