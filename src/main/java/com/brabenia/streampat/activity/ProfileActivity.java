/*
 * Displays one user's profile and also hosts a sliding mini player bound to the app-wide
 * StreamingManager. The profile is either the signed-in user or another user described by intent
 * extras. onCreate picks which profile to show, calls initViews, and then calls loadPlaylist; it
 * shows cached tracks straight away. onResume refreshes the upload count, the subscriber count and
 * the subscription state. Each loader runs a query through DatabaseRequests or TrackFetcher, reads
 * the "error" field (0 means rows, 1 means none), and caches the result in TinyDB under a key
 * suffixed with userId. Playback state is shared through MainActivity's static currentSong,
 * songQueue and audioPlayer. The activity receives playback callbacks only between onStart and
 * onStop.
 */
package com.brabenia.streampat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.HurlStack;

import com.arasthel.asyncjob.AsyncJob;
import com.bumptech.glide.request.RequestOptions;
import com.github.tntkhang.fullscreenimageview.library.FullScreenImageViewActivity;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.brabenia.streampat.AnalyticsActivity;
import com.brabenia.streampat.EditProfileActivity;
import com.brabenia.streampat.MyWalletActivity;
import com.brabenia.streampat.R;
import com.brabenia.streampat.SelectUpload;
import com.brabenia.streampat.SongPreviewsActivity;
import com.brabenia.streampat.adapters.GenreAdapter;
import com.brabenia.streampat.adapters.MusicFeedAdapter2;
import com.brabenia.streampat.adapters.CollectionsAdapter;
import com.brabenia.streampat.adapters.PreorderAdapter;
import com.brabenia.streampat.audiostreamer.DebugLog;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.audiostreamer.PlaybackListener;
import com.brabenia.streampat.audiostreamer.StreamingManager;
import com.brabenia.streampat.dialogs.ContributeDialog;
import com.brabenia.streampat.dialogs.PlaylistCommentsDialog;
import com.brabenia.streampat.dialogs.ProfileDialog;
import com.brabenia.streampat.dialogs.SignUpDialog;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.DoneCallback;
import com.brabenia.streampat.helpers.FileStorage;
import com.brabenia.streampat.helpers.RotationAnimator;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.TlsConnections;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.image.ProgressImageListener;
import com.brabenia.streampat.query.TrackCallback;
import com.brabenia.streampat.query.TrackFetcher;
import com.brabenia.streampat.widgets.CircleImageView;
import com.brabenia.streampat.widgets.LineProgress;
import com.brabenia.streampat.widgets.PlayPauseView;
import com.brabenia.streampat.widgets.Slider;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Implements PlaybackListener so the shared StreamingManager can push song changes, progress and
 * state into the mini and expanded player views. View clicks from most widgets are routed through
 * the single onClick switch.
 */
public class ProfileActivity extends AppCompatActivity implements PlaybackListener, View.OnClickListener, Slider.OnValueChangedListener {
    private ImageView btn_forward, btn_backward, profile_iv,profile_iv_large, image_songAlbumArtBlur;
    private PlayPauseView btn_play;
    private CircleImageView image_songAlbumArt;
    /**
     * True while the sliding player panel is fully expanded. onBackPressed reads it to collapse
     * the panel before leaving the screen.
     */
    private boolean isExpand = false;
    private Slider audioPg;
    private TextView full_name_tv, username_tv, balance_tv, details_tv, bio_tv, time_progress_slide, time_total_slide, time_progress_bottom, time_total_bottom, text_songName, text_songAlb, txt_bottom_SongName, txt_bottom_SongAlb, lyrics_tv, comments_tv, likes_tv, dislikes_tv, subscibers_tv,uploads_tv,no_items_to_display_singles_tv,singles_tv,albums_title_tv,public_playlist_tv,playlist_label,subscriber_label_tv, no_items_to_display_albums_tv;
    private Button buy_full_album, buy_button, contribute_btn, get_full_access_btn,play_full_button,subscribe_btn;
    private LinearLayout comments_layout, streams_layout,likes_layout, dislikes_layout,panel_layout, lyrics_layout,balance_layout;
    private ScrollView lyrics_scrollview;
    private ImageView like_iv, dislikes_iv, comments_iv, instrumental_iv;
    private AppBarLayout app_bar_layout;
    private FloatingActionButton fab;
    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    private Context context;
    private com.nostra13.universalimageloader.core.DisplayImageOptions options;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener animateFirstListener = new ProgressImageListener();
    private MusicFeedAdapter2 adapterMusic;
    private JsonParser parser;
    private CardView action_cardview;
    private SpinKitView spin_kit;
    private LineProgress lineProgress;
    private RelativeLayout pgPlayPauseLayout;
    private TinyDB tinyDB;
    private int color;
    /**
     * userId starts as "" so string comparisons before onCreate resolves a profile do not hit
     * null. hasUploaded is "1" for uploader profiles and "0" for listener profiles, whose list is
     * a playlist. publicPlaylist "0" marks a private playlist.
     */
    private String fullName, profilePicture, bio, username, userId = "",publicPlaylist = "0",hasUploaded = "";
    /**
     * Set by updateSubscriptionState when the signed-in user's id appears among this profile's
     * subscriber rows. It decides whether the subscribe button unsubscribes or subscribes.
     */
    private boolean iAmSubscribing;
    private RotationAnimator discAnimator;
    private List<MediaTrack> listMusic;
    private RelativeLayout toolbar_relative_layout;
    private RelativeLayout slideBottomView;
    private StreamingManager streamingManager;
    /**
     * Static so signOutGoogle, itself static, can build and keep the client it signs out with.
     */
    private static GoogleSignInClient mGoogleSignInClient;
    private boolean isPlaying;
    private SlidingUpPanelLayout mLayout;
    private ListView musicList;
    private RecyclerView collections_rcv,prerelease_rcv;
    private ViewFlipper view_flipper;
    private ImageView img_bottom_albArt;
    private ImageView more_iv;
    private Animation expandIn;
    /**
     * Stream rows for the signed-in uploader's songs, taken from the TinyDB cache or the Streams
     * query in onCreate and handed to the music adapter.
     */
    private JsonArray streamsArray;
    /**
     * Guards against a second subscribe or unsubscribe request while one is pending. It is set
     * when a request starts and cleared in that request's callback.
     */
    private boolean hasStartedSubscribing;

    /**
     * Re-syncs the player views with a song that is already playing, for example after the track
     * list is (re)loaded. It pulls the track from the manager, copies the manager's playState onto
     * it so the adapter row shows the right icon, then rebinds the panel. Nothing happens when
     * playback is paused or the manager is missing.
     */
    private void restorePlayback() {
        if (streamingManager != null && streamingManager.isPlaying()) {
            MainActivity.currentSong = streamingManager.getCurrentTrack();
            if (MainActivity.currentSong != null) {
                MainActivity.currentSong.setPlayState(streamingManager.playState);
                bindCurrentSong(MainActivity.currentSong);
                refreshSongRow(MainActivity.currentSong);
            }
        }
    }

    /**
     * Signs the current user out locally. It first clears the stored push token for the user on
     * the server (the result is ignored), then drops the saved "currentUser" and restarts
     * MainActivity with the task cleared. Five seconds later it wipes TinyDB but restores three
     * onboarding flags, so intro screens and tips are not shown again after the next login.
     */
    public static void logout(final Context context) {
        DatabaseRequests.update(context," Users set firebaseToken = '' WHERE userId ='"+ User.getCurrentUser().getObjectId()+"'",new ResultCallback() {
            @Override
            public void onResult(String result, int code) {

            }
        });
        // The Handler binds to the calling thread's looper, so this must be called from a thread
        // with one; callers here run on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TinyDB tinyDB = new TinyDB(context);
                tinyDB.clear();
                tinyDB.putBoolean("hasAppBeenOpenedBefore",true);
                tinyDB.putBoolean("tut_introduction",true);
                tinyDB.putBoolean("tapForLyrics",true);
            }
        },5000);
        FileStorage.saveToPreferences(context, "currentUser", null);
        AppUtils.startActivityClearTask(context,MainActivity.class);
    }


    /**
     * Records a dislike for MainActivity.currentSong. It does so only for a signed-in user whose
     * id is not already in the comma-separated disliked-users string; anonymous users are sent to
     * the sign-up screen instead. The UI updates at once, before the server replies, and a failed
     * request does not roll the UI back.
     */
    private void dislikeSong() {
        if(User.getCurrentUser().getObjectId() != null){
            if(!Arrays.asList(MainActivity.currentSong.getDisLikedUsers().split(",")).contains(User.getCurrentUser().getObjectId())){
                Thread background = new Thread() {
                    public void run() {
                    }
                };
                // The dislike count and the user list are bumped only when the current song is
                // found in songQueue by mediaId; the matching queue slot is replaced so later
                // lookups see the new totals.
                for(int i = 0; i < MainActivity.songQueue.size(); i++){
                    if(MainActivity.songQueue.get(i).getMediaId().equals(MainActivity.currentSong.getMediaId())){
                        MainActivity.currentSong.setDislikes(MainActivity.currentSong.getDislikes() + 1);
                        MainActivity.currentSong.setDisLikedUsers(MainActivity.currentSong.getDisLikedUsers() + ","+ User.getCurrentUser().getObjectId());
                        MainActivity.songQueue.set(i,MainActivity.currentSong);
                        break;
                    }
                }
                // Voting is one-way per song: both like and dislike controls become unclickable,
                // and the dislike icon and count turn green to mark the vote.
                likes_tv.setClickable(false);
                like_iv.setClickable(false);
                likes_layout.setClickable(false);
                likes_tv.setClickable(false);
                dislikes_layout.startAnimation(expandIn);
                dislikes_layout.setClickable(false);
                dislikes_iv.setClickable(false);
                dislikes_tv.setClickable(false);
                dislikes_iv.setAlpha(1.0f);
                dislikes_iv.setColorFilter(getResources().getColor(R.color.md_green_500));
                dislikes_tv.setTextColor(getResources().getColor(R.color.md_green_500));
                dislikes_tv.setVisibility(View.VISIBLE);
                dislikes_tv.setText(""+MainActivity.currentSong.getDislikes());

                // Volley's HurlStack is overridden so every request in this queue uses a
                // connection from TlsConnections, opened against the fixed endpoint with a bundled
                // certificate resource. The url argument Volley passes in is not used. If opening
                // fails the stack trace is printed and null is returned.
                HurlStack hurlStack = new HurlStack() {
                    @Override
                    protected HttpURLConnection createConnection(URL url) {
                        HttpsURLConnection httpsURLConnection = null;
                        try {
                            httpsURLConnection = TlsConnections.openConnection("https://music-api.example/app_reloaded/random_functions.php",ProfileActivity.this,R.raw.infosylum_cert,false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return httpsURLConnection;
                    }
                };

                com.android.volley.Request<String> postRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, "https://music-api.example/app_reloaded/random_functions.php",
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response)
                            {
                                try {
                                    // Only checks that the reply is JSON with an integer "error"
                                    // field; the value itself is not acted on. A malformed reply
                                    // shows the raw response in an error dialog.
                                    parser.parse(response).getAsJsonObject().get("error").getAsInt();
                                } catch (Exception e) {
                                    AppUtils.showErrorDialog(e.getMessage(), response,ProfileActivity.this);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(com.android.volley.VolleyError error) {
                            }
                        }
                )
                {
                    // Form body for the POST. The dislikeFeedItem flag selects the server action,
                    // and musicId and userId are read when Volley builds the request, not when it
                    // is queued.
                    @Override
                    protected Map<String, String> getParams()
                    {
                        Map<String, String>  params = new HashMap<>();
                        params.put("dislikeFeedItem", "1");
                        params.put("musicId", MainActivity.currentSong.getMediaId());
                        params.put("userId", User.getCurrentUser().getObjectId());
                        return params;
                    }
                };
                // 40000 ms socket timeout with Volley's default retry count and backoff
                // multiplier. A new request queue is created for each vote.
                postRequest.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                com.android.volley.toolbox.Volley.newRequestQueue(ProfileActivity.this,hurlStack).add(postRequest);
            }
        }else {
            AppUtils.startActivity(ProfileActivity.this, SignUpDialog.class);
        }

    }

    /**
     * Loads the tracks chosen by the given SQL into the list adapter. On success it caches them in
     * TinyDB under "localMetadataProfile"+userId, which onCreate reads back to show the list
     * before the network answers. On no rows it hides the list, shows the empty label and deletes
     * that cache. On failure it only stops the spinner.
     */
    private void loadMusic(String sql){
         TrackFetcher.fetchTracks(context, sql, new TrackCallback() {
            @Override
            public void onFailure() {
                spin_kit.setVisibility(View.GONE);
            }

            @Override
            public void onNoTracks() {
                spin_kit.setVisibility(View.GONE);
                singles_tv.setVisibility(View.VISIBLE);
                no_items_to_display_singles_tv.setVisibility(View.VISIBLE);
                musicList.setVisibility(View.GONE);
                tinyDB.remove("localMetadataProfile"+userId);
            }

            @Override
            public void onTracksLoaded(List<MediaTrack> trackList) {
                musicList.setVisibility(View.VISIBLE);
                no_items_to_display_singles_tv.setVisibility(View.GONE);
                singles_tv.setVisibility(View.VISIBLE);
                // For playlist profiles the counter normally used for subscribers shows the number
                // of playlist songs; onResume relabels it "Playlist" in that case.
                if(hasUploaded.equalsIgnoreCase("0")){
                    subscibers_tv.setText(String.valueOf(trackList.size()));
                }
                spin_kit.setVisibility(View.GONE);
                listMusic = trackList;
                adapterMusic.setMusicList(listMusic);
                // Called after the adapter gets the new list so the row of a song already playing
                // is marked again.
                restorePlayback();
                ArrayList<Object>downloadable = new ArrayList<>();
                downloadable.addAll(trackList);
                tinyDB.putList("localMetadataProfile"+userId, downloadable);
            }
        });

    }

    /**
     * Mirror of dislikeSong for likes, with the same guards, optimistic UI update and
     * pinned-connection POST. After a reply with error 0 it also notifies the song's artist
     * through a push notification and a feedback entry, unless the artist is the user who liked
     * it.
     */
    private void likeSong(){

        if(User.getCurrentUser().getObjectId() != null){
            if(!Arrays.asList(MainActivity.currentSong.getLikedUsers().split(",")).contains(User.getCurrentUser().getObjectId())){
                Thread background = new Thread() {
                    public void run() {}
                };
                // As with dislikes, the count is only incremented when the current song is present
                // in songQueue; the updated track replaces the queue entry.
                for(int i = 0; i < MainActivity.songQueue.size(); i++){
                    if(MainActivity.songQueue.get(i).getMediaId().equals(MainActivity.currentSong.getMediaId())){
                        MainActivity.currentSong.setLikes(MainActivity.currentSong.getLikes() + 1);
                        MainActivity.currentSong.setLikedUsers(MainActivity.currentSong.getLikedUsers() + ","+ User.getCurrentUser().getObjectId());
                        MainActivity.songQueue.set(i,MainActivity.currentSong);
                        break;
                    }
                }

    likes_layout.startAnimation(expandIn);
    dislikes_tv.setClickable(false);
    dislikes_layout.setClickable(false);
    dislikes_iv.setClickable(false);
    likes_layout.setClickable(false);
    like_iv.setClickable(false);
    likes_tv.setClickable(false);
    like_iv.setAlpha(1.0f);
    like_iv.setColorFilter(getResources().getColor(R.color.md_green_500));
    likes_tv.setTextColor(getResources().getColor(R.color.md_green_500));
    likes_tv.setVisibility(View.VISIBLE);
    likes_tv.setText(""+MainActivity.currentSong.getLikes());
    HurlStack hurlStack = new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) {
                HttpsURLConnection httpsURLConnection = null;
                try {
                    httpsURLConnection = TlsConnections.openConnection("https://music-api.example/app_reloaded/random_functions.php",ProfileActivity.this,R.raw.infosylum_cert,false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return httpsURLConnection;
            }
        };

        com.android.volley.Request<String> postRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, "https://music-api.example/app_reloaded/random_functions.php",
            new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                   try {
                       JsonObject responseObject = parser.parse(response).getAsJsonObject();
                       int error = responseObject.get("error").getAsInt();

                       if(error == 0){
                           // No notification is sent when users like their own song. The artist's
                           // Users row is selected by artistId for both the push and the feedback
                           // call.
                           if(!(MainActivity.currentSong.getArtistId().equalsIgnoreCase(User.getCurrentUser().getObjectId()))){
                               String sql = "SELECT * FROM Users WHERE userId  = '" + MainActivity.currentSong.getArtistId() +"'";

                               AppUtils.sendPushNotification(sql,User.getCurrentUser().getUsername(),
                                       " liked your post " ,ProfileActivity.this,2,null);

                               AppUtils.postFeedbackRequest(sql,User.getCurrentUser().getUsername() + " liked your post ",
                                       ProfileActivity.this, 0,MainActivity.currentSong.getMediaId());

                           }
                       }
                   } catch (Exception e) {
                       AppUtils.showErrorDialog(e.getMessage(), response,ProfileActivity.this);
                   }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                }
            }
        )
    {
        @Override
        protected Map<String, String> getParams()
        {
            Map<String, String>  params = new HashMap<>();
                    params.put("likeFeedItem", "1");
                    params.put("musicId", MainActivity.currentSong.getMediaId());
                    params.put("userId", User.getCurrentUser().getObjectId());
            return params;
        }
    };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        com.android.volley.toolbox.Volley.newRequestQueue(ProfileActivity.this,hurlStack).add(postRequest);

            }
    }else {
        AppUtils.startActivity(ProfileActivity.this, SignUpDialog.class);
    }
}

    /**
     * Fills the collections list for this profile. It shows the TinyDB copy first, then queries
     * fresh rows and replaces both the list and the cache.
     */
    private void loadCollections(){
        String currentCollections = tinyDB.getString("localArtistCollections"+userId);
        if(!currentCollections.isEmpty()) {
            showCollections(parser.parse(currentCollections).getAsJsonArray());
        }
        // Visitors see only collections with no release date or a release date already passed. The
        // owner's query below drops that filter, so the owner also sees scheduled collections.
        String sqlCollections = "SELECT Collections.*, Users.username, Users.fullName, Users.profilePicture, Users.bio, Users.verified, Music.*  FROM `Collections` LEFT OUTER JOIN Music ON Music.collectionId = Collections.collectionId   LEFT OUTER JOIN Users ON Users.userId = Music.ownerId  WHERE Collections.artistId = '" + userId + "'  AND (releaseDate IS NULL OR NOW() > releaseDate)";
        if(User.getCurrentUser().getObjectId() != null && User.getCurrentUser().getObjectId().equals(userId)){
            sqlCollections = "SELECT Collections.*, Users.username, Users.fullName, Users.profilePicture, Users.bio, Users.verified, Music.*  FROM `Collections` LEFT OUTER JOIN Music ON Music.collectionId = Collections.collectionId   LEFT OUTER JOIN Users ON Users.userId = Music.ownerId  WHERE Collections.artistId = '" + userId + "' ";
        }

        DatabaseRequests.query(context, sqlCollections, new ResultCallback() {
            @Override
            public void onResult(String result,int code) {
                try {
                    JsonObject json_object = parser.parse(result).getAsJsonObject();
                    int error = json_object.get("error").getAsInt();

                    if (error == 0) {

                        no_items_to_display_albums_tv.setVisibility(View.GONE);
                        collections_rcv.setVisibility(View.VISIBLE);

                        JsonArray collections = json_object.getAsJsonArray("object");
                        JsonArray reducedCollections = new JsonArray();
                        List<String>distinct = new ArrayList<>();

                        // The join returns one row per song, repeating each collection's columns,
                        // so rows are reduced to the first row per collectionId. Example: rows
                        // with ids A, A, B become a two-entry array [A, B], keeping the first A
                        // row's song fields.
                        for(int i = 0; i < collections.size(); i++){
                            JsonObject collection = collections.get(i).getAsJsonObject();

                            if(!distinct.contains(AppUtils.getJsonString("collectionId",collection))){
                                //distinct keeps track of which collection we fetched;
                                distinct.add(AppUtils.getJsonString("collectionId",collection));
                                reducedCollections.add(collection);
                            }
                        }

                        tinyDB.putString("localArtistCollections"+userId,reducedCollections.toString());
                        showCollections(reducedCollections);

                    }else if (error == 1){
                        no_items_to_display_albums_tv.setVisibility(View.VISIBLE);
                        collections_rcv.setVisibility(View.GONE);
                        albums_title_tv.setVisibility(View.VISIBLE);
                        tinyDB.remove("localArtistCollections"+userId);
                    }

                }catch (JsonSyntaxException e){
                    AppUtils.showErrorDialog(e.getMessage(),result,context);
                }


            }
        });
    }
    /**
     * Fetches every subscriber row for this profile. On success it caches the JSON under
     * "subscribers"+userId (onResume reads it back) and recomputes the counter and button label.
     * No rows shows 0. Any other error code shows the server's message. Exceptions, including a
     * missing field, are shown in a dialog.
     */
    private void loadSubscribers(){

        DatabaseRequests.query(ProfileActivity.this, "SELECT * FROM Subscribers WHERE subscribee = '"+ userId +"' ", new ResultCallback() {
            @Override
            public void onResult(String result,int code) {
                spin_kit.setVisibility(View.GONE);
                try {

                    JsonObject json_object = parser.parse(result).getAsJsonObject();
                    int error = json_object.get("error").getAsInt();

                    if (error == 0) {

                        JsonArray subscribers = json_object.getAsJsonArray("object");
                        tinyDB.putString("subscribers"+userId,subscribers.toString());
                        updateSubscriptionState(subscribers);

                    }else if (error == 1){
                        subscibers_tv.setText(String.valueOf(0));

                    }else{
                        AppUtils.showErrorDialog("Error1", json_object.get("message").toString(),ProfileActivity.this);
                    }

                }catch (Exception e){
                    AppUtils.showErrorDialog(e.toString(), e.getMessage(),ProfileActivity.this);
                }
            }
        });
    }
    /**
     * Decides what the main track list shows and why it might be blocked. Uploader profiles
     * (hasUploaded not "0") list their own singles. Listener profiles list their saved playlist
     * songs. Both queries exclude songs that belong to a collection and return the newest musicId
     * first.
     */
    private void loadPlaylist(){
        String playlistSql = "SELECT PlayLists.*, Music.*, Users.username,Users.fullName,Users.profilePicture,Users.bio , Users.verified  FROM PlayLists LEFT OUTER JOIN Music ON PlayLists.musicId = Music.musicId LEFT OUTER JOIN Users ON Users.userId = Music.ownerId WHERE  Music.collectionId IS NULL AND PlayLists.userId = '"+ userId +"' ORDER BY Music.musicId DESC";
        // Only songs with status 0 or 1 are listed as uploads.
        String uploadedSql = "SELECT Music.*, Users.username, Users.fullName, Users.profilePicture, Users.verified  FROM Music LEFT OUTER JOIN Users ON Users.userId = Music.ownerId WHERE Music.ownerId = '"+ userId +"' AND (status = 0 OR status = 1)  AND Music.collectionId IS NULL ORDER BY musicId DESC ";

        // Signed-out visitors can still see an uploader's singles, but a listener profile shows a
        // login prompt instead of the playlist.
        if(User.getCurrentUser().getObjectId() == null){
            if(hasUploaded.equalsIgnoreCase("0")){
                spin_kit.setVisibility(View.GONE);
                public_playlist_tv.setVisibility(View.VISIBLE);
                public_playlist_tv.setText("You need to be logged in to view someone's playlist");
            }else {
                loadMusic(uploadedSql);
            }
        }
        else if(!userId.equals(User.getCurrentUser().getObjectId()) && User.getCurrentUser().getString("publicPlaylist").equalsIgnoreCase("0")){
            spin_kit.setVisibility(View.GONE);
            public_playlist_tv.setVisibility(View.VISIBLE);
            public_playlist_tv.setText("You cannot view someone's playlist if your playlist is private");
        }
        else if(!userId.equals(User.getCurrentUser().getObjectId()) && publicPlaylist.equals("0")){
            spin_kit.setVisibility(View.GONE);
            public_playlist_tv.setVisibility(View.VISIBLE);
            public_playlist_tv.setText("This person's playlist is private");
        }
        else {
            if(hasUploaded.equalsIgnoreCase("0")){
                loadMusic(playlistSql);
            }else {
                loadMusic(uploadedSql);
            }
        }
    }

    /**
     * Loads at most one upcoming, not yet uploaded prerelease for this profile. Its release date
     * must be in the future (LIMIT 1). userId is passed as a bound parameter for the "?"
     * placeholder. When there is no row the list keeps whatever adapter it had.
     */
    private void loadPrereleases(){
        DatabaseRequests.query(context,"SELECT Prereleases.*, Users.* FROM Prereleases LEFT OUTER JOIN Users ON Users.userId = Prereleases.userId WHERE  uploaded = 0 AND NOW() < releaseDate AND Prereleases.userId = ? LIMIT 1 ", new ResultCallback() {
            @Override
            public void onResult(String result,int code) {
                try {

                    JsonObject json_object = parser.parse(result).getAsJsonObject();
                    int error = json_object.get("error").getAsInt();

                    if (error == 0) {

                        JsonArray array = json_object.getAsJsonArray("object");
                        prerelease_rcv.setAdapter(new PreorderAdapter(context,array));

                    }
                } catch (JsonSyntaxException e) {

                    AppUtils.showErrorDialog(e.getMessage(), result,context);
                }

            }

        }, userId);
    }
    /**
     * Fills both the mini player and the expanded panel for one track: titles, details, lyrics,
     * artwork, vote counters, access buttons, a blurred background and palette-derived border and
     * shadow colours. It is called on every song change and from onResume.
     */
    private void displaySong(MediaTrack currentSong) {
        text_songName.setText(currentSong.getMediaTitle());
        text_songAlb.setText(currentSong.getMediaAlbum());
        txt_bottom_SongName.setText(currentSong.getMediaTitle());
        txt_bottom_SongAlb.setText(currentSong.getMediaAlbum());
        details_tv.setText(currentSong.getDetails());

        // Tapping the album/artist line opens a new ProfileActivity for the song's artist. It
        // passes hasUploaded "1" and publicPlaylist "1" so that profile loads as an uploader with
        // a visible list. fullName is not passed.
        text_songAlb.setOnClickListener(v -> {
            Intent intent = new Intent(ProfileActivity.this, ProfileActivity.class);
            intent.putExtra("userId", currentSong.getArtistId());
            intent.putExtra("hasUploaded", "1");
            intent.putExtra("publicPlaylist", "1");
            intent.putExtra("username", currentSong.getMediaAlbum());
            intent.putExtra("profilePicture", currentSong.getArtistProfilePicture());
            intent.putExtra("bio", currentSong.getArtistBio());
            startActivity(intent);
        });

        if(!currentSong.getLyrics().isEmpty()){
            // setTextAppearance(int) only exists from API 23, so older devices keep the current
            // style and only get the colour and text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                lyrics_tv.setTextAppearance(R.style.mainTextStyle);
            }
            lyrics_tv.setTextColor(getResources().getColor(R.color.white));
            lyrics_tv.setText(currentSong.getLyrics());

        }else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                lyrics_tv.setTextAppearance(R.style.secTextStyle);
            }
            lyrics_tv.setTextColor(getResources().getColor(R.color.white));
            lyrics_tv.setText("Lyrics unavailable for this song");
        }

        imageLoader.displayImage(currentSong.getMediaArt(), image_songAlbumArt, options, animateFirstListener);
        imageLoader.displayImage(currentSong.getMediaArt(), img_bottom_albArt, options, animateFirstListener);

        //check comments, and display/hide them
        if(currentSong.getCommentsCount() > 0){
            comments_tv.setVisibility(View.VISIBLE);
            comments_tv.setText(""+currentSong.getCommentsCount());
        }else {
            comments_tv.setVisibility(View.INVISIBLE);
        }

        if(currentSong.getLikes() > 0){
            likes_tv.setVisibility(View.VISIBLE);
            likes_tv.setText(""+currentSong.getLikes());
        }else {
            likes_tv.setVisibility(View.INVISIBLE);
        }

        if(currentSong.getDislikes() > 0){
            dislikes_tv.setVisibility(View.VISIBLE);
            dislikes_tv.setText(""+currentSong.getDislikes());
        }else {
            dislikes_tv.setVisibility(View.INVISIBLE);
        }

        //sets button state if user has voted already
        styleVoteButton(like_iv, likes_tv, likes_layout, currentSong.getLikedUsers());
        styleVoteButton(dislikes_iv, dislikes_tv, dislikes_layout, currentSong.getDisLikedUsers());
        updateVoteEnabled(currentSong);

        // When the user may not play the full track, a song in a collection offers the album
        // purchase. A single, whose collectionId is stored as the string "null", offers full
        // access instead.
        if(AppUtils.canPlayMusic(currentSong)){
            get_full_access_btn.setVisibility(View.GONE);
            buy_full_album.setVisibility(View.GONE);
        } else {

            if(!currentSong.getCollectionId().equalsIgnoreCase("null")){
                buy_full_album.setVisibility(View.VISIBLE);
                get_full_access_btn.setVisibility(View.GONE);
            }else {
                buy_full_album.setVisibility(View.GONE);
                get_full_access_btn.setVisibility(View.VISIBLE);
            }

        }

        if(currentSong.getPlayingTemporaryFull() == 1){
            play_full_button.setVisibility(View.GONE);
        }

        // Blur radius 60 turns the artwork into a soft background. The application context is used
        // so the Glide load is not tied to this activity's lifecycle.
        com.bumptech.glide.Glide.with(getApplicationContext())
                .load(currentSong.getMediaArt())
                .apply(RequestOptions.bitmapTransform(new jp.wasabeef.glide.transformations.BlurTransformation(60)))
                .into(image_songAlbumArtBlur);
        Bitmap bitmap = currentSong.getImageBitmap();

        // Artwork without a cached bitmap is downloaded off the main thread, stored on the track
        // and in the matching songQueue slot, and the palette colours are applied back on the main
        // thread. Palette rejects an invalid bitmap with IllegalArgumentException, which is
        // swallowed on that path.
        if (bitmap == null) {
            AsyncJob.doInBackground(() -> {
                Bitmap bmp = AppUtils.downloadBitmap(currentSong.getMediaArt());
                currentSong.setImageBitmap(bmp);
                for(int i = 0; i < MainActivity.songQueue.size(); i++){

                    if(MainActivity.songQueue.get(i).getMediaId().equals(currentSong.getMediaId())){
                        MainActivity.songQueue.set(i,currentSong);
                        break;
                    }
                }
                AsyncJob.doOnMainThread(() -> {
                    try {
                        applyPaletteColors(bmp );
                    } catch (IllegalArgumentException e) { }
                });
            });
        }
        else applyPaletteColors(bitmap);
    }

    /**
     * Toggles based on the manager's real state rather than the button's look. Pause keeps the
     * position, while play is given MainActivity.currentSong. The disc rotation follows playback.
     */
    private void togglePlayback(View playButton){
        if (streamingManager.isPlaying()) {
            streamingManager.pause();
            ((PlayPauseView) playButton).showPaused();
            discAnimator.pause();
        } else {
            streamingManager.play(MainActivity.currentSong);
            ((PlayPauseView) playButton).showPlaying();
            discAnimator.start();
        }
    }

    /**
     * A hidden panel is collapsed so the mini player appears before playback starts. With no
     * StreamingManager nothing plays and the panel is not rebound.
     */
    private void playSong(MediaTrack currentSong){
        if(mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN){
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        if(streamingManager != null){
            streamingManager.play(currentSong);

            bindCurrentSong(currentSong);
        }
    }

    /**
     * Replaces the collections adapter with one built from the given rows. Tapping a song inside a
     * collection starts that collection through GenreAdapter.
     */
    private void showCollections(JsonArray array){
        spin_kit.setVisibility(View.GONE);
        CollectionsAdapter adapter = new  CollectionsAdapter(context,array);
        collections_rcv.setAdapter(adapter);
        adapter.setSongClickListener((currentSong, collectionName) -> GenreAdapter.startCollection(currentSong,collectionName,context));

        albums_title_tv.setVisibility(View.VISIBLE);
    }

    /**
     * getMediaDuration is in seconds, and formatElapsedTime shows it as minutes and seconds. For
     * example 185 becomes 03:05.
     */
    private void showTotalTime() {
        try {
            long totalTime = MainActivity.currentSong.getMediaDuration();
            String formattedTotalTime = DateUtils.formatElapsedTime(totalTime);
            time_total_bottom.setText(formattedTotalTime);
            time_total_slide.setText(formattedTotalTime);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * progress arrives in milliseconds and the duration is in seconds. For example progress 45000
     * with duration 180 gives 45 seconds elapsed and 45*100/180 = 25 percent on the line bar.
     * Integer division truncates at each step. With no current track, "00.00" and 0 are shown.
     */
    private void updateProgress(int progress) {
        try{
            String formattedTime = "00.00" ;
            int percentage = 0;

            MainActivity.currentSong = streamingManager.getCurrentTrack();

            if(MainActivity.currentSong != null){
                if(progress !=  MainActivity.currentSong.getMediaDuration()){
                    formattedTime = DateUtils.formatElapsedTime((progress/1000));
                    percentage = ((int) (progress/1000 * 100 / (MainActivity.currentSong.getMediaDuration()) )) ;
                }
            }
            time_progress_bottom.setText(formattedTime);
            time_progress_slide.setText(formattedTime);
            lineProgress.setLineProgress(percentage);
        } catch (NumberFormatException e) { e.printStackTrace(); }
    }

    /**
     * Marks a vote control as used when the signed-in user's id is one of the comma-separated ids
     * in users: the control is unclickable and green. Otherwise it is clickable and white. A
     * signed-out user's null id never matches, so the controls stay clickable and the click
     * handlers redirect to sign-up.
     */
    private void styleVoteButton(ImageView imageView, TextView textView,LinearLayout layout, String users){

        if(Arrays.asList(users.split(",")).contains(User.getCurrentUser().getObjectId())){
            //disable like button
            layout.setClickable(false);
            imageView.setClickable(false);
            textView.setClickable(false);

            imageView.setColorFilter(getResources().getColor(R.color.md_green_500));
            textView.setTextColor(getResources().getColor(R.color.md_green_500));
        }else {
            //enable like button
            layout.setClickable(true);
            imageView.setClickable(true);
            textView.setClickable(true);

            imageView.setColorFilter(getResources().getColor(R.color.white));
            textView.setTextColor(getResources().getColor(R.color.white));
        }

    }
    /**
     * Resets the seek slider to 0 and sets its range to the duration in milliseconds, so it
     * matches the millisecond progress values from onProgressChanged. For example 180 seconds
     * gives a maximum of 180000. It then refreshes the time labels and the song details.
     */
    private void bindCurrentSong(MediaTrack currentSong) {
        MainActivity.currentSong = currentSong;
        audioPg.setValue(0);
        audioPg.setMin(0);
        audioPg.setMax(Integer.valueOf(currentSong.getMediaDuration()) * 1000);
        updateProgress(0);
        showTotalTime();

        displaySong(currentSong);
    }

    /**
     * Colours are computed asynchronously with up to 32 palette colours. The light muted swatch
     * becomes the album art shadow and the dark muted swatch its border. Either swatch may be
     * null, in which case the NullPointerException is swallowed and the previous colours stay.
     */
    private void applyPaletteColors(Bitmap bmp) {
        androidx.palette.graphics.Palette.Builder paletteBuilder = androidx.palette.graphics.Palette.from(bmp);
        paletteBuilder.maximumColorCount(32);
        paletteBuilder.generate(palette -> {
            try {
                palette.getVibrantSwatch();
                palette.getLightVibrantSwatch();
                palette.getDarkVibrantSwatch();
                palette.getMutedSwatch();

                androidx.palette.graphics.Palette.Swatch shadow =  palette.getLightMutedSwatch();
                androidx.palette.graphics.Palette.Swatch border =  palette.getDarkMutedSwatch();
                image_songAlbumArt.setBorderColor(border.getRgb());
                image_songAlbumArt.setShadowColor(shadow.getRgb());
            } catch (NullPointerException e) { }
        });
    }

     /**
      * Recounts subscribers from the full row array and checks whether the signed-in user is one
      * of them. Listener profiles ignore the subscription flag for the button label.
      */
     private void updateSubscriptionState(JsonArray array){
        String me = User.getCurrentUser().getObjectId();
        iAmSubscribing = false;
        for(int i=0;i < array.size(); i++){
            JsonObject subscriberRow = array.get(i).getAsJsonObject();
            String subscriber = AppUtils.getJsonString("subscriber",subscriberRow);
            if(subscriber.equals(me)){
                iAmSubscribing = true;
            }
        }
        subscibers_tv.setText(String.valueOf(array.size()));

         if(hasUploaded.equalsIgnoreCase("0")){
             subscribe_btn.setText("rate playlist");
         }else {
             if(iAmSubscribing){
                 subscribe_btn.setText("unsubscribe");
             }else {
                 subscribe_btn.setText("subscribe");
             }
         }

    }
    /**
     * Signs out of Google Sign-In with the default options plus the email scope, then runs the
     * local logout once sign-out completes. The listener is registered against an Activity, so
     * context must be one.
     */
    public static void signOutGoogle(final Context context) {
        GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        gso.requestEmail();
        mGoogleSignInClient = GoogleSignIn.getClient(context,gso.build());

        mGoogleSignInClient.signOut()
                .addOnCompleteListener((Activity) context, task -> logout(context));
    }

    /**
     * Enforces that a user can hold only one vote per song. Having liked it disables the dislike
     * controls, and having disliked it disables the like controls. It uses setEnabled, which is
     * separate from the clickable state that styleVoteButton sets.
     */
    private void updateVoteEnabled(MediaTrack currentSong){
        //disable dislike
        if(Arrays.asList(currentSong.getLikedUsers().split(",")).contains(User.getCurrentUser().getObjectId())){
            dislikes_iv.setEnabled(false);
            dislikes_layout.setEnabled(false);
            dislikes_tv.setEnabled(false);
        }else {
            dislikes_iv.setEnabled(true);
            dislikes_layout.setEnabled(true);
            dislikes_tv.setEnabled(true);
        }

        //disable like
        if(Arrays.asList(currentSong.getDisLikedUsers().split(",")).contains(User.getCurrentUser().getObjectId())){
            likes_tv.setEnabled(false);
            likes_layout.setEnabled(false);
            like_iv.setEnabled(false);
        }else {
            likes_tv.setEnabled(true);
            likes_layout.setEnabled(true);
            like_iv.setEnabled(true);
        }

    }

    /**
     * Binds the player and header views and sets the header texts. It creates the track list
     * adapter and the image loader options. It needs fullName, username, bio and profilePicture
     * set first, and contribute_btn found before this call, since it is used here. loadPlaylist
     * depends on the adapter created here, so onCreate runs this first.
     */
    private void initViews() {

        btn_play = findViewById(R.id.btn_play);
        image_songAlbumArtBlur = findViewById(R.id.image_songAlbumArtBlur);
        image_songAlbumArt = findViewById(R.id.image_songAlbumArt);
        img_bottom_albArt = findViewById(R.id.img_bottom_albArt);
        btn_backward = findViewById(R.id.btn_backward);
        btn_forward = findViewById(R.id.btn_forward);

        audioPg = findViewById(R.id.audio_progress_control);
        pgPlayPauseLayout = findViewById(R.id.pgPlayPauseLayout);

        lineProgress = findViewById(R.id.lineProgress);
        time_progress_slide = findViewById(R.id.slidepanel_time_progress);
        time_total_slide = findViewById(R.id.slidepanel_time_total);
        time_progress_bottom = findViewById(R.id.slidepanel_time_progress_bottom);
        time_total_bottom = findViewById(R.id.slidepanel_time_total_bottom);

        profile_iv = findViewById(R.id.profile_iv);
        profile_iv_large = findViewById(R.id.profile_iv_large);
        full_name_tv = findViewById(R.id.full_name_tv);
        username_tv = findViewById(R.id.username_tv);
        bio_tv = findViewById(R.id.bio_tv);
        buy_full_album = findViewById(R.id.buy_full_album);

        full_name_tv.setText(fullName);
        username_tv.setText("@"+ username);
        bio_tv.setText(bio);

        profile_iv.setOnClickListener(this);
        contribute_btn.setOnClickListener(this);

        btn_backward.setOnClickListener(this);
        btn_forward.setOnClickListener(this);
        btn_play.setOnClickListener(this);

        // The empty listener makes the buffering overlay take taps so they do not fall through to
        // the controls beneath it.
        pgPlayPauseLayout.setOnClickListener(v -> { });

        btn_play.showPaused();
        text_songName = findViewById(R.id.text_songName);
        text_songAlb = findViewById(R.id.text_songAlb);
        txt_bottom_SongName = findViewById(R.id.txt_bottom_SongName);

        txt_bottom_SongAlb = findViewById(R.id.txt_bottom_SongAlb);

        mLayout = findViewById(R.id.sliding_layout);
        slideBottomView = findViewById(R.id.slideBottomView);
        slideBottomView.setVisibility(View.VISIBLE);
        slideBottomView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

            }
        });

        //Set initial Value
        audioPg.setMax(0);
        audioPg.setOnValueChangedListener(this);

        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset)
            {
                // the mini player is only shown while the panel is fully collapsed
                if (slideOffset == 0) {
                    isExpand = false;
                    slideBottomView.setVisibility(View.VISIBLE);
                } else if (!(slideOffset > 0 && slideOffset < 1)) {
                    isExpand = true;
                    slideBottomView.setVisibility(View.GONE);
                }
            }
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState)
            {

                switch (newState){
                    case EXPANDED:
                        isExpand = true;
                        break;
                    case COLLAPSED:
                        isExpand = false;
                        break;
                    default:
                        isExpand = false;
                        break;
                }

            }


        });
        musicList = findViewById(R.id.musicList);
        adapterMusic = new MusicFeedAdapter2(context, new ArrayList<>());
        adapterMusic.setClickListener(new MusicFeedAdapter2.OnSongClickListener( ) {
            @Override
            public void onSongClick(MediaTrack currentSong) {
                // Tapping a row makes the displayed list the play queue before (re)initialising
                // the player, so next and previous walk this profile's tracks.
                MainActivity.songQueue = listMusic;
                MainActivity.initPlayer();
                playSong(currentSong);

            }
        });
        musicList.setAdapter(adapterMusic);

        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder optionsBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        optionsBuilder.showImageOnLoading(R.drawable.album_art3);
        optionsBuilder.showImageForEmptyUri(R.drawable.album_art3);
        optionsBuilder.showImageOnFail(R.drawable.album_art3);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.considerExifParams(true);
        // RGB_565 uses two bytes per pixel instead of four, and the same placeholder covers
        // loading, empty URI and failure.
        optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        options = optionsBuilder.build();

        imageLoader.displayImage(profilePicture, profile_iv, options, animateFirstListener);
        imageLoader.displayImage(profilePicture, profile_iv_large, options, animateFirstListener);

        // With nothing ever played the panel starts hidden; playSong and onResume bring it back.
        if(MainActivity.currentSong == null){
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        }
    }
    @Override public void onSongChanged(int position, MediaTrack currentSong) {
        bindCurrentSong(currentSong);
        refreshSongRow(currentSong);

    }
    /**
     * Next and previous only rebind the panel; unlike onSongChanged they do not refresh the list
     * row.
     */
    @Override public void onNextSong(int position, MediaTrack currentSong) {
        bindCurrentSong(currentSong);
    }
    /**
     * Moves the stream to the requested position and restarts the periodic progress callbacks so
     * the slider follows the new position.
     */
    @Override public void onSeekRequested(int progress) {
        streamingManager.seekTo(progress);
        streamingManager.scheduleProgressUpdate();
    }
    @Override public void onPlaybackReset() {
        time_total_bottom.setText("00.00");
        time_total_slide.setText("00.00");
        time_progress_bottom.setText("00.00");
        time_progress_slide.setText("00.00");
        lineProgress.setLineProgress(0);
        audioPg.setValue(0);
    }
    @Override public void onPreviousSong(int position, MediaTrack currentSong) {

        bindCurrentSong(currentSong);
    }
    /**
     * Runs on every progress tick: it moves the slider, updates the labels and bar, and records
     * stream usage for the current song.
     */
    @Override public void onProgressChanged(int progress) {
        audioPg.setValue(progress);
        updateProgress(progress);
        AppUtils.recordStreamUsage(this,MainActivity.currentSong);
    }
    @Override public void onPlaybackStateChanged(int state) {
        DebugLog.log("updatePlaybackState: ",""+state);
        // states use PlaybackState numbering: 0 none, 1 stopped, 2 paused, 3 playing, 6 buffering
        switch (state){
            case PlaybackState.STATE_NONE:
                if(MainActivity.currentSong != null){
                    MainActivity.currentSong.setPlayState(PlaybackState.STATE_NONE);
                    refreshSongRow(MainActivity.currentSong);
                }
                break;
            // Buffering shows the spinner overlay over the play button and marks the row as not
            // playing until STATE_PLAYING arrives.
            case PlaybackState.STATE_BUFFERING:
                pgPlayPauseLayout.setVisibility(View.VISIBLE);
                if(MainActivity.currentSong != null){
                    MainActivity.currentSong.setPlayState(PlaybackState.STATE_NONE);
                    refreshSongRow(MainActivity.currentSong);
                }
                break;
            case PlaybackState.STATE_STOPPED:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPaused();
                audioPg.setValue(0);
                if(MainActivity.currentSong != null){
                    MainActivity.currentSong.setPlayState(PlaybackState.STATE_NONE);
                    refreshSongRow(MainActivity.currentSong);
                }
                break;
            case PlaybackState.STATE_PAUSED:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPaused();
                if(MainActivity.currentSong != null){
                    MainActivity.currentSong.setPlayState(PlaybackState.STATE_PAUSED);
                    refreshSongRow(MainActivity.currentSong);
                }
                break;
            case PlaybackState.STATE_PLAYING:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPlaying();
                if(MainActivity.currentSong != null){
                    MainActivity.currentSong.setPlayState(PlaybackState.STATE_PLAYING);
                    refreshSongRow(MainActivity.currentSong);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Lets the adapter redraw the row for this track with its current playState.
     */
    public void refreshSongRow(MediaTrack currentSong) {
        //Update play/pause icon
        adapterMusic.updateItem(currentSong);
    }
    public void showMusicList(List<MediaTrack> objects) {
        spin_kit.setVisibility(View.GONE);
        adapterMusic.setMusicList(objects);
    }
    @Override
    public void onBackPressed() {
        // A first back press on an expanded player only collapses it.
        if (isExpand ==  true) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        else  {
            // Screens reached right after an upload return to a fresh MainActivity task instead of
            // the upload flow. Otherwise the activity finishes without a transition animation.
            boolean fromUpload = getIntent().getBooleanExtra("fromUpload",false);
            if(fromUpload){
                AppUtils.startActivityClearTask(this,MainActivity.class);

            }else {
                super.onBackPressed();
                overridePendingTransition(0, 0);
                finish();
            }
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){


            case R.id.streams_layout:
                AppUtils.startActivity(this,AnalyticsActivity.class);
                break;

            case R.id.balance_layout:
                AppUtils.startActivity(this,MyWalletActivity.class);
                break;
            // After a plan is chosen, the current song is stopped and replayed so the full version
            // starts, and an expanded panel is collapsed.
            case R.id.get_full_access_btn:
                MainActivity.requestPlanSelection(spin_kit,ProfileActivity.this,new DoneCallback() {
                    @Override
                    public void onDone() {
                        streamingManager.stop();
                        AppUtils.showLongToast(ProfileActivity.this,"success");
                        playSong(MainActivity.currentSong);
                        if(mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
                            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        }
                    }
                });
                break;

            case R.id.fab:
                AppUtils.startActivity(this,SelectUpload.class);
                break;

            case R.id.profile_iv:

                // The full-screen viewer expects a list of image URLs under "URI_LIST_DATA"; the
                // profile picture is sent as a one-item list.
                ArrayList<String> imageUrls = new ArrayList<>();
                imageUrls.add(profilePicture);
                Intent intent = new Intent(context,
                        FullScreenImageViewActivity.class);
                intent.putExtra("URI_LIST_DATA", imageUrls);
                startActivity(intent);
                break;

            case R.id.contribute_btn:
                if(User.getCurrentUser().getObjectId() == null){
                    AppUtils.startActivity(this, SignUpDialog.class);
                }else {
                    //contribute money
                    Dialog dial = new ContributeDialog(ProfileActivity.this,userId,username);
                    dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dial.show();
                }

                break;
            case R.id.subscribe_btn:
                if(User.getCurrentUser().getObjectId() == null){
                    AppUtils.startActivity(this, SignUpDialog.class);
                }else {
                    // On listener profiles the subscribe button is the "Comment" button and opens
                    // the playlist comments dialog.
                    if(hasUploaded.equalsIgnoreCase("0")){
                        //comments go here
                        Dialog dial = new PlaylistCommentsDialog(ProfileActivity.this,username,userId);
                        dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dial.setOnDismissListener(
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                }
                        );
                        dial.show();
                    }else {
                        // Unsubscribing goes through the pinned-connection POST with an
                        // "unsubscribe" flag and the two user ids. The "..." label shows the
                        // request is pending, and hasStartedSubscribing blocks repeat taps until
                        // the reply arrives.
                        if(iAmSubscribing){
                        if(!hasStartedSubscribing){
                        subscribe_btn.setText("...");
                        hasStartedSubscribing = true;
                        HurlStack hurlStack = new HurlStack() {
                        @Override
                        protected HttpURLConnection createConnection(URL url) {
                        HttpsURLConnection httpsURLConnection = null;
                        try {
                        httpsURLConnection = TlsConnections.openConnection("https://music-api.example/app_reloaded/random_functions.php",ProfileActivity.this,R.raw.infosylum_cert,false);
                        } catch (Exception e) {
                        e.printStackTrace();
                        }
                        return httpsURLConnection;
                        }
                        };

                        com.android.volley.Request<String> postRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, "https://music-api.example/app_reloaded/random_functions.php",
                        new Response.Listener<String>()
                        {
                        @Override
                        public void onResponse(String response)
                        {
                        hasStartedSubscribing = false;
                        try {
                        JsonObject responseObject = parser.parse(response).getAsJsonObject();
                        int error = responseObject.get("error").getAsInt();

                        // On success the flag and label flip at once, and the subscriber list is
                        // reloaded so the count catches up.
                        if(error == 0){
                        iAmSubscribing = false;
                        AppUtils.showLongToast(ProfileActivity.this,"unsubscribed successfully");

                        subscribe_btn.setText("subscribe");

                        loadSubscribers();
                        }else {
                        AppUtils.showLongToast(ProfileActivity.this,"Something went wrong");
                        }
                        } catch (Exception e) {
                            AppUtils.showErrorDialog("Error", response,ProfileActivity.this);
                        }
                        }
                        },
                        new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(com.android.volley.VolleyError error) {

                        }
                        }
                        )
                        {
                        @Override
                        protected Map<String, String> getParams()
                        {
                        Map<String, String>  params = new HashMap<>();
                            params.put("unsubscribe", String.valueOf(true));
                            params.put("otherPersonId",userId);
                            params.put("userId",User.getCurrentUser().getObjectId());
                            return params;
                        }
                        };
                        postRequest.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        com.android.volley.toolbox.Volley.newRequestQueue(ProfileActivity.this,hurlStack).add(postRequest);
                        }

                        }else {

                            // Subscribing inserts the subscriber row directly. INSERT IGNORE makes
                            // a duplicate tap a no-op on the database side. Result code 1 means
                            // the row went in, after which the profile owner gets a push
                            // notification. The pending flag is always cleared and the count
                            // reloaded.
                            if(!hasStartedSubscribing){
                                subscribe_btn.setText("...");
                                hasStartedSubscribing = true;
                                DatabaseRequests.insert(ProfileActivity.this, "INSERT IGNORE INTO Subscribers (subscribee, subscriber)  VALUES ('" + userId + "','" + User.getCurrentUser().getObjectId() + "')", new ResultCallback() {
                                    @Override
                                    public void onResult(String result, int code) {
                                        if (code == 1) {
                                            iAmSubscribing = true;
                                            subscribe_btn.setText("unsubscribe");
                                            AppUtils.sendPushNotification("SELECT * FROM Users WHERE userId = '" + userId + "'", "New subscriber", User.getCurrentUser().getString("fullName") + " subscribed to your content.",ProfileActivity.this,2,null);
                                        }
                                        hasStartedSubscribing = false;
                                        loadSubscribers();
                                    }
                                });
                            }
                        }
                }
                }
                break;
            case R.id.btn_play:

                if (MainActivity.currentSong != null) {
                    togglePlayback(v);
                }

                break;
            // Next and previous go straight to the shared manager; the panel is rebound through
            // onNextSong and onPreviousSong.
            case R.id.btn_forward:
                streamingManager.playNext();
                break;
            case R.id.btn_backward:
                streamingManager.playPrevious();

                break;

            case R.id.like_iv:
            case R.id.likes_layout:
            case R.id.likes_tv:
                // The enabled states are recomputed after the vote so the opposite vote control is
                // disabled.
                likeSong();
                updateVoteEnabled(MainActivity.currentSong);
                break;
            case R.id.dislikes_iv:
                case R.id.dislikes_tv:
                    case R.id.dislikes_layout:
                dislikeSong();
                updateVoteEnabled(MainActivity.currentSong);
                break;

            case R.id.details_tv:
            case R.id.lyrics_tv:
            case R.id.lyrics_layout:
            // Details and lyrics share a ViewFlipper; tapping either side or the flipper switches
            // between them.
            case R.id.view_flipper:
                view_flipper.showNext();
                break;
            // Replays the current song with the instrumental flag set: playback is stopped first
            // so playSong starts the track again instead of resuming.
            case R.id.instrumental_iv:

            AppUtils.showLongToast(this,"Playing instrumental");
            instrumental_iv.startAnimation(expandIn);
            streamingManager.stop();
            MainActivity.currentSong.setIsPlayingInstrumental(1);
            playSong(MainActivity.currentSong);
            discAnimator.start();
        break;
        }
    }
    /**
     * Decides whose profile this is. A userId extra different from the signed-in user means
     * another person's profile, filled from the extras with owner-only widgets hidden. Otherwise
     * it is the signed-in user's own profile, and a signed-out user is sent away. After that it
     * wires the app bar, restores cached tracks, and loads collections and prereleases for
     * uploaders.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        parser = new JsonParser();
        tinyDB = new TinyDB(this);
        context = this;

        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        expandIn = AnimationUtils.loadAnimation(this, R.anim.expand);


        prerelease_rcv = findViewById(R.id.prerelease_rcv);
        get_full_access_btn = findViewById(R.id.get_full_access_btn);
        streams_layout = findViewById(R.id.streams_layout);
        spin_kit = findViewById(R.id.spin_kit);
        balance_layout = findViewById(R.id.balance_layout);
        subscribe_btn = findViewById(R.id.subscribe_btn);
        uploads_tv = findViewById(R.id.uploads_tv);
        subscibers_tv = findViewById(R.id.subscibers_tv);
        balance_tv = findViewById(R.id.balance_tv);
        uploads_tv = findViewById(R.id.uploads_tv);
        buy_button = findViewById(R.id.buy_button);
        play_full_button = findViewById(R.id.play_full_button);
        toolbar_relative_layout = findViewById(R.id.toolbar_relative_layout);
        playlist_label = findViewById(R.id.playlist_label);
        subscriber_label_tv = findViewById(R.id.subscriber_label_tv);
        public_playlist_tv = findViewById(R.id.public_playlist_tv);
        contribute_btn  = findViewById(R.id.contribute_btn);
        singles_tv = findViewById(R.id.singles_tv);
        fab = findViewById(R.id.fab);
        collections_rcv = findViewById(R.id.collections_rcv);
        albums_title_tv = findViewById(R.id.albums_title_tv);
        no_items_to_display_singles_tv = findViewById(R.id.no_items_to_display_singles_tv);
        no_items_to_display_albums_tv = findViewById(R.id.no_items_to_display_albums_tv);
        panel_layout = findViewById(R.id.panel_layout);
        collections_rcv.setLayoutManager(new LinearLayoutManager(this));

        subscribe_btn.setOnClickListener(this);
        buy_button.setOnClickListener(this);
        play_full_button.setOnClickListener(this);
        balance_layout.setOnClickListener(this);
        fab.setOnClickListener(this);
        get_full_access_btn.setOnClickListener(this);
        streams_layout.setOnClickListener(this);


        instrumental_iv = findViewById(R.id.instrumental_iv);
        view_flipper = findViewById(R.id.view_flipper);

        details_tv =  findViewById(R.id.details_tv);
        lyrics_tv = findViewById(R.id.lyrics_tv);
        lyrics_scrollview = findViewById(R.id.lyrics_scrollview);
        lyrics_layout = findViewById(R.id.lyrics_layout);
        more_iv = findViewById(R.id.more_iv);
        more_iv.setOnClickListener(this);
        view_flipper.setOnClickListener(this);
        details_tv.setOnClickListener(this);
        lyrics_tv.setOnClickListener(this);
        lyrics_layout.setOnClickListener(this);

        lyrics_scrollview.setOnClickListener(this);
        instrumental_iv.setOnClickListener(this);

        prerelease_rcv = findViewById(R.id.prerelease_rcv);
        prerelease_rcv.setLayoutManager(new LinearLayoutManager(context));

        like_iv = findViewById(R.id.like_iv);
        likes_tv = findViewById(R.id.likes_tv);
        likes_layout = findViewById(R.id.likes_layout);

        dislikes_iv = findViewById(R.id.dislikes_iv);
        dislikes_tv = findViewById(R.id.dislikes_tv);
        dislikes_layout = findViewById(R.id.dislikes_layout);

        comments_tv = findViewById(R.id.comments_tv);
        comments_iv = findViewById(R.id.comments_iv);
        comments_layout = findViewById(R.id.comments_layout);

        like_iv.setOnClickListener(this);
        likes_tv.setOnClickListener(this);
        likes_layout.setOnClickListener(this);
        dislikes_iv.setOnClickListener(this);
        dislikes_tv.setOnClickListener(this);
        dislikes_layout.setOnClickListener(this);
        comments_layout.setOnClickListener(this);
        comments_tv.setOnClickListener(this);
        comments_iv.setOnClickListener(this);

        // The shared player owned by MainActivity. It may be null, so later code checks it before
        // use.
        streamingManager = MainActivity.audioPlayer;

        if(getIntent().getStringExtra("userId") != null && !getIntent().getStringExtra("userId").equals(User.getCurrentUser().getObjectId())){
            userId = getIntent().getStringExtra("userId");
            fullName = getIntent().getStringExtra("fullName");
            hasUploaded = getIntent().getStringExtra("hasUploaded");
            publicPlaylist = getIntent().getStringExtra("publicPlaylist");
            profilePicture = getIntent().getStringExtra("profilePicture");
            username = getIntent().getStringExtra("username");
            bio = getIntent().getStringExtra("bio");
            balance_layout.setVisibility(View.GONE);
            subscribe_btn.setVisibility(View.VISIBLE);
            fab.setVisibility(View.GONE);
            streams_layout.setVisibility(View.GONE);
            // Three visible tiles in the stats panel, so the weight sum is 3; the owner's view
            // adds the streams tile for uploaders and uses 4.
            panel_layout.setWeightSum(3);

            initViews();
            loadPlaylist();


        }else {
            if(User.getCurrentUser().getObjectId() != null){
                balance_layout.setVisibility(View.VISIBLE);
                subscribe_btn.setVisibility(View.GONE);
                userId = User.getCurrentUser().getObjectId();
                fullName = User.getCurrentUser().getString("fullName");
                hasUploaded = User.getCurrentUser().getString("hasUploaded");
                publicPlaylist = User.getCurrentUser().getString("publicPlaylist");
                profilePicture = User.getCurrentUser().getProfilePicture();
                username = User.getCurrentUser().getUsername();
                bio = User.getCurrentUser().getString("bio");
                // Balance comes from the stored user record and is formatted with the currency
                // prefix.
                balance_tv.setText("KES "+AppUtils.formatNumber(User.getCurrentUser().getString("balance")));
                fab.setVisibility(View.VISIBLE);

                if(hasUploaded.equalsIgnoreCase("1")){
                    streams_layout.setVisibility(View.VISIBLE);
                    panel_layout.setWeightSum(4);
                }else {
                    streams_layout.setVisibility(View.GONE);
                    panel_layout.setWeightSum(3);
                }
                initViews();

                loadPlaylist();

                if(hasUploaded.equalsIgnoreCase("1")){

                    // Stream data is shown from cache first, then replaced by the query result and
                    // re-cached under "localStreams"+userId.
                    String streams =  tinyDB.getString("localStreams"+userId);
                    if(!streams.isEmpty()){
                        streamsArray = parser.parse(streams).getAsJsonArray();
                        if(adapterMusic != null){
                            adapterMusic.setStreamsArray(streamsArray);
                        }
                    }
                    DatabaseRequests.query(this, "SELECT Streams.*, Music.title FROM Streams LEFT OUTER JOIN Music ON Streams.musicId = Music.musicId WHERE Music.ownerId = '" + User.getCurrentUser().getObjectId() + "'", (result, code) -> {
                        try {
                            spin_kit.setVisibility(View.GONE);
                            JsonObject json_object = parser.parse(result).getAsJsonObject();
                            int error = json_object.get("error").getAsInt();

                            if (error == 0) {
                                streamsArray = json_object.getAsJsonArray("object");
                                if(adapterMusic != null){
                                    adapterMusic.setStreamsArray(streamsArray);
                                }
                                tinyDB.putString("localStreams"+userId,streamsArray.toString());
                            }

                        }catch (JsonSyntaxException e){
                            AppUtils.showErrorDialog(e.toString(), result,ProfileActivity.this);
                        }


                    });
                }
            }else {
                // Without a profile id and without a signed-in user there is nothing to show. The
                // return stops the rest of onCreate from running on views that were never
                // initialised.
                AppUtils.showLongToast(context,"something went wrong");
                finish();
                return;
            }

        }

        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitleEnabled(true);
        collapsingToolbar.setTitle("My Title");

        collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(R.color.white));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        action_cardview = findViewById(R.id.action_cardview);

        app_bar_layout = findViewById(R.id.app_bar_layout);
        app_bar_layout.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
            // The app bar is fully collapsed when the scrolled distance equals its total scroll
            // range. Then the action card hides and the title shows; at any other offset the
            // reverse applies.
            if (Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() == 0){
                action_cardview.setVisibility(View.GONE);
                collapsingToolbar.setTitle("Profile");
            } else {
                action_cardview.setVisibility(View.VISIBLE);
                collapsingToolbar.setTitle("");
            }
        });
        discAnimator = new RotationAnimator(image_songAlbumArt);
        // Restores the tracks cached by loadMusic so the list appears before the network answers.
        // Each track's local path is set to "<mediaId>.mp3".
        ArrayList<Object>playlist = tinyDB.getList("localMetadataProfile"+userId, MediaTrack.class);
        ArrayList<MediaTrack>tracks = new ArrayList<>();
        for (int i = 0;i < playlist.size(); i++){
            tracks.add((MediaTrack) playlist.get(i));
        }
        if(!tracks.isEmpty()){
            for(int i = 0;i < tracks.size(); i++){
                MediaTrack song = tracks.get(i);

                song.setLocalPath(song.getMediaId()+".mp3");
                tracks.set(i,song);
            }
            listMusic = tracks;
            showMusicList(tracks);
            restorePlayback();
        }

        color = getResources().getColor(R.color.colorPrimary);

        // A second offset listener gives the toolbar a solid primary colour only when fully
        // collapsed; otherwise it stays transparent over the header image.
        app_bar_layout.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
            if (Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() == 0){

                toolbar.setBackgroundColor(color);
            } else {

                toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

        });
        // Repositions the FAB each time the player collapses, since the collapsed mini player
        // occupies the bottom of the screen.
        mLayout.addPanelSlideListener(
          new SlidingUpPanelLayout.PanelSlideListener() {
              @Override
              public void onPanelSlide(View panel, float slideOffset) {
              }
              @Override
              public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                  if(newState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED )){
                      AppUtils.setFabMargins(ProfileActivity.this,fab);
                  }

              }
          }
        );
        // hasUploaded can be null when it came from intent extras, hence the null check here.
        if(hasUploaded != null && hasUploaded.equalsIgnoreCase("1")){
            loadCollections();
            loadPrereleases();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);

        MenuItem go_to_edit = menu.findItem(R.id.go_to_edit);
        menu.findItem(R.id.get_profile_banner);
        menu.findItem(R.id.song_previews);

        // The edit-profile item appears only on the signed-in user's own profile.
        if(userId.equals(User.getCurrentUser().getObjectId())){
            go_to_edit.setVisible(true);
        }else{
            go_to_edit.setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id){
            // The toolbar's up arrow follows the same fromUpload rule as the back button, minus
            // the panel-collapse step.
            case android.R.id.home:
                boolean fromUpload = getIntent().getBooleanExtra("fromUpload",false);

                if(fromUpload){
                    AppUtils.startActivityClearTask(this,MainActivity.class);
                }else {
                    finish();
                }

                break;
        }

        if (id == R.id.action_logout) {

            // Logging out needs confirmation. It goes through signOutGoogle, which calls logout
            // once Google sign-out completes.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context); alertDialogBuilder.setTitle("Log out");
            alertDialogBuilder.setMessage("Are you sure you want to log out?");
            alertDialogBuilder.setPositiveButton("Log out", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface arg0, int arg1) {
                    signOutGoogle(ProfileActivity.this);
                }
            });
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, null); alertDialogBuilder.create().show();
        }
        if (id == R.id.go_to_edit) {
            AppUtils.startActivity(this,EditProfileActivity.class);
        }
        if (id == R.id.get_profile_banner) {
            Dialog dial = new ProfileDialog(ProfileActivity.this,fullName,profilePicture);
            dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dial.show();
        }

        // The previews screen receives this profile's userId, so it also works for other users'
        // profiles.
        if (id == R.id.song_previews) {
            Intent intent = new Intent(this,SongPreviewsActivity.class);
            intent.putExtra("userId",userId);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The back arrow drawable is loaded from a library's resources and tinted white to match
        // the toolbar title and overflow icon.
        Drawable upArrow = androidx.core.graphics.drawable.DrawableCompat.wrap(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), com.flutterwave.raveandroid.R.drawable.ic_arrow_back_black_24dp, null));
        androidx.core.graphics.drawable.DrawableCompat.setTint(upArrow, getResources().getColor(R.color.white));
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        toolbar.getOverflowIcon().setTint(getResources().getColor(R.color.white));

        // Right after an upload, the promo-photo dialog is shown once. The TinyDB flag "tutPoster"
        // stops it appearing again.
        boolean fromUpload = getIntent().getBooleanExtra("fromUpload",false);
        if(fromUpload){
            if(!tinyDB.getBoolean("tutPoster")){
                tinyDB.putBoolean("tutPoster",true);
                AppUtils.showLongToast(context,"You can generate a profile promo photo.");
                Dialog dial = new ProfileDialog(ProfileActivity.this,fullName,profilePicture);
                dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dial.show();
            }
        }
        // The panel's visibility follows whether a song is loaded, and the song is redisplayed
        // because it may have changed while another screen was in front.
        if (MainActivity.currentSong == null) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }else {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            displaySong(MainActivity.currentSong);
            AppUtils.setFabMargins(context,fab);
        }

        // The cached upload count shows until the count query below returns.
        String uploadCount = tinyDB.getString("uploadCount"+this.userId);
        if(!uploadCount.isEmpty()){
            uploads_tv.setText(tinyDB.getString("uploadCount"+this.userId));
        }

        String savedSubscribers =  tinyDB.getString("subscribers"+userId);
        if(!savedSubscribers.isEmpty()){
            JsonArray subscribers = parser.parse(savedSubscribers).getAsJsonArray();
            updateSubscriptionState(subscribers);
        }
        if (streamingManager != null && streamingManager.isPlaying()) {
            btn_play.showPlaying();
            discAnimator.start();
            adapterMusic.updateItem(MainActivity.currentSong);
        }

        // Listener profiles relabel the subscriber tile and the subscribe button for playlist use
        // and skip the subscriber query. Uploader profiles refresh subscribers on every resume.
        if(hasUploaded.equalsIgnoreCase("0")){
            subscriber_label_tv.setText("Playlist");
            subscribe_btn.setText("Comment");
            playlist_label.setVisibility(View.VISIBLE);

            if(userId.equalsIgnoreCase(User.getCurrentUser().getObjectId())){
                playlist_label.setText("My Playlist");
            }else {
                playlist_label.setText(username+"'s playlist");
            }
        }else {
            playlist_label.setVisibility(View.GONE);
            loadSubscribers();
        }

        // Contributions are offered only on other users' uploader profiles, never on your own.
        if(hasUploaded.equalsIgnoreCase("1")&& userId != null && !userId.equals(User.getCurrentUser().getObjectId())){
            contribute_btn.setVisibility(View.VISIBLE);
        }else {
            contribute_btn.setVisibility(View.GONE);
        }

        DatabaseRequests.query(this,"SELECT Count(musicId) AS count FROM Music WHERE ownerId = '"+this.userId+"   ' ",new ResultCallback() {
            @Override
            public void onResult(String result,int code) {
                try {
                    JsonObject json_object = parser.parse(result).getAsJsonObject();
                    int error = json_object.get("error").getAsInt();
                    if (error == 0) {
                        JsonArray jsonArray = json_object.getAsJsonArray("object");
                        // The count query returns a single row, whose "count" value is shown and
                        // cached under "uploadCount"+userId for the next resume.
                        String count = AppUtils.getJsonString("count",jsonArray.get(0).getAsJsonObject());
                        uploads_tv.setText(count);
                        tinyDB.putString("uploadCount"+ProfileActivity.this.userId,count);
                    }else if (error == 1){
                        uploads_tv.setText(String.valueOf(0));
                    }
                }catch (JsonSyntaxException e){
                    e.printStackTrace();
                    AppUtils.showErrorDialog(e.toString(), result,ProfileActivity.this);
                }

            }
        });
    }

    /**
     * Playback callbacks are attached in onStart and detached in onStop, so the views are only
     * updated while the activity is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            if(streamingManager != null){
                streamingManager.setPlaybackListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        if(streamingManager != null) streamingManager.removePlaybackListener(this);
    }
}
