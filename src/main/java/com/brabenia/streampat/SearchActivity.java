/*
 * Searches tracks and other users as the user types, lists both result sets, and hosts a
 * sliding-up player panel that controls the shared StreamingManager singleton. Playing state is
 * shared with the rest of the app through the static MainActivity.currentSong and
 * MainActivity.songQueue, which this screen both reads and overwrites. Each keystroke runs
 * searchFor, which sends one SQL query for tracks and one for users. Track results feed
 * MusicFeedAdapter2; tapping a row makes those results the play queue. Manager callbacks
 * (PlaybackListener) drive the panel's labels, slider and play button. The activity is registered
 * as that listener only between onStart and onStop.
 */
package com.brabenia.streampat;

import android.animation.ObjectAnimator;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arasthel.asyncjob.AsyncJob;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.activity.ProfileActivity;
import com.brabenia.streampat.adapters.MembersAdapter;
import com.brabenia.streampat.adapters.MusicFeedAdapter2;
import com.brabenia.streampat.audiostreamer.DebugLog;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.audiostreamer.PlaybackListener;
import com.brabenia.streampat.audiostreamer.StreamingManager;
import com.brabenia.streampat.custom.StaticListView;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.image.ProgressImageListener;
import com.brabenia.streampat.query.TrackCallback;
import com.brabenia.streampat.query.TrackFetcher;
import com.brabenia.streampat.widgets.LineProgress;
import com.brabenia.streampat.widgets.PlayPauseView;
import com.brabenia.streampat.widgets.Slider;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchActivity extends AppCompatActivity implements PlaybackListener, View.OnClickListener, Slider.OnValueChangedListener {
    private PlayPauseView btn_play;
    private ImageView image_songAlbumArt, image_songAlbumArtBlur, img_bottom_albArt, btn_backward, btn_forward,
            profile_iv, profile_iv_large;
    private RelativeLayout pgPlayPauseLayout, music_layout;
    /**
     * Spins the large album art once every 20 seconds while playing. It is created before the art
     * view is looked up, so onCreate retargets it after bindViews.
     */
    private ObjectAnimator imageViewObjectAnimator;
    /**
     * Never assigned in this class; togglePlayback asks streamingManager.isPlaying() instead.
     */
    private boolean isPlaying;

    private TextView text_songName, text_songAlb, lyrics_tv, full_name_tv, username_tv, details_tv,
            txt_bottom_SongName,
            txt_bottom_SongAlb, time_progress_slide,
            time_total_slide, time_progress_bottom,
            time_total_bottom, bio_tv, empty_people_tv,
            empty_tv, people_title_tv,
            title_tv, comments_tv, dislikes_tv,
            likes_tv;
    private LineProgress lineProgress;
    private Slider audioPg;
    private SlidingUpPanelLayout mLayout;
    /**
     * Shared Gson parser for the user-search response in searchFor.
     */
    private JsonParser parser = new JsonParser();

    /**
     * Image-loader settings built in bindViews; null until then.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions options;
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener animateFirstListener = new ProgressImageListener();
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

    private StreamingManager streamingManager;
    private MusicFeedAdapter2 adapterMusic;
    /**
     * Latest track search results. A song tap copies this reference into MainActivity.songQueue
     * and the manager's queue.
     */
    private List<MediaTrack> listMusic;
    private StaticListView musicList;
    private Button get_full_access_btn, buy_full_album, play_full_button, buy_button;
    private RecyclerView people_rcv, messages_rcv;
    private SpinKitView spin_kit, spin_kit2;
    /**
     * Mirrors whether the sliding panel is expanded; set by the panel listeners in bindViews and
     * read by onBackPressed.
     */
    private boolean isExpand = false;
    private RelativeLayout slideBottomView;
    private Animation expandIn;
    private EditText search_et;
    private LinearLayout people_layout;
    private ScrollView lyrics_scrollview;
    private Toolbar toolbar;
    private com.google.android.gms.auth.api.signin.GoogleSignInClient mGoogleSignInClient;
    private LinearLayout lyrics_layout;
    private ImageView dislikes_iv, comments_iv, instrumental_iv, like_iv;
    private ViewFlipper view_flipper;
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout app_bar_layout;
    private CardView action_cardview;
    private String userId;
    private boolean iAmSubscribing;
    private String profilePicture;
    private String username;
    private String fullName;
    private String bio;
    private TinyDB tinyDB;
    private TextView uploads_tv;
    private TextView subscibers_tv;
    private Button subscribe_btn;
    private LinearLayout balance_layout;
    private TextView balance_tv;
    /**
     * Set true in onCreate and false in onPause; onResume does not set it back.
     */
    private boolean isRunning;
    private ImageView more_iv;
    private LinearLayout likes_layout, dislikes_layout, comments_layout;
    private boolean hasStartedSubscribing;

    /**
     * Only acts while the manager is playing. It copies the manager's current track into
     * MainActivity.currentSong, stamps it with the manager's playState so list rows show the right
     * icon, then refreshes the panel and the matching row.
     */
    private void restorePlayback() {
        if (streamingManager.isPlaying()) {
            MainActivity.currentSong = streamingManager.getCurrentTrack();
            if (MainActivity.currentSong != null) {
                MainActivity.currentSong.setPlayState(streamingManager.playState);
                setCurrentSong(MainActivity.currentSong);
                refreshMusicItem(MainActivity.currentSong);
            }
        }
    }

    /**
     * Gets the singleton and points its queue at the shared MainActivity.songQueue. It is called
     * from onCreate and again after every track search, so any settings changed elsewhere are
     * reapplied each time.
     */
    private void initStreamingManager() {
        streamingManager = StreamingManager.getInstance(this);
        streamingManager.setAutoPlay(true);

        streamingManager.setQueue(MainActivity.songQueue);

        streamingManager.setShowPlayerNotification(true);
        streamingManager.setPendingIntent(buildPlayerIntent());
    }

    /**
     * Tapping the player notification opens MainActivity with action "openplayer" and
     * FLAG_ACTIVITY_CLEAR_TASK set. Request code 0 means each call yields the same PendingIntent
     * slot.
     */
    private PendingIntent buildPlayerIntent() {
        Intent notifyIntent = new Intent(this, MainActivity.class);
        notifyIntent.setAction("openplayer");
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(this, 0, notifyIntent, 0);
    }

    /**
     * Fills both the expanded panel and the bottom mini player from one track: titles, art,
     * lyrics, vote counts and vote colours, and which purchase button shows. If the track has no
     * cached cover bitmap, it downloads one off the main thread and stores it on the track. It
     * also stores it in the queue entry with the same media id, so later plays reuse it.
     */
    private void showSong(final MediaTrack currentSong) {
        text_songName.setText(currentSong.getMediaTitle());
        text_songAlb.setText(currentSong.getMediaAlbum());
        txt_bottom_SongName.setText(currentSong.getMediaTitle());
        txt_bottom_SongAlb.setText(currentSong.getMediaAlbum());

        imageLoader.displayImage(currentSong.getMediaArt(), image_songAlbumArtBlur, options, animateFirstListener);
        imageLoader.displayImage(currentSong.getMediaArt(), image_songAlbumArt, options, animateFirstListener);
        imageLoader.displayImage(currentSong.getMediaArt(), img_bottom_albArt, options, animateFirstListener);

        // Tapping the album line opens the artist's profile, built only from fields already on the
        // track, so no extra request is made.
        text_songAlb.setOnClickListener(view -> {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("userId", currentSong.getArtistId());
            intent.putExtra("hasUploaded", "1");
            intent.putExtra("publicPlaylist", "1");
            intent.putExtra("username", currentSong.getMediaArtist());
            intent.putExtra("profilePicture", currentSong.getArtistProfilePicture());
            intent.putExtra("bio", currentSong.getArtistBio());
            startActivity(intent);
        });

        // Both branches force white text after applying the style, because setTextAppearance also
        // resets the colour and is only called on API 23 and above.
        if (!currentSong.getLyrics().isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                lyrics_tv.setTextAppearance(R.style.mainTextStyle);
            }
            lyrics_tv.setTextColor(getResources().getColor(R.color.white));
            lyrics_tv.setText(currentSong.getLyrics());
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                lyrics_tv.setTextAppearance(R.style.secTextStyle);
            }
            lyrics_tv.setTextColor(getResources().getColor(R.color.white));
            lyrics_tv.setText("Lyrics unavailable for this song");
        }

        // The price is appended as given by the track, with no formatting; e.g. a price of 500
        // shows "BUY ALBUM sh 500".
        buy_full_album.setText("BUY ALBUM sh " + currentSong.getAlbumPrice());

        imageLoader.displayImage(currentSong.getMediaArt(), image_songAlbumArt, options, animateFirstListener);
        imageLoader.displayImage(currentSong.getMediaArt(), img_bottom_albArt, options, animateFirstListener);


        // Counts of zero use INVISIBLE rather than GONE, so the icon rows keep their layout when a
        // count appears.
        if (currentSong.getCommentsCount() > 0) {
            comments_tv.setVisibility(View.VISIBLE);
            comments_tv.setText("" + currentSong.getCommentsCount());
        } else {
            comments_tv.setVisibility(View.INVISIBLE);
        }
        if (currentSong.getLikes() > 0) {
            likes_tv.setVisibility(View.VISIBLE);
            likes_tv.setText("" + currentSong.getLikes());
        } else {
            likes_tv.setVisibility(View.INVISIBLE);
        }
        if (currentSong.getDislikes() > 0) {
            dislikes_tv.setVisibility(View.VISIBLE);
            dislikes_tv.setText("" + currentSong.getDislikes());
        } else {
            dislikes_tv.setVisibility(View.INVISIBLE);
        }

        // Colours and locks each vote button the user already used; updateVoteEnabled then
        // disables the opposite button.
        applyVoteState(like_iv, likes_tv, likes_layout, currentSong.getLikedUsers());
        applyVoteState(dislikes_iv, dislikes_tv, dislikes_layout, currentSong.getDisLikedUsers());
        updateVoteEnabled(currentSong);


        // At most one purchase button shows. Playable tracks show neither. A track whose
        // collectionId is not the text "null" belongs to an album, so "buy album" shows. Any other
        // track shows the full-access button.
        if (AppUtils.canPlayMusic(currentSong)) {
            get_full_access_btn.setVisibility(View.GONE);
            buy_full_album.setVisibility(View.GONE);
        } else if (!currentSong.getCollectionId().equalsIgnoreCase("null")) {
            buy_full_album.setVisibility(View.VISIBLE);
            get_full_access_btn.setVisibility(View.GONE);
        } else {
            buy_full_album.setVisibility(View.GONE);
            get_full_access_btn.setVisibility(View.VISIBLE);
        }

        // Nothing here makes play_full_button visible again, so once hidden it stays hidden for
        // later songs on this screen.
        if (currentSong.getPlayingTemporaryFull() == 1) {
            play_full_button.setVisibility(View.GONE);
        }

        Bitmap bitmap = currentSong.getImageBitmap();
        if (bitmap == null) {
            AsyncJob.doInBackground(() -> {
                Bitmap albumBitmap = AppUtils.downloadBitmap(currentSong.getMediaArt());
                currentSong.setImageBitmap(albumBitmap);
                // The queue is searched by media id so the cached bitmap lands on the queue entry,
                // not just on this instance. Only the first match is replaced.
                for (int i = 0; i < MainActivity.songQueue.size(); i++) {
                    if (MainActivity.songQueue.get(i).getMediaId().equals(currentSong.getMediaId())) {
                        MainActivity.songQueue.set(i, currentSong);
                        break;
                    }
                }

                if (albumBitmap != null) AsyncJob.doOnMainThread(() -> applyPalette(albumBitmap)); // a cover that could not be loaded keeps the colours
            });
        } else {
            applyPalette(bitmap);
        }
    }

    /**
     * Redraws only the row for this track so its play-state icon follows the manager.
     */
    private void refreshMusicItem(MediaTrack currentSong) {
        adapterMusic.updateItem(currentSong);
    }

    /**
     * Chooses by the manager's real state rather than by the button. It keeps the button icon and
     * the art rotation in step with pause or play.
     */
    private void togglePlayback(View view) {
        if (streamingManager.isPlaying()) {
            streamingManager.pause();
            ((PlayPauseView) view).showPaused();
            imageViewObjectAnimator.pause();
        } else {
            streamingManager.play(MainActivity.currentSong);
            ((PlayPauseView) view).showPlaying();
            imageViewObjectAnimator.start();
        }
    }


    /**
     * The manager moved to another track, so the panel and that track's list row are redrawn.
     */
    @Override
    public void onSongChanged(int index, MediaTrack mediaTrack) {
        setCurrentSong(mediaTrack);
        refreshMusicItem(mediaTrack);
    }

    @Override
    public void onNextSong(int index, MediaTrack mediaTrack) {
        setCurrentSong(mediaTrack);
    }

    /**
     * Playback resumes after every seek, even if it was paused before.
     */
    @Override
    public void onSeekRequested(int position) {
        streamingManager.seekTo(position);
        streamingManager.resume();
    }

    /**
     * Clears both time label pairs and both progress bars when the manager resets.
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
    public void onPreviousSong(int index, MediaTrack mediaTrack) {
        setCurrentSong(mediaTrack);
    }

    /**
     * Runs on every progress tick, so stream usage is recorded as often as the manager reports
     * progress.
     */
    @Override
    public void onProgressChanged(int progress) {
        audioPg.setValue(progress);
        updateProgressTime(progress);
        AppUtils.recordStreamUsage(this, MainActivity.currentSong);
    }

    /**
     * Maps manager states to the loading overlay, the play button and the current track's play
     * state. Buffering and stopped both store STATE_NONE on the track, so its list row shows no
     * playing icon while audio is not yet, or no longer, heard.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        DebugLog.log("updatePlaybackState: ", String.valueOf(playbackState));

        switch (playbackState) {
            case PlaybackState.STATE_NONE:
                if (MainActivity.currentSong != null) {
                    MainActivity.currentSong.setPlayState(PlaybackState.STATE_NONE);
                    refreshMusicItem(MainActivity.currentSong);
                }
                break;

            case PlaybackState.STATE_PLAYING:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPlaying();
                if (MainActivity.currentSong != null) {
                    MainActivity.currentSong.setPlayState(PlaybackState.STATE_PLAYING);
                    refreshMusicItem(MainActivity.currentSong);
                }
                break;

            case PlaybackState.STATE_PAUSED:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPaused();
                if (MainActivity.currentSong != null) {
                    MainActivity.currentSong.setPlayState(PlaybackState.STATE_PAUSED);
                    refreshMusicItem(MainActivity.currentSong);
                }
                break;

            case PlaybackState.STATE_BUFFERING:
                pgPlayPauseLayout.setVisibility(View.VISIBLE);
                if (MainActivity.currentSong != null) {
                    MainActivity.currentSong.setPlayState(PlaybackState.STATE_NONE);
                    refreshMusicItem(MainActivity.currentSong);
                }
                break;

            case PlaybackState.STATE_STOPPED:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPaused();
                audioPg.setValue(0);
                if (MainActivity.currentSong != null) {
                    MainActivity.currentSong.setPlayState(PlaybackState.STATE_NONE);
                    refreshMusicItem(MainActivity.currentSong);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded player; only a second press leaves the screen, with no
        // exit animation.
        if (isExpand) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Several views of the lyrics and details card all just flip the ViewFlipper to its next
        // child.
        switch (view.getId()) {
            case R.id.view_flipper:
                view_flipper.showNext();
                break;

            case R.id.lyrics_layout:
                view_flipper.showNext();
                break;

            case R.id.lyrics_tv:
                view_flipper.showNext();
                break;

            case R.id.details_tv:
                view_flipper.showNext();
                break;

            case R.id.balance_layout:
                AppUtils.startActivity(this, MyWalletActivity.class);
                break;

            case R.id.get_full_access_btn:
                // After a plan is chosen, the current song is stopped and started again so
                // playback picks up the new access. An expanded panel is then collapsed.
                MainActivity.requestPlanSelection(spin_kit2, this, () -> {
                    streamingManager.stop();
                    AppUtils.showLongToast(this, "success");
                    playSong(MainActivity.currentSong);
                    if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                });
                break;

            case R.id.btn_play:
                // Toggling needs a current song, since resuming plays MainActivity.currentSong.
                if (MainActivity.currentSong != null) {
                    togglePlayback(view);
                }
                break;

            // Flags the current track as instrumental, then restarts it through playSong so the
            // manager plays that version. Assumes a current song exists.
            case R.id.instrumental_iv:
                AppUtils.showLongToast(this, "Playing instrumental");
                instrumental_iv.startAnimation(expandIn);
                streamingManager.stop();
                MainActivity.currentSong.setIsPlayingInstrumental(1);
                playSong(MainActivity.currentSong);
                imageViewObjectAnimator.start();
                break;

            case R.id.btn_backward:
                streamingManager.playPrevious();
                break;

            case R.id.btn_forward:
                streamingManager.playNext();
                break;
        }
    }

    /**
     * Un-hides the panel if no song had been shown yet, then starts playback and redraws the
     * panel. Both art views must hold BitmapDrawables by then, or the casts below throw.
     */
    private void playSong(MediaTrack currentSong) {
        if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN)
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        if (streamingManager != null) {
            streamingManager.play(currentSong);
            // Anti-aliasing smooths the album art edges while it rotates.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) image_songAlbumArt.getDrawable();
            bitmapDrawable.setAntiAlias(true);
            BitmapDrawable bitmapDrawable_bottom = (BitmapDrawable) img_bottom_albArt.getDrawable();
            bitmapDrawable_bottom.setAntiAlias(true);
            setCurrentSong(currentSong);
        }
    }

    /**
     * Looks up views, wires listeners, and creates the rotation animator. It then connects the
     * streaming manager before bindViews, and shows the current song or hides the panel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        empty_tv = findViewById(R.id.empty_tv);
        empty_people_tv = findViewById(R.id.empty_people_tv);
        people_title_tv = findViewById(R.id.people_title_tv);
        search_et = findViewById(R.id.search_et);
        spin_kit = findViewById(R.id.spin_kit);
        spin_kit2 = findViewById(R.id.spin_kit2);
        people_layout = findViewById(R.id.people_layout);
        title_tv = findViewById(R.id.title_tv);
        people_rcv = findViewById(R.id.people_rcv);
        buy_button = findViewById(R.id.buy_button);
        play_full_button = findViewById(R.id.play_full_button);
        people_rcv.setLayoutManager(new LinearLayoutManager(this));
        instrumental_iv = findViewById(R.id.instrumental_iv);
        view_flipper = findViewById(R.id.view_flipper);
        details_tv = findViewById(R.id.details_tv);
        lyrics_tv = findViewById(R.id.lyrics_tv);
        lyrics_scrollview = findViewById(R.id.lyrics_scrollview);
        lyrics_layout = findViewById(R.id.lyrics_layout);
        more_iv = findViewById(R.id.more_iv);
        get_full_access_btn = findViewById(R.id.get_full_access_btn);
        more_iv.setOnClickListener(this);
        view_flipper.setOnClickListener(this);
        details_tv.setOnClickListener(this);
        lyrics_tv.setOnClickListener(this);
        lyrics_layout.setOnClickListener(this);
        lyrics_scrollview.setOnClickListener(this);
        get_full_access_btn.setOnClickListener(this);

        like_iv = findViewById(R.id.like_iv);
        likes_tv = findViewById(R.id.likes_tv);
        likes_layout = findViewById(R.id.likes_layout);
        dislikes_iv = findViewById(R.id.dislikes_iv);
        dislikes_tv = findViewById(R.id.dislikes_tv);
        dislikes_layout = findViewById(R.id.dislikes_layout);
        comments_tv = findViewById(R.id.comments_tv);
        comments_iv = findViewById(R.id.comments_iv);
        comments_layout = findViewById(R.id.comments_layout);
        instrumental_iv = findViewById(R.id.instrumental_iv);

        dislikes_iv.setOnClickListener(this);
        dislikes_tv.setOnClickListener(this);
        dislikes_layout.setOnClickListener(this);
        comments_layout.setOnClickListener(this);
        comments_tv.setOnClickListener(this);
        comments_iv.setOnClickListener(this);
        buy_button.setOnClickListener(this);
        instrumental_iv.setOnClickListener(this);
        expandIn = AnimationUtils.loadAnimation(this, R.anim.expand);


        tinyDB = new TinyDB(this);
        isRunning = true;

        // Every text change starts a new search, so each keystroke sends both queries.
        search_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchFor(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Returning false lets the keyboard go on with its default DONE handling after the search.
        search_et.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                searchFor(search_et.getText().toString());
            }
            return false;
        });

        // One full turn takes 20000 ms and restarts forever. The accelerating interpolator makes
        // each turn start slowly and speed up.
        imageViewObjectAnimator = ObjectAnimator.ofFloat(image_songAlbumArt, "rotation", 0f, 360f);
        imageViewObjectAnimator.setDuration(20000);
        imageViewObjectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        imageViewObjectAnimator.setRepeatMode(ObjectAnimator.RESTART);
        imageViewObjectAnimator.setInterpolator(new AccelerateInterpolator());

        // Setting the text fires the TextWatcher, so an incoming hashtag or mention starts a
        // search at once; if both extras exist, the mention wins.
        if (getIntent().hasExtra("hashtag")) {
            search_et.setText(getIntent().getStringExtra("hashtag"));
        }

        if (getIntent().hasExtra("mention")) {
            search_et.setText(getIntent().getStringExtra("mention"));
        }

        // Any scroll of the people list hides the keyboard so results are not covered.
        people_rcv.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                AppUtils.hideKeyboard(SearchActivity.this);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        tinyDB = new TinyDB(this);

        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        spin_kit = findViewById(R.id.spin_kit);

        balance_layout = findViewById(R.id.balance_layout);
        uploads_tv = findViewById(R.id.uploads_tv);
        subscibers_tv = findViewById(R.id.subscibers_tv);
        balance_tv = findViewById(R.id.balance_tv);
        uploads_tv = findViewById(R.id.uploads_tv);
        title_tv = findViewById(R.id.title_tv);
        music_layout = findViewById(R.id.music_layout);
        initStreamingManager();
        bindViews();
        // The rotation animator was built before the album art view was looked up
        imageViewObjectAnimator.setTarget(image_songAlbumArt);

        // With no song playing the player stays hidden; otherwise the panel opens already showing
        // that song.
        if (MainActivity.currentSong == null)
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        else showSong(MainActivity.currentSong);
    }

    /**
     * Builds a palette of up to 32 colours from the cover on a background thread; the listener
     * runs on the main thread. A NullPointerException raised while reading the swatches is shown
     * in an error dialog.
     */
    final void applyPalette(Bitmap bitmap) {
        androidx.palette.graphics.Palette.Builder builder = androidx.palette.graphics.Palette.from(bitmap);
        builder.maximumColorCount(32);
        builder.generate(palette -> {
            try {
                palette.getVibrantSwatch();
                palette.getLightVibrantSwatch();
                palette.getDarkVibrantSwatch();
                palette.getMutedSwatch();
                palette.getLightMutedSwatch();
                palette.getDarkMutedSwatch();
            } catch (NullPointerException e) {
                AppUtils.showErrorDialog("null color", e.getMessage(), this);
            }
        });
    }

    /**
     * The duration is in seconds and formatElapsedTime renders it as minutes and seconds; e.g. 185
     * gives "03:05".
     */
    private void updateTotalTime() {
        try {
            String totalTime = DateUtils.formatElapsedTime(MainActivity.currentSong.getMediaDuration());

            time_total_bottom.setText(totalTime);
            time_total_slide.setText(totalTime);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress arrives in milliseconds while the track duration is in seconds, so progress is
     * divided by 1000 before both the label and the percentage. E.g. progress 90000 with a 180 s
     * track gives "01:30" and 90*100/180 = 50. When progress exactly equals the duration, both
     * stay at "00.00" and 0.
     */
    private void updateProgressTime(int progress) {
        try {
            String currentTime = "00.00";
            int progressLevel = 0;
            // Re-reads the manager's track so the shared current song follows whatever is really
            // playing.
            MainActivity.currentSong = streamingManager.getCurrentTrack();
            if (MainActivity.currentSong != null) {
                if (progress != MainActivity.currentSong.getMediaDuration()) {
                    currentTime = DateUtils.formatElapsedTime(progress / 1000);
                    long duration = MainActivity.currentSong.getMediaDuration();
                    progressLevel = (int) (progress / 1000 * 100 / duration);
                }
            }

            time_progress_bottom.setText(currentTime);
            time_progress_slide.setText(currentTime);
            lineProgress.setLineProgress(progressLevel);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs two independent searches: released tracks whose title, album, genre or owner name match
     * a pattern, and up to five users other than the current one. The spinner only shows when no
     * earlier result of either kind is on screen. Empty text sends no query.
     */
    private void searchFor(String textToSearch) {
        if ((listMusic == null || listMusic.isEmpty()) && (people_rcv.getAdapter() == null)) {
            spin_kit.setVisibility(View.VISIBLE);
        }
        if (!textToSearch.isEmpty()) {
            // Escape the search key before it goes inside the SQL string literal
            String searchKey = AppUtils.toSearchKey(textToSearch).replace("\\", "\\\\").replace("'", "''");
            // Only tracks with no release date, or one already past, are returned; Users and
            // Collections are outer-joined so tracks without an owner or album still match.
            String searchQuery = "SELECT Music.*, Collections.*, Users.username, Users.verified ," +
                    " Users.fullName, Users.profilePicture FROM Music LEFT OUTER JOIN Users ON " +
                    "Users.userId = Music.ownerId LEFT OUTER JOIN Collections ON Music.collectionId" +
                    " = Collections.collectionId WHERE  (releaseDate IS NULL OR NOW() > releaseDate)" +
                    " AND  (LOWER(title) REGEXP '" + searchKey + "'" +
                    " OR LOWER(album) REGEXP '" + searchKey + "'" +
                    " OR LOWER(Music.genre) REGEXP '" + searchKey + "'" +
                    " OR LOWER(Users.fullName) REGEXP '" + searchKey + "') ";
            // No tracks and a failed request show the same empty message.
            TrackFetcher.fetchTracks(this, searchQuery, new TrackCallback() {
                @Override
                public void onNoTracks() {
                    music_layout.setVisibility(View.VISIBLE);
                    empty_tv.setVisibility(View.VISIBLE);
                    spin_kit.setVisibility(View.GONE);
                }

                @Override
                public void onFailure() {
                    music_layout.setVisibility(View.VISIBLE);
                    spin_kit.setVisibility(View.GONE);
                    empty_tv.setVisibility(View.VISIBLE);
                }

                @Override
                public void onTracksLoaded(List<MediaTrack> tracks) {
                    // got tracks
                    spin_kit.setVisibility(View.GONE);
                    music_layout.setVisibility(View.VISIBLE);
                    empty_tv.setVisibility(View.GONE);
                    // The results replace the list, the manager is reconnected, and any playing
                    // track is restored, so its row shows its play state in the new list.
                    listMusic = tracks;
                    adapterMusic.setMusicList(tracks);

                    initStreamingManager();
                    restorePlayback();
                }
            });

            // Escape the typed text before it goes inside the SQL string literal
            String safeText = textToSearch.replace("\\", "\\\\").replace("'", "''");
            // LIKE with % on both sides makes it a case-insensitive substring match on username or
            // full name.
            String query = "SELECT * FROM Users WHERE  (LOWER(username) LIKE LOWER('%"
                    + safeText + "%') OR LOWER(fullName) LIKE LOWER('%"
                    + safeText + "%')) AND userId <> '"
                    + User.getCurrentUser().getObjectId() + "'   LIMIT 5";

            DatabaseRequests.query(this, query, new ResultCallback() {
                @Override
                public void onResult(String result, int responseCode) {
                    spin_kit.setVisibility(View.GONE);
                    people_layout.setVisibility(View.VISIBLE);
                    try {
                        JsonObject obj = parser.parse(result).getAsJsonObject();
                        // An "error" of 0 means users were found in "object"; 1 means none. Any
                        // other value leaves the people list as it was.
                        int error = obj.get("error").getAsInt();
                        if (error == 0) {
                            empty_people_tv.setVisibility(View.GONE);
                            people_rcv.setVisibility(View.VISIBLE);
                            JsonArray array = obj.getAsJsonArray("object");
                            people_rcv.setAdapter(new MembersAdapter(SearchActivity.this, array));
                        } else if (error == 1) {
                            empty_people_tv.setVisibility(View.VISIBLE);
                            people_rcv.setVisibility(View.GONE);
                        }
                    } catch (JsonSyntaxException e) {
                        AppUtils.showErrorDialog(e.getMessage(), result, SearchActivity.this);
                    }
                }
            });
        }
    }

    /**
     * Voting one way disables the other. likedUsers and disLikedUsers are comma-separated ids;
     * e.g. likedUsers "a1,b2" with current user b2 disables the dislike controls.
     */
    private void updateVoteEnabled(MediaTrack currentSong) {
        List<String> likedList = Arrays.asList(currentSong.getLikedUsers().split(","));
        if (likedList.contains(User.getCurrentUser().getObjectId())) {
            dislikes_iv.setEnabled(false);
            dislikes_layout.setEnabled(false);
            dislikes_tv.setEnabled(false);
        } else {
            dislikes_iv.setEnabled(true);
            dislikes_layout.setEnabled(true);
            dislikes_tv.setEnabled(true);
        }

        List<String> dislikedList = Arrays.asList(currentSong.getDisLikedUsers().split(","));
        if (dislikedList.contains(User.getCurrentUser().getObjectId())) {
            likes_tv.setEnabled(false);
            likes_layout.setEnabled(false);
            like_iv.setEnabled(false);
        } else {
            likes_tv.setEnabled(true);
            likes_layout.setEnabled(true);
            like_iv.setEnabled(true);
        }
    }

    /**
     * A vote the user already cast turns green and stops taking clicks. Otherwise it is white and
     * clickable. This sets clickability, while updateVoteEnabled sets enabled state on the
     * opposite button.
     */
    private void applyVoteState(ImageView voteIv, TextView voteTv, LinearLayout voteLayout, String voteString) {
        List<String> votedList = Arrays.asList(voteString.split(","));
        if (votedList.contains(User.getCurrentUser().getObjectId())) {
            voteLayout.setClickable(false);
            voteIv.setClickable(false);
            voteTv.setClickable(false);
            voteIv.setColorFilter(getResources().getColor(R.color.md_green_500));
            voteTv.setTextColor(getResources().getColor(R.color.md_green_500));
        } else {
            voteLayout.setClickable(true);
            voteIv.setClickable(true);
            voteTv.setClickable(true);
            voteIv.setColorFilter(getResources().getColor(R.color.white));
            voteTv.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Order matters: the shared current song is set first, because updateProgressTime and
     * updateTotalTime read it. The slider range is in milliseconds; e.g. a 215 s track gives max
     * 215000.
     */
    private void setCurrentSong(MediaTrack song) {
        MainActivity.currentSong = song;

        audioPg.setValue(0);
        audioPg.setMin(0);
        audioPg.setMax(Integer.valueOf(song.getMediaDuration()) * 1000);
        updateProgressTime(0);
        updateTotalTime();
        showSong(song);
    }

    /**
     * Binds player views and listeners, creates the results adapter and the image options. It must
     * run before any song is shown, since showSong needs options and adapterMusic.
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

        profile_iv = findViewById(R.id.profile_iv);
        profile_iv_large = findViewById(R.id.profile_iv_large);
        full_name_tv = findViewById(R.id.full_name_tv);
        username_tv = findViewById(R.id.username_tv);
        bio_tv = findViewById(R.id.bio_tv);
        buy_full_album = findViewById(R.id.buy_full_album);

        btn_backward.setOnClickListener(this);
        btn_forward.setOnClickListener(this);
        btn_play.setOnClickListener(this);
        // The overlay is made visible while buffering, so this empty listener keeps taps from
        // reaching the play controls beneath it.
        pgPlayPauseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Consumes clicks on the loading overlay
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
        // Tapping the mini player opens the full panel.
        slideBottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });

        // Zero range until setCurrentSong sets one from the track duration.
        audioPg.setMax(0);

        audioPg.setOnValueChangedListener(this);

        // Tracks the panel so back handling and the mini player follow it. Offset 0 means fully
        // collapsed and 1 fully expanded; mid-slide offsets change nothing.
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // The mini player is shown only while the panel is fully collapsed
                if (slideOffset == 0.0f) {
                    isExpand = false;
                    slideBottomView.setVisibility(View.VISIBLE);
                } else if (slideOffset > 0.0f && slideOffset < 1.0f) {

                } else {
                    isExpand = true;
                    slideBottomView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Only EXPANDED counts as expanded; anchored, hidden and dragging states all count
                // as not expanded for back handling.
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
        adapterMusic = new MusicFeedAdapter2(this, new ArrayList<>());
        adapterMusic.setClickListener(new MusicFeedAdapter2.OnSongClickListener() {
            @Override
            public void onSongClick(MediaTrack song) {
                // Tapping a result makes the whole current result list the shared queue before
                // playing, so next and previous move through the search results.
                MainActivity.songQueue = listMusic;
                streamingManager.setQueue(listMusic);
                playSong(song);
            }
        });
        musicList.setAdapter(adapterMusic);


        // The same placeholder is used while loading, for an empty URI and on failure. RGB_565
        // stores 2 bytes per pixel instead of 4, with no alpha.
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.album_art3);
        builder.showImageForEmptyUri(R.drawable.album_art3);
        builder.showImageOnFail(R.drawable.album_art3);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        options = builder.build();

        if (MainActivity.currentSong == null) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.generic_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onPause() {
        super.onPause();
        isRunning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning to the screen while audio plays re-syncs the play button, the rotation and the
        // playing row.
        if (streamingManager.isPlaying()) {
            btn_play.showPlaying();
            imageViewObjectAnimator.start();
            adapterMusic.updateItem(MainActivity.currentSong);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The activity receives manager callbacks only while started; onStop removes it.
            if (streamingManager != null) streamingManager.setPlaybackListener(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (streamingManager != null) streamingManager.removePlaybackListener(this);
    }
}
