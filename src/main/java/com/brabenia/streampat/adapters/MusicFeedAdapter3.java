/*
 * Drives a RecyclerView of tracks from a list that callers and the sibling dialog listeners share
 * through package access. onCreateViewHolder builds each row and SongViewHolder.bind fills it:
 * text, artwork, play-state icon, vote counts and owner-only stats, plus the click handlers. A
 * like or dislike tap updates the track in memory, locks both vote controls and posts the vote
 * with Volley. The overflow menu offers edit and delete to a track's artist, and report to other
 * users. Changes in play state come back through updateSong, which replaces one track and redraws
 * the list.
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
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabenia.streampat.EditMetadataActivity;
import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.ProfileActivity;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.TlsConnections;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.dialogs.SignUpDialog;
import com.brabenia.streampat.image.ProgressImageListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class MusicFeedAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Scale animation, loaded once in the constructor and replayed on whichever vote layout was
     * tapped.
     */
    private final Animation expandIn;
    /**
     * Local store that hands the track being edited to EditMetadataActivity under the key
     * songToEdit.
     */
    private TinyDB tinyDB;

    /**
     * Shared Universal Image Loader instance; bind uses it for both the album art and the artist
     * picture.
     */
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    private com.nostra13.universalimageloader.core.DisplayImageOptions options;
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener animateFirstListener = new ProgressImageListener();
    /**
     * Backing list. It is package-private so DeleteSongListener can remove from it; setItems and
     * updateSong change it in place and keep the same reference.
     */
    List<MediaTrack> musicList;
    private final LayoutInflater mInflater;
    /**
     * getItemViewType returns ITEM_TYPE_HALF for every position, so rows use inflate_allsongsitem3
     * and are not given full span.
     */
    private final static int ITEM_TYPE_HALF = 0;
    private final static int ITEM_TYPE_FULL = 1;
    /**
     * Called from SongViewHolder.onClick with the holder's adapter position, only when non-null.
     */
    private ItemClickListener mClickListener;
    private LayoutInflater inflate;
    /**
     * Zero means unset; bind recolours the text only when this is non-zero.
     */
    private int currentPlayingColor;
    /**
     * Tints for the play-state icon: colorPlay for playing and idle, colorPause for paused.
     */
    private ColorStateList colorPlay;
    private ColorStateList colorPause;
    private ColorStateList voteTextColor; // a vote count's colour while the user has not voted
    /**
     * Public, and also set through setOnSongSelectedListener; while it is null, taps on the row,
     * the art and the play icon do nothing.
     */
    public OnSongSelectedListener songSelectedListener;
    /**
     * Shared Gson parser for the JSON replies to vote requests.
     */
    private JsonParser parser = new JsonParser();
    /**
     * Package-private so the dialog listeners can use it for resources, toasts and requests.
     */
    Context mContext;

    public interface OnSongSelectedListener {

        void onSongSelected(MediaTrack mediaTrack);
    }

    /**
     * Stores the caller's list reference, not a copy, so a change made through either reference is
     * seen by both.
     */
    public MusicFeedAdapter3(Context context, List<MediaTrack> musicList) {
        this.mInflater = LayoutInflater.from(context);
        this.musicList = musicList;
        this.mContext = context;
        inflate = LayoutInflater.from(context);
        colorPlay = ColorStateList.valueOf(context.getResources().getColor(R.color.md_black_1000));
        colorPause = ColorStateList.valueOf(context.getResources().getColor(R.color.md_blue_grey_500_75));
        // A throwaway TextView supplies the theme's default text colours, which setLikeState
        // restores on counts the user has not voted on.
        voteTextColor = new TextView(context).getTextColors();

        // The album art drawable is shown while loading, for an empty URI and on failure. Images
        // are cached in memory and on disk and decoded as RGB_565, which takes two bytes per pixel
        // instead of the four of ARGB_8888.
        options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.album_art3).showImageForEmptyUri(R.drawable.album_art3)
                .showImageOnFail(R.drawable.album_art3)
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        expandIn = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.expand);
        tinyDB = new TinyDB(mContext);
    }



    /**
     * Maps a PlaybackStateCompat state to the row's icon. Playing gives the equalizer drawable
     * tinted colorPlay and started; paused gives the same drawable tinted colorPause and not
     * started; any other state gives ic_play. For example, STATE_BUFFERING falls to the default
     * branch and shows the play icon.
     */
    private Drawable getStateDrawable(Context context, int state) {
        Drawable drawable;
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                drawable = ContextCompat.getDrawable(context, R.drawable.equalizer);
                DrawableCompat.setTintList(drawable, colorPlay);
                ((AnimationDrawable) drawable).start();
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                drawable = ContextCompat.getDrawable(context, R.drawable.equalizer);
                DrawableCompat.setTintList(drawable, colorPause);
                break;
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
            default:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_play);
                DrawableCompat.setTintList(drawable, colorPlay);
                break;
        }
        return drawable;
    }

    /**
     * Holds one row's views. Its vote methods read musicList at the position captured when bind
     * ran.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView mediaArt;
        TextView titleText, descText;
        ImageView playStateIcon, moreIcon, verifiedIcon;
        LinearLayout rowLayout, likesLayout, dislikesLayout;
        ImageView likeIcon, dislikeIcon, profileImage;
        TextView likesText, dislikesText, buysText, listensText;
        LinearLayout buysLayout, listensLayout;

        SongViewHolder(View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.inflate_allsong_row);
            mediaArt = itemView.findViewById(R.id.img_mediaArt);
            playStateIcon = itemView.findViewById(R.id.img_playState);
            titleText = itemView.findViewById(R.id.text_mediaTitle);
            descText = itemView.findViewById(R.id.text_mediaDesc);
            likeIcon = itemView.findViewById(R.id.like_iv);
            dislikeIcon = itemView.findViewById(R.id.dislikes_iv);
            likesLayout = itemView.findViewById(R.id.likes_layout);
            dislikesLayout = itemView.findViewById(R.id.dislikes_layout);
            likesText = itemView.findViewById(R.id.likes_tv);
            dislikesText = itemView.findViewById(R.id.dislikes_tv);
            profileImage = itemView.findViewById(R.id.profile_iv);

            moreIcon = itemView.findViewById(R.id.more_iv);
            verifiedIcon = itemView.findViewById(R.id.verified_iv);
            buysText = itemView.findViewById(R.id.buys_tv);
            buysLayout = itemView.findViewById(R.id.buys_layout);
            listensLayout = itemView.findViewById(R.id.listens_layout);
            listensText = itemView.findViewById(R.id.listens_tv);


            // Taps on bare parts of the row reach onClick below; child views that bind gives their
            // own listeners handle their own taps.
            itemView.setOnClickListener(this);
        }

        /**
         * Records a dislike by the signed-in user. If the user's id is not already in the track's
         * comma-separated list of disliked users, this raises the count by one and appends the id
         * in memory. It then locks both vote controls, tints the dislike control and POSTs
         * dislikeFeedItem=1 with the track id and user id. A user with no object id is sent to
         * SignUpDialog instead.
         */
        private void dislikeItem(int position) {

            if (User.getCurrentUser().getObjectId() != null) {
                // Splitting on commas turns "a,b" into [a, b], so the membership test is an exact
                // match on the id.
                List<String> dislikedUsers = Arrays.asList(musicList.get(position).getDisLikedUsers().split(","));
                if (!dislikedUsers.contains(User.getCurrentUser().getObjectId())) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                        }
                    };


                    // The count is updated locally first, so the new number shows without waiting
                    // for the server.
                    musicList.get(position).setDislikes(musicList.get(position).getDislikes() + 1);
                    // The id is appended after a comma: "" becomes ",id" and "a" becomes "a,id".
                    // The empty first element that the split produces never matches a real id.
                    musicList.get(position).setDisLikedUsers(musicList.get(position).getDisLikedUsers() + "," + User.getCurrentUser().getObjectId());

                    // The like controls are locked as well, so after a dislike the row cannot also
                    // be liked until it is rebound.
                    likesText.setClickable(false);
                    likeIcon.setClickable(false);
                    likesLayout.setClickable(false);
                    likesText.setClickable(false);


                    dislikesLayout.startAnimation(expandIn);
                    dislikesLayout.setClickable(false);
                    dislikeIcon.setClickable(false);
                    dislikesText.setClickable(false);

                    dislikeIcon.setAlpha(1f);
                    dislikeIcon.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary));
                    dislikesText.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                    dislikesText.setVisibility(View.VISIBLE);
                    dislikesText.setText("" + musicList.get(position).getDislikes());


                    // Volley stack whose connections come from TlsConnections.openConnection,
                    // using the bundled certificate resource and the fixed endpoint whatever url
                    // is passed in. On any exception it prints the stack trace and returns null.
                    HurlStack stack = new HurlStack() {
                        @Override
                        protected HttpURLConnection createConnection(URL url) {
                            HttpsURLConnection connection = null;

                            try {
                                connection = TlsConnections.openConnection("https://api.example/app_reloaded/random_functions.php", mContext, R.raw.infosylum_cert, false);
                                return connection;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    };

                    Request<String> request = new StringRequest(Request.Method.POST, "https://api.example/app_reloaded/random_functions.php", new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            try {

                                // The reply has to parse as a JSON object with an integer error
                                // field; otherwise the catch shows the exception message and the
                                // raw reply in an error dialog.
                                JsonObject object = parser.parse(response).getAsJsonObject();


                                object.get("error").getAsInt();
                            } catch (Exception e) {

                                AppUtils.showErrorDialog(e.getMessage(), response, mContext);
                            }
                        }

                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {


                        }
                    }) {
                        // Volley reads these form fields when it builds the request body, so
                        // musicList.get(position) is evaluated at send time, not at tap time.
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("dislikeFeedItem", "1");
                            params.put("musicId", musicList.get(position).getMediaId());
                            params.put("userId", User.getCurrentUser().getObjectId());
                            return params;
                        }
                    };

                    // 40,000 ms initial timeout, with Volley's default retry count and backoff
                    // multiplier.
                    request.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    // Each vote builds a fresh request queue on the custom stack.
                    AppUtils.sendOnce(Volley.newRequestQueue(mContext, stack), request);

                }

            } else {
                // Users who are not signed in go to sign-up instead of voting.
                AppUtils.startActivity(mContext, SignUpDialog.class);
            }

        }

        /**
         * Does the same as dislikeItem, for likes. In addition, when the reply's error field is 0
         * and the voter is not the track's artist, it sends the artist a push notification and a
         * feedback entry saying the user liked the post.
         */
        private void likeItem(int position) {

            if (User.getCurrentUser().getObjectId() != null) {
                List<String> likedUsers = Arrays.asList(musicList.get(position).getLikedUsers().split(","));
                if (!likedUsers.contains(User.getCurrentUser().getObjectId())) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                        }
                    };


                    musicList.get(position).setLikes(musicList.get(position).getLikes() + 1);
                    musicList.get(position).setLikedUsers(musicList.get(position).getLikedUsers() + "," + User.getCurrentUser().getObjectId());

                    // Both vote controls are locked, as in dislikeItem, so each row takes one vote
                    // until it is rebound.
                    likesLayout.startAnimation(expandIn);
                    dislikesText.setClickable(false);
                    dislikesLayout.setClickable(false);
                    dislikeIcon.setClickable(false);

                    likesLayout.setClickable(false);
                    likeIcon.setClickable(false);
                    likesText.setClickable(false);


                    likeIcon.setAlpha(1f);
                    likeIcon.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary));
                    likesText.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                    likesText.setVisibility(View.VISIBLE);
                    likesText.setText("" + musicList.get(position).getLikes());


                    HurlStack stack = new HurlStack() {
                        @Override
                        protected HttpURLConnection createConnection(URL url) {
                            HttpsURLConnection connection = null;

                            try {
                                connection = TlsConnections.openConnection("https://api.example/app_reloaded/random_functions.php", mContext, R.raw.infosylum_cert, false);
                                return connection;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    };

                    Request<String> request = new StringRequest(Request.Method.POST, "https://api.example/app_reloaded/random_functions.php", new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            try {

                                JsonObject object = parser.parse(response).getAsJsonObject();


                                // Only error 0 sends notifications. Any other value does nothing,
                                // and a missing field makes get() return null, which throws into
                                // the catch below.
                                if (object.get("error").getAsInt() == 0) {
                                    // The ids are compared without regard to case, so users never
                                    // notify themselves about their own tracks.
                                    if (!musicList.get(position).getArtistId().equalsIgnoreCase(User.getCurrentUser().getObjectId())) {
                                        // recipient is a query with one placeholder; the artist id
                                        // is passed as the last argument of both calls.
                                        String recipient = "SELECT * FROM Users WHERE userId  = ?";
                                        String message = User.getCurrentUser().getUsername() + " liked your post ";
                                        AppUtils.sendPushNotification(recipient, User.getCurrentUser().getUsername(), " liked your post ", mContext, 2, null, musicList.get(position).getArtistId());
                                        AppUtils.postFeedbackRequest(recipient, message, mContext, 0, musicList.get(position).getMediaId(), musicList.get(position).getArtistId());
                                    }

                                }
                            } catch (Exception e) {

                                AppUtils.showErrorDialog(e.getMessage(), response, mContext);
                            }
                        }

                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {


                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("likeFeedItem", "1");
                            params.put("musicId", musicList.get(position).getMediaId());
                            params.put("userId", User.getCurrentUser().getObjectId());
                            return params;
                        }
                    };

                    request.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    AppUtils.sendOnce(Volley.newRequestQueue(mContext, stack), request);

                }

            } else {
                AppUtils.startActivity(mContext, SignUpDialog.class);
            }

        }

        /**
         * Fills the row for position and rewires every listener, because a recycled holder still
         * carries the listeners of an earlier row. Most handlers capture position and read
         * musicList when tapped; the artist link uses the track captured here.
         */
        public void bind(final int position) {
            final MediaTrack track = musicList.get(position);
            titleText.setText(track.getMediaTitle());
            descText.setText(track.getMediaArtist());

            playStateIcon.setImageDrawable(getStateDrawable(mContext, track.getPlayState()));

            // The verified badge shows only when the value is exactly 1; any other value hides it
            // with GONE, which frees its space.
            if (track.getVerified() == 1) {
                verifiedIcon.setVisibility(View.VISIBLE);

            } else {
                verifiedIcon.setVisibility(View.GONE);
            }


            // Both images share one options set, so a missing artist picture also shows the album
            // art placeholder.
            imageLoader.displayImage(track.getMediaArt(), mediaArt, options, animateFirstListener);
            imageLoader.displayImage(track.getArtistProfilePicture(), profileImage, options, animateFirstListener);


            // Tapping the artist name opens ProfileActivity with the artist's id, username,
            // picture, full name and bio as extras.
            descText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("userId", track.getArtistId());
                    intent.putExtra("hasUploaded", "1");
                    intent.putExtra("username", track.getMediaArtist());
                    intent.putExtra("profilePicture", track.getArtistProfilePicture());
                    intent.putExtra("fullName", track.getArtistFullName());
                    intent.putExtra("bio", track.getArtistBio());
                    mContext.startActivity(intent);
                }
            });

            // The row, the play icon and the art all pass the current element at position to
            // songSelectedListener.
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (songSelectedListener != null) {
                        songSelectedListener.onSongSelected(musicList.get(position));
                    }
                }
            });

            playStateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (songSelectedListener != null) {
                        songSelectedListener.onSongSelected(musicList.get(position));
                    }
                }
            });


            mediaArt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (songSelectedListener != null) {
                        songSelectedListener.onSongSelected(musicList.get(position));
                    }
                }
            });


            moreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showPostMenu(musicList.get(position), v);
                }
            });


            // A count of zero or less makes the text INVISIBLE rather than GONE, so the icon keeps
            // its place.
            if (track.getLikes() > 0) {
                likesText.setVisibility(View.VISIBLE);
                likesText.setText(track.getLikes() + "");
            } else {
                likesText.setVisibility(View.INVISIBLE);
            }
            if (track.getDislikes() > 0) {
                dislikesText.setVisibility(View.VISIBLE);
                dislikesText.setText(track.getDislikes() + "");
            } else {
                dislikesText.setVisibility(View.INVISIBLE);
            }


            // Enables or locks and tints each vote control from the stored voter lists. This
            // resets the state a recycled holder kept from its previous row.
            setLikeState(likeIcon, likesText, likesLayout, track.getLikedUsers());
            setLikeState(dislikeIcon, dislikesText, dislikesLayout, track.getDisLikedUsers());

            likeIcon.setOnClickListener((view) -> likeItem(position));
            likesText.setOnClickListener((view) -> likeItem(position));
            likesLayout.setOnClickListener((view) -> likeItem(position));

            dislikesText.setOnClickListener((view) -> dislikeItem(position));
            dislikeIcon.setOnClickListener((view) -> dislikeItem(position));
            dislikesLayout.setOnClickListener((view) -> dislikeItem(position));


            // Buys and listens show only when the viewer is the track's artist. This comparison is
            // case-sensitive.
            if (track.getArtistId().equals(User.getCurrentUser().getObjectId())) {
                buysLayout.setVisibility(View.VISIBLE);
                listensLayout.setVisibility(View.VISIBLE);

                buysText.setText(String.valueOf(track.getBuys()));
                listensText.setText(String.valueOf(track.getListens()));

            } else {
                buysLayout.setVisibility(View.GONE);

                listensLayout.setVisibility(View.GONE);
            }

            // When set, this colour replaces the ones setLikeState just applied to the description
            // and both counts.
            if (currentPlayingColor != 0) {
                descText.setTextColor(currentPlayingColor);
                likesText.setTextColor(currentPlayingColor);
                dislikesText.setTextColor(currentPlayingColor);

            }


        }

        /**
         * getAdapterPosition can return NO_POSITION (-1) if the row was removed before layout; the
         * value is passed on unchanged.
         */
        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                mClickListener.onItemClick(view, getAdapterPosition());
            }
        }

    }

    /**
     * If the current user's id is among the comma-separated ids, this locks the icon, text and
     * layout and tints the icon and text colorPrimary. Otherwise it unlocks them, clears the tint
     * and restores the default text colour. For example, ids "a,b" with user "b" lock the control,
     * and user "c" unlocks it.
     */
    private void setLikeState(ImageView imgView, TextView txtView, LinearLayout layout, String actorsIds) {
        List<String> actors = Arrays.asList(actorsIds.split(","));
        if (actors.contains(User.getCurrentUser().getObjectId())) {


            layout.setClickable(false);
            imgView.setClickable(false);
            txtView.setClickable(false);

            imgView.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary));
            txtView.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));

        } else {

            layout.setClickable(true);
            imgView.setClickable(true);
            txtView.setClickable(true);
            imgView.clearColorFilter();
            txtView.setTextColor(voteTextColor);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_TYPE_HALF;
    }

    /**
     * Inflates the layout for the view type; any other type throws IllegalStateException.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView;
        switch (viewType) {
            case ITEM_TYPE_HALF:
                itemView = LayoutInflater.from(mContext).inflate(R.layout.inflate_allsongsitem3, parent, false);
                break;
            case ITEM_TYPE_FULL:
                itemView = LayoutInflater.from(mContext).inflate(R.layout.inflate_allsongsitem2, parent, false);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + viewType);
        }
        /**
         * Here we listen to viewTreeObserver to check when our views are ready - measured/laid out .
         * We then get the layout information and pass it along to our fullSpan property that ensures our Layout manager
         * knows where to provide full item span.
        */
        final View rowView = itemView;
        // The listener acts only under a StaggeredGridLayoutManager; other layout managers skip
        // the span step. The cast of parent assumes a RecyclerView host.
        rowView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {

                        final ViewGroup.LayoutParams lp =
                                rowView.getLayoutParams();
                        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                            StaggeredGridLayoutManager.LayoutParams p =
                                    (StaggeredGridLayoutManager.LayoutParams) lp;

                            switch (viewType) {
                                case ITEM_TYPE_HALF:
                                    p.setFullSpan(false);
                                    break;
                                case ITEM_TYPE_FULL:
                                    p.setFullSpan(true);
                                    break;
                                default:
                                    break;
                            }
                            rowView.setLayoutParams(p);
                            ((StaggeredGridLayoutManager) ((RecyclerView) parent).getLayoutManager()).invalidateSpanAssignments();
                        }

                        // The listener removes itself on its first run so it does not fire on
                        // every frame; returning true lets that frame draw.
                        rowView.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });

        return new SongViewHolder(itemView);
    }

    /**
     * The cast holds because onCreateViewHolder creates only SongViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((SongViewHolder) holder).bind(position);

    }

    @Override
    public int getItemCount() {
        return musicList.size();
    }


    @Override
    public long getItemId(int position) {
        return 0;
    }


    /**
     * Replaces the matching track so its new state shows. The lookup first uses indexOf, which
     * relies on equals, then falls back to comparing media ids without regard to case. For
     * example, a copy with id "X12" replaces the element whose id is "x12". With no match, or a
     * null list or track, the list is left as is but still redrawn.
     */
    public void updateSong(MediaTrack track) {
        int trackIndex = -1;
        if (musicList != null && track != null) {
            trackIndex = musicList.indexOf(track);
            if (trackIndex == -1) {

                for (int i = 0; i < musicList.size(); i++) {
                    if (musicList.get(i).getMediaId().equalsIgnoreCase(track.getMediaId())) {
                        trackIndex = i;
                        break;
                    }
                }
            }


            // The range check also excludes the -1 left by a failed lookup.
            if (trackIndex >= 0 && trackIndex < musicList.size()) {

                musicList.set(trackIndex, track);
            }
        }
        notifyDataSetChanged();
    }


    /**
     * Clears the current list and adds the new items to it, so the adapter keeps the list object
     * it was constructed with.
     */
    public void setItems(List<MediaTrack> musicList) {
        if (this.musicList != null) {
            this.musicList.clear();
        }
        this.musicList.addAll(musicList);
        notifyDataSetChanged();
    }

    public void setOnSongSelectedListener(OnSongSelectedListener listener) {
        this.songSelectedListener = listener;
    }


    /**
     * Users who are not signed in go to SignUpDialog. Otherwise a popup opens: the artist's own
     * track offers edit, delete, share and add to playlist, and any other track offers share, add
     * to playlist and report.
     */
    private void showPostMenu(MediaTrack mediaTrack, View view) {

        if (User.getCurrentUser().getObjectId() == null) {
            AppUtils.startActivity(mContext, SignUpDialog.class);
        } else {

            PopupMenu popup = new PopupMenu(mContext, view);
            //inflating menu from xml resource
            MenuInflater menuInflater = popup.getMenuInflater();
            // Ownership is checked with getCurrentUserFor(mContext), while the sign-in check above
            // uses getCurrentUser().
            if (mediaTrack.getArtistId().equals(User.getCurrentUserFor(mContext).getObjectId())) {

                menuInflater.inflate(R.menu.overflow_feed_my_post, popup.getMenu());
                //adding click listener to popup items


                popup.setOnMenuItemClickListener((item) -> {
                    switch (item.getItemId()) {

                        case R.id.action_edit:
                            // The track reaches EditMetadataActivity through TinyDB under
                            // songToEdit, not through the intent.
                            tinyDB.putObject("songToEdit", mediaTrack);
                            AppUtils.startActivity(mContext, EditMetadataActivity.class);
                            break;

                        case R.id.action_delete:
                            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                            alert.setTitle("Delete this post?");
                            alert.setMessage("The post will be made unavailable to new users, though people who already purchased it will still have it in their playlist.");
                            // Ok runs DeleteSongListener, which removes the track from musicList
                            // only after the server confirms.
                            alert.setPositiveButton("Ok", new DeleteSongListener(this, mediaTrack));
                            alert.setNegativeButton("Cancel", null);
                            alert.create().show();

                            break;

                        case R.id.action_share:
                            AppUtils.shareMusic(mContext, mediaTrack);
                            break;

                        case R.id.action_add_to_playlist:
                            AppUtils.addToPlaylist(mediaTrack, mContext);
                            break;


                    }

                    // Returning false reports that this listener did not consume the menu click.
                    return false;
                });


            } else {

                menuInflater.inflate(R.menu.overflow_post_menu, popup.getMenu());
                //adding click listener to popup items

                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {


                        case R.id.action_share:
                            AppUtils.shareMusic(mContext, mediaTrack);

                            break;

                        case R.id.action_add_to_playlist:
                            AppUtils.addToPlaylist(mediaTrack, mContext);
                            break;

                        case R.id.action_report_post:

                            // A one-element array lets the choice listener change the label that
                            // the Ok listener reads later. It starts at the first label to match
                            // the preselected index 0.
                            final String[] selectedProblem = {mContext.getResources().getStringArray(R.array.postProblems)[0]};

                            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                            alert.setTitle("What does this post contain?");
                            EditText input = new EditText(mContext);
                            input.setHint("Share details, including the song and the artist whose content has been violated");
                            alert.setView(input);

                            alert.setSingleChoiceItems(R.array.postProblems, 0, new ProblemChoiceListener2(this, selectedProblem));

                            // Ok reads the text field and the chosen label at click time.
                            alert.setPositiveButton("Ok", new ReportClickListener3(this, input, mediaTrack, selectedProblem));
                            alert.setNegativeButton("Cancel", null);
                            alert.create().show();

                            break;


                    }

                    return false;
                });
            }
            //displaying the popup
            popup.show();

        }
    }


    /**
     * Responds to click events on a row.
     */
    public interface ItemClickListener {
        /**
         * position is the holder's adapter position and can be -1.
         */
        void onItemClick(View view, int position);
    }
}
