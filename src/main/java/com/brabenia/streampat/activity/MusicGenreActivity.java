/*
 * Shows the songs of one genre in a list and plays them through StreamingManager, with a player
 * panel that slides up over the list. onCreate reads the genre extras, sets up the streamer and
 * binds the views, then loadGenreSongs fetches the genre's music ids and loadSongsByIds turns them
 * into tracks for the adapter and the streamer's queue. Playback events come back through the
 * PlaybackListener callbacks, which call setCurrentSong to refresh titles, art, times and vote
 * counts, and refreshSongInList to update the row. The listener is attached in onStart and removed
 * in onStop. Like and dislike update counts on screen first, then post the vote to the server.
 */
package com.brabenia.streampat.activity;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brabenia.streampat.MixSongsActivity;
import com.brabenia.streampat.R;
import com.brabenia.streampat.audiostreamer.DebugLog;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.audiostreamer.PlaybackListener;
import com.brabenia.streampat.audiostreamer.StreamingManager;
import com.brabenia.streampat.adapters.MusicFeedAdapter2;
import com.brabenia.streampat.dialogs.CommentsDialog;
import com.brabenia.streampat.dialogs.SignUpDialog;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.TlsConnections;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.query.TrackCallback;
import com.brabenia.streampat.query.TrackFetcher;
import com.brabenia.streampat.widgets.LineProgress;
import com.brabenia.streampat.widgets.PlayPauseView;
import com.brabenia.streampat.widgets.Slider;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicGenreActivity extends AppCompatActivity implements PlaybackListener, View.OnClickListener, Slider.OnValueChangedListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    private PlayPauseView btn_play;
    private ImageView btn_backward, btn_forward;
    private TextView time_progress_slide, time_progress_bottom, time_total_bottom, time_total_slide;
    private Slider audioPg;
    private RelativeLayout pgPlayPauseLayout;
    private TextView text_songName, text_songAlb;
    private TextView txt_bottom_SongName, txt_bottom_SongAlb;
    private ImageView image_songAlbumArtBlur, image_songAlbumArt, img_bottom_albArt;
    private SlidingUpPanelLayout mLayout;
    private RelativeLayout slideBottomView;
    private LineProgress lineProgress;

    private TextView commentsTextView;
    private TextView likesTextView;
    private TextView dislikesTextView;

    private LinearLayout likes_layout;
    private LinearLayout comments_layout;
    private LinearLayout dislikes_layout;
    private LinearLayout lyrics_layout, acapella_layout;

    private ImageView dislikes_iv, more_iv;
    private ImageView instrumental_iv, comments_iv;
    private ImageView like_iv;

    /**
     * True only while the sliding panel is fully expanded; the panel listener in bindViews keeps
     * it current. Back press and the back button check it to collapse the panel instead of closing
     * the screen.
     */
    private boolean isExpand = false;
    private SpinKitView spin_kit;
    private Context context;
    /**
     * Obtained from StreamingManager.getInstance in setupStreamingManager, which onCreate calls
     * before any view or callback uses it.
     */
    StreamingManager streamingManager;
    private MusicFeedAdapter2 adapterMusic;
    private Button getFullAccessButton;
    private TextView musicGenreTextView;
    private ImageView backButtonImageView;
    private ListView musicList;

    private DisplayImageOptions options;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * One listener instance is shared by all three album art views, so the fade-in record in
     * AlbumArtListener covers them together.
     */
    private ImageLoadingListener animateFirstListener = new AlbumArtListener();


    /**
     * Static, so the list outlives this activity instance. loadSongsByIds replaces it, it becomes
     * the streamer's queue, and the vote methods write updated tracks back into it by media id.
     */
    private static List<MediaTrack>  listOfSongs = new ArrayList<>();

    /**
     * A new track is shown in the panel, and its list row is redrawn with its current play state.
     */
    @Override
    public void onSongChanged(int currentPosition, MediaTrack currentSong) {
        setCurrentSong(currentSong);
        refreshSongInList(currentSong);
    }

    /**
     * Unlike onSongChanged, this refreshes only the panel and not the list row.
     */
    @Override
    public void onNextSong(int currentPosition, MediaTrack currentSong) {
        setCurrentSong(currentSong);
    }

    /**
     * Resuming after the seek keeps playback going from the new position, even if it was paused
     * when the slider moved.
     */
    @Override
    public void onSeekRequested(int progress) {
        streamingManager.seekTo(progress);
        streamingManager.resume();
    }

    /**
     * Clears all four time labels and both progress bars. These placeholders use a dot, while real
     * times come from DateUtils.formatElapsedTime.
     */
    @Override
    public void onPlaybackReset() {
        time_total_bottom.setText("00.00");
        time_total_slide.setText("00.00");
        time_progress_bottom.setText("00.00");
        time_progress_slide.setText("00.00");
        lineProgress.setLineProgress(0);
        audioPg.setValue(0);
    }

    @Override
    public void onPreviousSong(int playerPosition, MediaTrack currentSong) {
        setCurrentSong(currentSong);
    }

    /**
     * The position is in milliseconds, matching the slider range set in setCurrentSong.
     * updatePlaybackProgress first sets MainActivity.currentSong to the streamer's track, so usage
     * is recorded against the track that is playing, on every progress tick.
     */
    @Override
    public void onProgressChanged(int position) {
        audioPg.setValue(position);
        updatePlaybackProgress(position);
        AppUtils.recordStreamUsage(this, MainActivity.currentSong);
    }

    /**
     * Maps each streamer state to the play button, the buffering overlay and the play state stored
     * on the track, which the adapter reads when the row is refreshed. Any state not listed is
     * ignored.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        DebugLog.log("updatePlaybackState: ", "" + state);
        switch (state) {
            case PlaybackState.STATE_NONE:
                if (currentSong != null) {
                    currentSong.setPlayState(PlaybackState.STATE_NONE);
                    refreshSongInList(currentSong);
                }
                break;

            case PlaybackState.STATE_STOPPED:
                // pgPlayPauseLayout is the buffering overlay. Every handled state hides it except
                // buffering.
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPaused();
                // Stopping also returns the slider to its start; pausing leaves it where it is.
                audioPg.setValue(0);

                if (currentSong != null) {
                    currentSong.setPlayState(PlaybackState.STATE_NONE);
                    refreshSongInList(currentSong);
                }
                break;

            case PlaybackState.STATE_PAUSED:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPaused();
                if (currentSong != null) {
                    currentSong.setPlayState(PlaybackState.STATE_PAUSED);
                    refreshSongInList(currentSong);
                }
                break;

            case PlaybackState.STATE_PLAYING:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPlaying();
                if (currentSong != null) {
                    currentSong.setPlayState(PlaybackState.STATE_PLAYING);
                    refreshSongInList(currentSong);
                }
                break;

            // The track is marked STATE_NONE while buffering, so its row shows it as not playing
            // until STATE_PLAYING arrives. The play button keeps its previous look.
            case PlaybackState.STATE_BUFFERING:
                pgPlayPauseLayout.setVisibility(View.VISIBLE);
                if (currentSong != null) {
                    currentSong.setPlayState(PlaybackState.STATE_NONE);
                    refreshSongInList(currentSong);
                }
                break;
        }
    }

    /**
     * Runs after the tracks load. If the streamer is already playing, for example a song started
     * on another screen, its track and play state are copied into the panel and the list.
     * Otherwise the UI is left unchanged.
     */
    private void restorePlayback() {
        // If the streamer is already playing, show the song it is playing
        if (streamingManager.isPlaying()) {
            currentSong = streamingManager.getCurrentTrack();
            if (currentSong != null) {
                currentSong.setPlayState(streamingManager.playState);
                setCurrentSong(currentSong);
                refreshSongInList(currentSong);
            }
        }
    }
    /**
     * AppUtils.canPlayMusic decides whether the track is fully playable. The full access button
     * shows only when it is not.
     */
    private void updateFullAccessButton(MediaTrack song) {
        if (AppUtils.canPlayMusic(song)) {
            getFullAccessButton.setVisibility(View.GONE);
        } else {
            getFullAccessButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onCreate with whatever listOfSongs holds at that point, and again from
     * loadSongsByIds, so the queue becomes the newly loaded list. Auto-play and repeat are turned
     * on both times.
     */
    private void setupStreamingManager() {
        // Create the Streaming Manager
        streamingManager = StreamingManager.getInstance(context);
        streamingManager.setAutoPlay(true);
        streamingManager.setQueue(listOfSongs);
        streamingManager.setRepeat(true);

        // Tapping the music notification opens the player
        streamingManager.setPendingIntent(createPlayerIntent());
    }

    /**
     * Needs a signed-in user; without an object id the sign-up screen opens instead. Disliker ids
     * are stored as one comma-joined string, and a user already in it causes no action. For "a,b"
     * and user "c", dislikes goes from 2 to 3 and the string becomes "a,b,c". From an empty string
     * it becomes ",c", which still splits to include "c".
     */
    private void dislikeSong() {

        if (User.getCurrentUser().getObjectId() != null) {
            List<String> dislikerIds = Arrays.asList(currentSong.getDisLikedUsers().split(","));

            if (!dislikerIds.contains(User.getCurrentUser().getObjectId())) {

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();

                    }
                };
                // The count and the id string change only when an entry with the same media id is
                // found in listOfSongs. The button changes and the request below happen either
                // way.
                for (int x = 0; x < listOfSongs.size(); x++) {
                    if (listOfSongs.get(x).getMediaId().equals(currentSong.getMediaId())) {
                        currentSong.setDislikes(currentSong.getDislikes() + 1);
                        currentSong.setDisLikedUsers(currentSong.getDisLikedUsers() + "," + User.getCurrentUser().getObjectId());
                        listOfSongs.set(x, currentSong);
                        break;
                    }

                }

                // Both vote controls are made unclickable, so only one vote is possible per song
                // on this screen. styleVoteButton re-applies clickability when the song is shown
                // again.
                likesTextView.setClickable(false);
                like_iv.setClickable(false);
                likes_layout.setClickable(false);
                dislikes_layout.startAnimation(expandIn);
                dislikes_layout.setClickable(false);
                dislikes_iv.setClickable(false);
                dislikesTextView.setClickable(false);
                dislikes_iv.setAlpha(1f);
                dislikes_iv.setColorFilter(getResources().getColor(R.color.md_green_500));
                dislikesTextView.setTextColor(getResources().getColor(R.color.md_green_500));
                dislikesTextView.setVisibility(View.VISIBLE);
                dislikesTextView.setText("" + currentSong.getDislikes());

                // The connection ignores the requested URL and opens the fixed endpoint through
                // TlsConnections with a bundled raw certificate resource. If opening fails, the
                // stack trace is printed and null is returned.
                HurlStack stack = new HurlStack() {

                    @Override
                    protected HttpURLConnection createConnection(URL url) {
                        HttpsURLConnection connection = null;

                        try {
                            connection = TlsConnections.openConnection("https://music.example/app_reloaded/random_functions.php", MusicGenreActivity.this, R.raw.infosylum_cert, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return connection;
                    }
                };

                StringRequest volleyRequest;
                volleyRequest = new StringRequest(Request.Method.POST, "https://music.example/app_reloaded/random_functions.php",
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                try {
                                    // A non-JSON body or a missing "error" key throws here. The
                                    // catch then shows the message together with the raw response.
                                    int result = parser.parse(response).getAsJsonObject().get("error").getAsInt();

                                } catch (Exception e) {
                                    AppUtils.showErrorDialog(e.getMessage(), response, MusicGenreActivity.this);
                                }
                            }

                        }, new Response.ErrorListener() {

                    // Network errors show no message, and the count and button state set above
                    // stay as they are.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {
                        // The form fields are an action flag, the track's media id and the user's
                        // id. currentSong is read when Volley builds the body, not when the
                        // request is created.
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("dislikeFeedItem", "1");
                        params.put("musicId", currentSong.getMediaId());
                        params.put("userId", User.getCurrentUser().getObjectId());
                        return params;
                    }
                };

                // Allows a 40000 ms initial timeout, with Volley's default retry count and backoff
                // multiplier.
                volleyRequest.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Each vote builds a new request queue around the custom stack and hands the
                // request to AppUtils.sendOnce.
                AppUtils.sendOnce(Volley.newRequestQueue(MusicGenreActivity.this, stack), volleyRequest);

            }
        } else {
            AppUtils.startActivity(MusicGenreActivity.this, SignUpDialog.class);
        }

    }

    /**
     * Create a PendingIntent to go directly to the MainActivity
     */
    private PendingIntent createPlayerIntent() {
        // Tapping the notification sends an intent with the "openplayer" action to MainActivity,
        // with FLAG_ACTIVITY_CLEAR_TASK set, request code 0 and no PendingIntent flags.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("openplayer");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }


    /**
     * Mirrors dislikeSong for the like list: it checks the comma-joined liker ids, updates the
     * count and the list entry, locks both vote controls and posts the vote. For liker ids "a" and
     * user "b", likes goes from 1 to 2 and the ids become "a,b".
     */
    private void likeSong() {

        if (User.getCurrentUser().getObjectId() != null) {
            List<String> likerIds = Arrays.asList(currentSong.getLikedUsers().split(","));

            if (!likerIds.contains(User.getCurrentUser().getObjectId())) {

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();

                    }
                };
                for (int x = 0; x < listOfSongs.size(); x++) {
                    if (listOfSongs.get(x).getMediaId().equals(currentSong.getMediaId())) {
                        currentSong.setLikes(currentSong.getLikes() + 1);
                        currentSong.setLikedUsers(currentSong.getLikedUsers() + "," + User.getCurrentUser().getObjectId());
                        listOfSongs.set(x, currentSong);
                        break;
                    }

                }
                likes_layout.startAnimation(expandIn);
                dislikesTextView.setClickable(false);
                dislikes_layout.setClickable(false);
                dislikes_iv.setClickable(false);
                likes_layout.setClickable(false);
                like_iv.setClickable(false);
                likesTextView.setClickable(false);
                like_iv.setAlpha(1f);
                like_iv.setColorFilter(getResources().getColor(R.color.md_green_500));
                likesTextView.setTextColor(getResources().getColor(R.color.md_green_500));
                likesTextView.setVisibility(View.VISIBLE);
                likesTextView.setText("" + currentSong.getLikes());
                HurlStack stack = new HurlStack() {

                    @Override
                    protected HttpURLConnection createConnection(URL url) {
                        HttpsURLConnection connection = null;

                        try {
                            connection = TlsConnections.openConnection("https://music.example/app_reloaded/random_functions.php", MusicGenreActivity.this, R.raw.infosylum_cert, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return connection;
                    }
                };

                StringRequest volleyRequest;
                volleyRequest = new StringRequest(Request.Method.POST, "https://music.example/app_reloaded/random_functions.php",
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                try {
                                    int result = parser.parse(response).getAsJsonObject().get("error").getAsInt();
                                    // The artist is notified only when the server reports error 0
                                    // and the liker is not the track's own artist. Liking your own
                                    // post sends nothing.
                                    if (result == 0 && !currentSong.getArtistId().equalsIgnoreCase(User.getCurrentUser().getObjectId())) {
                                        String usersQuery;
                                        // escapeSql keeps the artist id inside the quoted literal.
                                        // An id of o'k becomes 'o''k'. The same query targets both
                                        // the push notification and the feedback entry.
                                        usersQuery = "SELECT * FROM Users WHERE userId  = '" + escapeSql(currentSong.getArtistId()) + "'";
                                        AppUtils.sendPushNotification(usersQuery, User.getCurrentUser().getUsername(), " liked your post ", MusicGenreActivity.this, 2, null);
                                        AppUtils.postFeedbackRequest(usersQuery, User.getCurrentUser().getUsername() + " liked your post ", MusicGenreActivity.this, 0, currentSong.getMediaId());

                                    }


                                } catch (Exception e) {
                                    AppUtils.showErrorDialog(e.getMessage(), response, MusicGenreActivity.this);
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
                        params.put("musicId", currentSong.getMediaId());
                        params.put("userId", User.getCurrentUser().getObjectId());
                        return params;
                    }
                };

                volleyRequest.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                AppUtils.sendOnce(Volley.newRequestQueue(MusicGenreActivity.this, stack), volleyRequest);
            }
        } else {
            AppUtils.startActivity(MusicGenreActivity.this, SignUpDialog.class);
        }

    }

    /**
     * One Gson parser is shared by the like and dislike response handlers.
     */
    private JsonParser parser = new JsonParser();
    /**
     * ids arrives from loadGenreSongs already quoted and comma-joined, and is placed straight into
     * IN(...). The join adds the owner's name, picture and verified flag, and ORDER BY RAND gives
     * a new order on each load. The spinner stays visible until one of the three callbacks runs.
     */
    private void loadSongsByIds(String ids) {

        spin_kit.setVisibility(View.VISIBLE);
        TrackFetcher.fetchTracks(context, "SELECT Music.*, Users.username, Users.fullName, Users.profilePicture, Users.verified FROM Music LEFT OUTER JOIN Users ON Users.userId = Music.ownerId WHERE Music.musicId IN("+ids+") ORDER BY RAND()", new TrackCallback() {
            @Override
            public void onFailure() {
                spin_kit.setVisibility(View.GONE);
            }

            @Override
            public void onNoTracks() {
                spin_kit.setVisibility(View.GONE);
            }

            @Override
            public void onTracksLoaded(List<MediaTrack> songs) {
                spin_kit.setVisibility(View.GONE);
                // The loaded list replaces the static list and the adapter contents. The streamer
                // is then set up again so its queue is this list, and playback already in progress
                // is reflected in the UI.
                listOfSongs = songs;
                adapterMusic.setMusicList(songs);
                setupStreamingManager();
                restorePlayback();
            }
        });

    }

    // Looks up the ids of the genre's songs, then loads those songs
    private void loadGenreSongs(String genreName) {
        // The genre name is escaped before it goes into the single-quoted literal.
        String query = "SELECT musicId FROM Genres WHERE genreName='" + escapeSql(genreName) + "'";
        // The response is JSON with an "error" code and an "object" array of rows. Code 0 loads
        // the tracks, code 1 is silent, and any other code shows the whole response in a toast.
        // optInt returns 0 when "error" is missing, so such a response takes the success path, and
        // getJSONArray throws into the catch if "object" is also missing.
        DatabaseRequests.query(context, query, (response, code) -> {
            try {
                JSONObject object = new JSONObject(response);
                int error = object.optInt("error");
                if (error == 0) {
                    StringBuilder ids = new StringBuilder();
                    JSONArray jsonArray = object.getJSONArray("object");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Both branches append the quoted id; only the last one has no trailing
                        // comma. For rows m1 and m2 the result is 'm1','m2'.
                        if (i == jsonArray.length() - 1) {
                            ids.append("'").append(escapeSql(jsonObject.optString("musicId"))).append("'");
                        } else {
                            ids.append("'").append(escapeSql(jsonObject.optString("musicId"))).append("'");
                            ids.append(",");
                        }
                    }
                    loadSongsByIds(ids.toString());
                } else if (error != 1) {
                    Toast.makeText(context, "response: " + object, Toast.LENGTH_SHORT).show();
                }
            } catch (JsonSyntaxException | JSONException e) {
                AppUtils.showErrorDialog(e.getMessage(), response, context);
            }
        });
    }

    // Escapes a value for use inside a single-quoted SQL literal
    private static String escapeSql(String value) {
        // Backslashes are doubled, then single quotes are doubled, so a\b'c becomes a\\b''c. A
        // null value throws NullPointerException.
        return value.replace("\\", "\\\\").replace("'", "''");
    }


    /**
     * Fills both the expanded panel and the collapsed bar. The artist name gets a new click
     * listener on each call, so it always opens the profile of the track shown last, passing the
     * artist's details as extras.
     */
    private void showSongDetails(MediaTrack currentSong) {
        text_songName.setText(currentSong.getMediaTitle());
        text_songAlb.setText(currentSong.getMediaArtist());
        txt_bottom_SongName.setText(currentSong.getMediaTitle());
        txt_bottom_SongAlb.setText(currentSong.getMediaArtist());

        text_songAlb.setOnClickListener(v -> {
            Intent profileIntent = new Intent(this, ProfileActivity.class);
            profileIntent.putExtra("userId", currentSong.getArtistId());
            profileIntent.putExtra("hasUploaded", "1");
            profileIntent.putExtra("publicPlaylist", "1");
            profileIntent.putExtra("username", currentSong.getMediaArtist());
            profileIntent.putExtra("profilePicture", currentSong.getArtistProfilePicture());
            profileIntent.putExtra("bio", currentSong.getArtistBio());

            startActivity(profileIntent);
        });

        // The same art URI goes to the blurred background, the main art and the small bar art, all
        // with the shared cached options and fade-in listener.
        imageLoader.displayImage(currentSong.getMediaArt(),
                image_songAlbumArtBlur, options, animateFirstListener);

        imageLoader.displayImage(currentSong.getMediaArt(),
                image_songAlbumArt, options, animateFirstListener);

        imageLoader.displayImage(currentSong.getMediaArt(),
                img_bottom_albArt, options, animateFirstListener);

    }

    /**
     * The adapter is given the track object with its updated play state so it can redraw that row.
     */
    private void refreshSongInList(MediaTrack currentSong) {
        adapterMusic.updateItem(currentSong);

    }

    /**
     * The track shown in the panel; null until the first song is set. setCurrentSong and
     * restorePlayback assign it, and updatePlaybackProgress replaces it with the streamer's
     * current track on each call.
     */
    private MediaTrack currentSong;

    /**
     * An expanded panel collapses first. Otherwise the screen closes with no transition animation.
     */
    @Override
    public void onBackPressed() {
        if (isExpand) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
            overridePendingTransition(0, 0);
            finish();
        }
    }


    @Override
    public void onClick(View v) {
        Dialog dialog;


        switch (v.getId()) {
            // Same choice as onBackPressed, but closes with finish alone, without the default back
            // handling.
            case R.id.backButtonImageView:
                if (isExpand) {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                } else {
                    overridePendingTransition(0, 0);
                    finish();
                }

                break;
            case R.id.btn_forward:
                streamingManager.playNext();
                break;

            case R.id.acapella_layout:
                AppUtils.startActivity(MusicGenreActivity.this, MixSongsActivity.class);
                break;

            case R.id.btn_backward:
                streamingManager.playPrevious();
                break;

            // Ignored until a song has been set, since togglePlayPause plays currentSong.
            case R.id.btn_play:
                if (currentSong != null) {
                    togglePlayPause(v);
                }
                break;

            case R.id.comments_iv:
                // Opens the comment thread for the current track's media id, without a title bar.
                comments_layout.startAnimation(expandIn);

                dialog = new CommentsDialog(MusicGenreActivity.this, currentSong.getMediaId());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setOnDismissListener(d -> {


                });
                dialog.show();
                break;


            // Runs the plan selection flow with the spinner. On success it stops playback and
            // replays MainActivity.currentSong, which updatePlaybackProgress keeps equal to the
            // streamer's track, then collapses an expanded panel.
            case R.id.get_full_access_btn:
                MainActivity.requestPlanSelection(spin_kit, context, () -> {
                    streamingManager.stop();
                    AppUtils.showLongToast(context, "success");
                    playSong(MainActivity.currentSong);

                    if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                });
                break;
            // Acts only when the track is flagged as playing its instrumental: it clears the flag,
            // restarts the track and starts the album art rotation.
            case R.id.instrumental_iv:
                if (currentSong.getIsPlayingInstrumental() == 1) {

                    AppUtils.showLongToast(MusicGenreActivity.this, "Playing song");
                    instrumental_iv.startAnimation(expandIn);

                    streamingManager.stop();
                    currentSong.setIsPlayingInstrumental(0);
                    playSong(currentSong);
                    playSong(currentSong);
                    imageViewObjectAnimator.start();
                }


                break;


            // After the vote is applied, updateVoteEnabled disables the opposite vote's controls
            // based on the updated id lists.
            case R.id.like_iv:
                likeSong();
                updateVoteEnabled(currentSong);
                break;
            case R.id.dislikes_iv:


                dislikeSong();
                updateVoteEnabled(currentSong);
                break;


            // The popup is anchored on the tapped overflow icon.
            case R.id.more_iv:

                showPostMenu(currentSong, v);
                break;

        }


    }

    /**
     * Loaded in onCreate and played on the vote, comments and instrumental controls when they are
     * tapped.
     */
    private Animation expandIn; //expand album art
    /**
     * Static and created in onCreate before the views exist, so its target is set after bindViews.
     * It turns the art from 0 to 360 degrees every 20 seconds, restarting each cycle.
     */
    private static ObjectAnimator imageViewObjectAnimator;

    /**
     * Order matters: the streamer must exist before bindViews registers listeners, and views must
     * be bound before loadGenreSongs, because its callbacks use the spinner and the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        expandIn = AnimationUtils.loadAnimation(this, R.anim.expand);

        imageViewObjectAnimator = ObjectAnimator.ofFloat(image_songAlbumArt,
                "rotation", 0f, 360f);
        imageViewObjectAnimator.setDuration(20000L);

        imageViewObjectAnimator.setRepeatCount(Animation.INFINITE);

        imageViewObjectAnimator.setRepeatMode(ObjectAnimator.RESTART);

        imageViewObjectAnimator.setInterpolator(new AccelerateInterpolator());

        Intent intent=getIntent();
        String genreTitle=null, title=null;
        if(intent!=null){
            // GENRE_TITLE is the value matched against the Genres table; GENRE_NAME is only the
            // text shown in the header.
            genreTitle=intent.getStringExtra("GENRE_TITLE");
            title=intent.getStringExtra("GENRE_NAME");
        }

        context = this;
        setupStreamingManager();
        bindViews();
        // The album art view only exists once the views are bound
        imageViewObjectAnimator.setTarget(image_songAlbumArt);

        // Without GENRE_TITLE no query runs, and the list stays empty.
        if(genreTitle!=null){
            loadGenreSongs(genreTitle);
        }

        // The header is made visible only when a display name was passed.
        if(title!=null){
            musicGenreTextView.setVisibility(View.VISIBLE);
            musicGenreTextView.setText(title);
        }

    }

    /**
     * Finds every view, routes clicks to onClick, wires the sliding panel and the slider, creates
     * the empty adapter and builds the image options. It must run before anything that touches
     * views.
     */
    private void bindViews() {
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

        spin_kit = findViewById(R.id.spin_kit);

        commentsTextView = findViewById(R.id.comments_tv);
        likesTextView = findViewById(R.id.likes_tv);
        dislikesTextView = findViewById(R.id.dislikes_tv);
        dislikes_layout = findViewById(R.id.dislikes_layout);
        likes_layout = findViewById(R.id.likes_layout);

        like_iv = findViewById(R.id.like_iv);
        dislikes_iv = findViewById(R.id.dislikes_iv);
        instrumental_iv = findViewById(R.id.instrumental_iv);
        acapella_layout = findViewById(R.id.acapella_layout);
        more_iv = findViewById(R.id.more_iv);
        lyrics_layout = findViewById(R.id.lyrics_layout);
        comments_layout = findViewById(R.id.comments_layout);
        comments_iv = findViewById(R.id.comments_iv);
        musicGenreTextView = findViewById(R.id.musicGenreTextView);
        backButtonImageView = findViewById(R.id.backButtonImageView);

        instrumental_iv.setOnClickListener(this);
        like_iv.setOnClickListener(this);
        likesTextView.setOnClickListener(this);
        likes_layout.setOnClickListener(this);
        more_iv.setOnClickListener(this);
        lyrics_layout.setOnClickListener(this);
        dislikes_iv.setOnClickListener(this);
        dislikesTextView.setOnClickListener(this);
        dislikes_layout.setOnClickListener(this);
        comments_iv.setOnClickListener(this);
        backButtonImageView.setOnClickListener(this);
        commentsTextView.setOnClickListener(this);
        acapella_layout.setOnClickListener(this);

        btn_backward.setOnClickListener(this);
        btn_forward.setOnClickListener(this);
        btn_play.setOnClickListener(this);
        // Giving the buffering overlay a click listener makes it clickable, so taps on it are
        // consumed and do not reach the controls underneath.
        pgPlayPauseLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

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

        // The slider has no range until setCurrentSong sets it to the track's duration in
        // milliseconds.
        audioPg.setMax(0);
        audioPg.setOnValueChangedListener(this);


        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // An offset of 0 means collapsed, so the mini bar shows. Values strictly between 0
                // and 1 change nothing, and any other value is treated as expanded, which hides
                // the mini bar.
                if (slideOffset == 0) {
                    isExpand = false;
                    slideBottomView.setVisibility(View.VISIBLE);


                } else if (slideOffset > 0 && slideOffset < 1) {
                    // panel is still moving
                } else {
                    isExpand = true;
                    slideBottomView.setVisibility(View.GONE);

                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

                // Only EXPANDED sets the flag. Every other state, including dragging, counts as
                // not expanded.
                switch (newState) {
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
        // The adapter starts empty until loadSongsByIds fills it. Tapping a row passes that track
        // to playSong.
        adapterMusic = new MusicFeedAdapter2(context, new ArrayList<>());
        adapterMusic.setClickListener(this::playSong);
        musicList.setAdapter(adapterMusic);

        // DISPLAY IMAGE CONFIG
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // One placeholder covers loading, empty URIs and failed loads. Images are cached in memory
        // and on disk, rotated by their EXIF orientation, and decoded as RGB_565, which uses half
        // the memory of ARGB_8888.
        builder.showImageOnLoading(R.drawable.album_art3);
        builder.showImageForEmptyUri(R.drawable.album_art3);
        builder.showImageOnFail(R.drawable.album_art3);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        options = builder.build();

        getFullAccessButton = findViewById(R.id.get_full_access_btn);
        getFullAccessButton.setOnClickListener(this);
    }


    /**
     * Toggle Play/Pause button appropriately based on the state of the music
     * player service.
     *
     * @param v View for the play pause button
     */
    private void togglePlayPause(View v) {

        // The choice follows the streamer's real state, not the button's look, and the button is
        // then updated to match.
        if (streamingManager.isPlaying()) {
            streamingManager.pause();
            ((PlayPauseView) v).showPaused();
        } else {
            streamingManager.play(currentSong);
            ((PlayPauseView) v).showPlaying();
        }
    }

    /**
     * If the streamer is missing, nothing happens. Otherwise the panel updates right away instead
     * of waiting for a playback callback.
     */
    private void playSong(MediaTrack song) {
        if (streamingManager != null) {
            streamingManager.play(song);
            setCurrentSong(song);
        }
    }

    /**
     * Shows or hides the loading spinner next to an album art view.
     *
     * @param view the album art view
     * @param hideProgress true to hide the spinner, false to show it
     */
    private static void setProgressHidden(View view, boolean hideProgress) {
        // The spinner is a sibling of the ImageView passed in,
        // so it is looked up through the parent.
        try {
            // A view that is not an ImageView, or has no parent, throws into the catch, so the
            // spinner is simply left as it was.
            ImageView albumArt = (ImageView) view;
            View parent = (View) albumArt.getParent();
            ProgressBar spinner = parent.findViewById(R.id.pg);
            if (spinner != null) {
                spinner.setVisibility(hideProgress ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateCommentCount(MediaTrack currentSong) {
        // INVISIBLE keeps the label's space in the layout, so the icons do not shift when a count
        // appears.
        if (currentSong.getCommentsCount() > 0) {
            commentsTextView.setVisibility(View.VISIBLE);
            commentsTextView.setText("" + currentSong.getCommentsCount());
        } else {
            commentsTextView.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * A zero count hides its label. Each button is then coloured and locked by whether the user
     * already voted, and the opposite vote is disabled.
     */
    private void updateLikeCounts(MediaTrack currentSong) {
        if (currentSong.getLikes() > 0) {
            likesTextView.setVisibility(View.VISIBLE);
            likesTextView.setText("" + currentSong.getLikes());
        } else {
            likesTextView.setVisibility(View.INVISIBLE);

        }
        if (currentSong.getDislikes() > 0) {
            dislikesTextView.setVisibility(View.VISIBLE);
            dislikesTextView.setText("" + currentSong.getDislikes());
        } else {
            dislikesTextView.setVisibility(View.INVISIBLE);

        }

        styleVoteButton(like_iv, likesTextView, likes_layout, currentSong.getLikedUsers());
        styleVoteButton(dislikes_iv, dislikesTextView, dislikes_layout, currentSong.getDisLikedUsers());
        updateVoteEnabled(currentSong);
    }

    private void updateTotalTime() {
        try {
            // formatElapsedTime takes seconds, so a duration of 215 shows as 03:35 in both total
            // labels.
            String time_total = DateUtils.formatElapsedTime(currentSong.getMediaDuration());
            time_total_bottom.setText(time_total);
            time_total_slide.setText(time_total);
        } catch (NumberFormatException n) {
            n.printStackTrace();
        }

    }

    /**
     * position is in milliseconds. With position 90000 and a 180 s duration, the label shows 01:30
     * and the bar gets 90*100/180 = 50. Integer division truncates, so 89 s gives 49. When the
     * streamer has no track, the labels show 00.00 and the bar shows 0.
     */
    private void updatePlaybackProgress(int position) {
        try {
            String time_progress = "00.00";
            int elapsed = 0;
            MediaTrack song = streamingManager.getCurrentTrack();
            // Each progress update syncs this screen's track and the one MainActivity shares with
            // whatever the streamer is playing.
            currentSong = MainActivity.currentSong = song;
            if (currentSong != null && position != song.getMediaDuration()) {
                time_progress = DateUtils.formatElapsedTime(position / 1000);
                long duration = currentSong.getMediaDuration();
                elapsed = (int) (position / 1000 * 100 / duration);
            }
            time_progress_bottom.setText(time_progress);
            time_progress_slide.setText(time_progress);
            lineProgress.setLineProgress(elapsed);
        } catch (NumberFormatException n) {
            n.printStackTrace();
        }
    }

    /**
     * Voter ids are comma-joined. With the list "a,b" and user "b", the button turns green and is
     * locked. Users not in the list get a white, clickable button.
     */
    private void styleVoteButton(ImageView button, TextView voteItemCountTextview, LinearLayout buttonLayout, String voterIds) {
        List<String> voters = Arrays.asList(voterIds.split(","));

        if (voters.contains(User.getCurrentUser().getObjectId())) {

            buttonLayout.setClickable(false);
            button.setClickable(false);
            voteItemCountTextview.setClickable(false);
            button.setColorFilter(getResources().getColor(R.color.md_green_500));
            voteItemCountTextview.setTextColor(getResources().getColor(R.color.md_green_500));

        } else {
            buttonLayout.setClickable(true);
            button.setClickable(true);
            voteItemCountTextview.setClickable(true);
            button.setColorFilter(getResources().getColor(R.color.white));
            voteItemCountTextview.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * The slider range is 0 to duration in milliseconds, so 180 s becomes 180000.
     * updatePlaybackProgress(0) replaces currentSong with the streamer's current track, so the
     * details shown after it come from the streamer's track.
     */
    private void setCurrentSong(MediaTrack song) {
        this.currentSong = song;
        audioPg.setValue(0);
        audioPg.setMin(0);
        audioPg.setMax(Integer.valueOf(song.getMediaDuration()) * 1000);
        updatePlaybackProgress(0);
        updateTotalTime();
        showSongDetails(currentSong);
        updateFullAccessButton(currentSong);
        updateCommentCount(currentSong);
        updateLikeCounts(currentSong);
    }


    /**
     * Signed-out users are sent to sign-up. Tracks whose artist id equals the user's id get a
     * delete and share menu; all other tracks get a report and share menu. Both listeners return
     * false.
     */
    private void showPostMenu(MediaTrack track, View anchor) {

        if (User.getCurrentUser().getObjectId() == null) {
            AppUtils.startActivity(MusicGenreActivity.this, SignUpDialog.class);
        } else {

            PopupMenu popup = new PopupMenu(MusicGenreActivity.this, anchor);

            // Inflating the Popup using xml file
            MenuInflater menuInflater = popup.getMenuInflater();
            if (track.getArtistId().equals(User.getCurrentUserFor(this).getObjectId())) {
                menuInflater.inflate(R.menu.overflow_feed_my_post, popup.getMenu());
                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.action_delete:

                            AlertDialog.Builder builder;

                            builder = new AlertDialog.Builder(MusicGenreActivity.this);
                            builder.setTitle("Delete this post?");
                            builder.setMessage("The post will be made unavailable to new users, though people who already purchased it will still have it in their playlist.");

                            builder.setPositiveButton("Ok", (dialog, which) -> {
                                // Sets the track's status column through DatabaseRequests.update.
                                // GenreStopCallback receives the result for this track.
                                String query = "Music SET status = 3 WHERE musicId = '" + escapeSql(track.getMediaId()) + "'";
                                DatabaseRequests.update(MusicGenreActivity.this, query, new GenreStopCallback(MusicGenreActivity.this, track));
                            });

                            builder.setNegativeButton("Cancel", null);
                            builder.create().show();
                            break;
                        case R.id.action_share:
                            AppUtils.shareMusic(MusicGenreActivity.this, track);
                            break;
                    }
                    return false;
                });


            } else {
                menuInflater.inflate(R.menu.overflow_post_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.action_report_post:
                            AlertDialog.Builder builder;

                            // A one-element array lets the choice lambda change it. It starts at
                            // the first problem, matching the item checked by default.
                            String selected[] = new String[]{getResources().getStringArray(R.array.postProblems)[0]};


                            builder = new AlertDialog.Builder(MusicGenreActivity.this);
                            builder.setTitle("What does this post contain?");
                            final EditText input = new EditText(MusicGenreActivity.this);
                            input.setHint("Share details, including the song and the artist whose content has been violated");
                            builder.setView(input);

                            builder.setSingleChoiceItems(R.array.postProblems, 0, (dialog, which) -> {

                                selected[0] = getResources().getStringArray(R.array.postProblems)[which];
                            });

                            builder.setPositiveButton("Ok", (dialog, which) -> {

                                String details = input.getText().toString();
                                // Empty details send nothing. AlertDialog closes on Ok either way,
                                // so the user has to open the report again.
                                if (details.isEmpty()) {
                                    AppUtils.showLongToast(MusicGenreActivity.this, "Please enter the details about the infringement");
                                } else {
                                    AppUtils.showLongToast(MusicGenreActivity.this, "report sent");

                                    DatabaseRequests.insert(MusicGenreActivity.this, "INSERT  INTO Reports (musicId, reporter, message)  VALUES ('" + escapeSql(track.getMediaId()) + "','" + escapeSql(User.getCurrentUser().getObjectId()) + "','" + escapeSql(details) + "')", new CopyrightNotifier(MusicGenreActivity.this, track));
                                }
                            });

                            builder.setNegativeButton("Cancel", null);
                            builder.create().show();
                            break;
                        case R.id.action_share:
                            AppUtils.shareMusic(MusicGenreActivity.this, track);
                            break;
                    }
                    return false;
                });


            }
            popup.show();
        }

    }


    /**
     * Fades an image in over 1000 ms the first time its URI finishes loading; later loads of the
     * same URI appear at once. The list of shown URIs is static and synchronized, so it is shared
     * by every instance and thread. The sibling spinner shows while loading and hides on success
     * or failure.
     */
    private static class AlbumArtListener extends SimpleImageLoadingListener {
        static final List<String> shownUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstTime = !shownUris.contains(imageUri);
                if (firstTime) {
                    FadeInBitmapDisplayer.animate(imageView, 1000);
                    shownUris.add(imageUri);
                }
            }
            setProgressHidden(view, true);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            setProgressHidden(view, false);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            setProgressHidden(view, true);
        }
    }

    /**
     * Uses setEnabled, separate from the clickability set by styleVoteButton. A user in the liker
     * list cannot dislike, and a user in the disliker list cannot like.
     */
    private void updateVoteEnabled(MediaTrack track) {
        List<String> likers = Arrays.asList(track.getLikedUsers().split(","));
        if (likers.contains(User.getCurrentUser().getObjectId())) {
            dislikes_iv.setEnabled(false);
            dislikes_layout.setEnabled(false);
            dislikesTextView.setEnabled(false);

        } else {
            dislikes_iv.setEnabled(true);
            dislikes_layout.setEnabled(true);
            dislikesTextView.setEnabled(true);
        }

        List<String> dislikers = Arrays.asList(track.getDisLikedUsers().split(","));
        if (dislikers.contains(User.getCurrentUser().getObjectId())) {

            likesTextView.setEnabled(false);
            likes_layout.setEnabled(false);
            like_iv.setEnabled(false);
        } else {
            likesTextView.setEnabled(true);
            likes_layout.setEnabled(true);
            like_iv.setEnabled(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Together with onStart, this means playback callbacks reach the screen only while it is
        // visible.
        if (null != streamingManager) streamingManager.removePlaybackListener(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onStart() {
        super.onStart();
        try {
            // onCreate has already created the streamer by the time onStart runs, so the listener
            // is attached on each return to the screen.
            if (null != streamingManager) {
                streamingManager.setPlaybackListener(this);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }



}
