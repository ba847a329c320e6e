/*
 * Runs a music screen that lists every track from the database and drives a shared streaming
 * player shown in a sliding bottom panel. The track query's callback fills the list adapter, then
 * configures the streaming manager and restores any playback already in progress. While the
 * activity is started it listens to the manager, and each progress, track or state event redraws
 * the panel's times, slider and progress line and the matching list row. The current track lives
 * in the static MainActivity.currentSong and the queue in MainActivity.songQueue, so this screen
 * and MainActivity read and change the same state. Tapping a list row downloads the current song's
 * acapella and hands both songs to a download callback for mixing.
 */
package com.brabenia.streampat;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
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
import androidx.recyclerview.widget.RecyclerView;

import com.downloader.PRDownloader;

import com.arasthel.asyncjob.AsyncJob;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.JsonParser;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.audiostreamer.DebugLog;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.audiostreamer.PlaybackListener;
import com.brabenia.streampat.audiostreamer.StreamingManager;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.image.ProgressImageListener;
import com.brabenia.streampat.adapters.MusicFeedAdapter;
import com.brabenia.streampat.crypto.FileHelper;
import com.brabenia.streampat.query.TrackCallback;
import com.brabenia.streampat.query.TrackFetcher;
import com.brabenia.streampat.widgets.LineProgress;
import com.brabenia.streampat.widgets.PlayPauseView;
import com.brabenia.streampat.widgets.Slider;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own playback listener, click handler for the player and lyrics controls, and value
 * listener for the seek slider, so all three event sources land in the methods below.
 */
public class MixSongsActivity extends AppCompatActivity implements
        PlaybackListener, View.OnClickListener, Slider.OnValueChangedListener {

    private Toolbar toolbar;
    private PlayPauseView btn_play;
    private ImageView btn_forward, btn_backward, profile_iv;
    private Slider audioPg;
    private RelativeLayout pgPlayPauseLayout;
    private SlidingUpPanelLayout mLayout;
    private RelativeLayout slideBottomView;
    private TextView text_songName, text_songAlb, txt_bottom_SongName,
            txt_bottom_SongAlb, time_progress_slide, time_total_slide,
            time_total_bottom, time_progress_bottom;
    /**
     * True while the player panel is fully expanded; onBackPressed reads it to decide between
     * collapsing the panel and leaving the screen.
     */
    private boolean isExpand = false;
    private ImageView image_songAlbumArtBlur, image_songAlbumArt;
    /**
     * Shared image loader instance; updateSongDisplay uses it with the options built in initViews
     * to fill the three album art views.
     */
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    /**
     * Built at the end of initViews, so no artwork can be displayed before initViews has run.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions options;
    /**
     * Passed with every displayImage call to track loading of album art.
     */
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener animateFirstListener = new ProgressImageListener();

    private StreamingManager streamingManager;
    private LineProgress lineProgress;
    /**
     * Holds the last track list delivered by the database query; it is the same list given to the
     * adapter.
     */
    private List<MediaTrack> listMusic;
    private com.google.android.gms.auth.api.signin.GoogleSignInClient mGoogleSignInClient;
    private ListView musicList;
    private String userId, profilePicture, fullName, username;
    private TextView full_name_tv, username_tv, bio_tv;
    private CollapsingToolbarLayout collapsingToolbar;
    private TextView balance_tv, comments_tv, dislikes_tv, likes_tv,
            people_title_tv, empty_people_tv, subscibers_tv, uploads_tv;
    private LinearLayout balance_layout, dislikes_layout, comments_layout,
            likes_layout;
    private ImageView like_iv, more_iv, dislikes_iv, comments_iv;
    private ImageView profile_iv_large;
    private CardView action_cardview;
    private AppBarLayout app_bar_layout;
    private ImageView img_bottom_albArt;
    private RecyclerView messages_rcv;
    private Button buy_button, play_full_button;
    private MusicFeedAdapter adapterMusic;
    private TextView title_tv, empty_tv;
    /**
     * Endless rotation of the large album art, started when playback starts and paused when it
     * pauses.
     */
    private ObjectAnimator imageViewObjectAnimator;
    private Animation expandIn;
    private ImageView instrumental_iv;
    private String bio;
    private Button subscribe_btn;
    private ViewFlipper view_flipper;
    private LinearLayout lyrics_layout;
    private ScrollView lyrics_scrollview;
    private TextView lyrics_tv;
    private TextView details_tv;
    private TinyDB tinyDB;
    private boolean hasStartedSubscribing;
    private boolean iAmSubscribing;
    private boolean isPlaying;
    /**
     * Set true in onCreate and false in onPause.
     */
    private boolean isRunning;
    private SpinKitView spin_kit2;

    private JsonParser parser = new JsonParser();

    /**
     * Get pending intent that opens the player
     *
     * @return pending intent
     */
    private PendingIntent getPlayerPendingIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("openplayer");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    /**
     * Update song display of activity
     *
     * @param song currently playing song
     */
    private void updateSongDisplay(MediaTrack song) {
        // The same title and album are written to the expanded panel and to the collapsed bottom
        // bar so both stay in sync.
        text_songName.setText(song.getMediaTitle());
        text_songAlb.setText(song.getMediaAlbum());

        txt_bottom_SongName.setText(song.getMediaTitle());
        txt_bottom_SongAlb.setText(song.getMediaAlbum());
        imageLoader.displayImage(song.getMediaArt(), image_songAlbumArtBlur,
                options, animateFirstListener);
        imageLoader.displayImage(song.getMediaArt(), image_songAlbumArt,
                options, animateFirstListener);

        imageLoader.displayImage(song.getMediaArt(), img_bottom_albArt,
                options, animateFirstListener);
        // A user without an object id gets the buy and full-play buttons unconditionally.
        if(User.getCurrentUser().getObjectId() == null){
            buy_button.setVisibility(View.VISIBLE);
            play_full_button.setVisibility(View.VISIBLE);
        }else {
            // For a signed-in user, boughtSongs is a comma separated id list; with "a,b" and media
            // id "b" the song counts as bought and both buttons are hidden, and they are also
            // hidden when the current user is the song's artist.
            if(!Arrays.asList(User.getCurrentUser().getString("boughtSongs").split(",")).contains(song.getMediaId()) && !song.getArtistId().equals(User.getCurrentUser().getObjectId())){
                buy_button.setVisibility(View.VISIBLE);
                play_full_button.setVisibility(View.VISIBLE);
            }
            else {
                buy_button.setVisibility(View.GONE);
                play_full_button.setVisibility(View.GONE);
            }
        }
        // A bitmap cached on the track skips the download and goes straight to palette generation.
        Bitmap bitmap = song.getImageBitmap();
        if (bitmap == null) {
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                Bitmap fetchedBitmap;

                @Override
                public void doOnBackground() {
                    // The downloaded bitmap is stored on the track so a later display of the same
                    // track can reuse it.
                    fetchedBitmap = AppUtils.downloadBitmap(song.getMediaArt());
                    song.setImageBitmap(fetchedBitmap);

                    /*
                    Look through song queue and find matching index
                     */
                    for (int i = 0; i < MainActivity.songQueue.size(); i++) {
                        // Replaces the first queue entry with the same media id so the queue holds
                        // the track carrying the cached bitmap; later duplicates are left as they
                        // are.
                        if (MainActivity.songQueue.get(i).getMediaId().equals(song.getMediaId())) {
                            MainActivity.songQueue.set(i, song);
                            break;
                        }
                    }
                    // Palette work is posted to the main thread because the palette listener runs
                    // UI code on completion.
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            // The exception is caught so a bitmap the palette builder rejects does
                            // not crash the UI thread.
                            try {
                                applyPaletteColors(fetchedBitmap);
                            }catch (IllegalArgumentException e){

                            }
                        }
                    });
                }
            });
        } else {
            // Bitmap already present, so colors are generated immediately on the calling thread.
            applyPaletteColors(bitmap);
        }
    }

    /**
     * Refresh position of the list item and redraw it
     *
     * @param song song to be refreshed
     */
    private void refreshAdapterItem(MediaTrack song) {
        // The adapter locates the row for this track and redraws it, which is how play-state
        // changes reach the list.
        adapterMusic.updateItem(song);
    }

    /**
     * Toggle playback between play and pause
     */
    private void togglePlayPause(View view) {
        // The manager's own playing flag decides the branch, so the button's drawn state cannot
        // get out of step with real playback.
        if (streamingManager.isPlaying()) {
            streamingManager.pause();
            ((PlayPauseView) view).showPaused();
            // Pausing the animator freezes the album art at its current angle instead of resetting
            // it.
            imageViewObjectAnimator.pause();
        } else {
            // Resumes by playing MainActivity.currentSong, which is why onClick only calls this
            // when a current song exists.
            streamingManager.play(MainActivity.currentSong);
            ((PlayPauseView) view).showPlaying();
            imageViewObjectAnimator.start();
        }
    }

    private void playSong(MediaTrack song) {
        // A hidden panel is brought up to collapsed so the mini player becomes visible as soon as
        // something plays.
        if (mLayout.getPanelState() == PanelState.HIDDEN) {
            mLayout.setPanelState(PanelState.COLLAPSED);
        }
        // When the manager is not yet set up, nothing plays and the current song is not changed.
        if (streamingManager != null) {
            streamingManager.play(song);
            setCurrentSong(song);
        }
    }

    /**
     * Load music from database
     */
    private void loadMusicFromDatabase() {
        // Loads all Music rows joined to the owning Users row by ownerId, so tracks without a
        // matching user still appear with empty user columns.
        TrackFetcher.fetchTracks(this,
                "SELECT Music.*, Users.username, Users.fullName, Users.profilePicture, Users.verified  FROM " +
                        "Music LEFT OUTER JOIN Users ON Users.userId = Music.ownerId  ", new TrackCallback() {
                    @Override
                    public void onFailure() {
                        // On failure the spinner is hidden and the empty message shown, the same
                        // end state as an empty result.
                        empty_tv.setVisibility(View.VISIBLE);
                        spin_kit2.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNoTracks() {
                        spin_kit2.setVisibility(View.GONE);
                        empty_tv.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onTracksLoaded(List<MediaTrack> list) {
                        spin_kit2.setVisibility(View.GONE);
                        // The list is kept in the field as well as handed to the adapter.
                        listMusic = list;
                        adapterMusic.setItems(list);
                        // The manager is configured again before restoring state so
                        // restorePlaybackState reads it with the queue and notification settings
                        // applied.
                        initStreamingManager();
                        restorePlaybackState();
                    }
                });
    }

    /**
     * Update the total time textview
     */
    private void updateTotalTime() {
        try {
            // Duration is in seconds, as DateUtils.formatElapsedTime expects, so 185 is shown as
            // 03:05.
            long duration = MainActivity.currentSong.getMediaDuration();
            String total_time = DateUtils.formatElapsedTime(duration);
            // Both the collapsed bar and the expanded panel show the same total.
            time_total_bottom.setText(total_time);
            time_total_slide.setText(total_time);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update the progress textviews and the progress line
     */
    private void updateProgress(int progress) {
        try {
            long duration;
            // Defaults shown when there is no current track or the progress equals the duration
            // value: "00.00" text and an empty progress line.
            String progressTime = "00.00";
            int progressLineValue = 0;
            // The current song is re-read from the manager on every tick, so the static field
            // follows whatever the manager is playing.
            MainActivity.currentSong = streamingManager.getCurrentTrack();
            if (MainActivity.currentSong != null) {
                if (progress != MainActivity.currentSong.getMediaDuration()) {
                    // Progress arrives in milliseconds and is cut to whole seconds before
                    // formatting, so 90500 becomes 90 and shows as 01:30.
                    progressTime = DateUtils.formatElapsedTime((progress / 1000));
                    duration = MainActivity.currentSong.getMediaDuration();
                    // Integer percentage of elapsed seconds over duration seconds; 90 s of a 180 s
                    // track gives 90 * 100 / 180 = 50.
                    progressLineValue = (int) ((progress / 1000) * 100 / duration);
                }
            }

            time_progress_bottom.setText(progressTime);
            time_progress_slide.setText(progressTime);
            lineProgress.setLineProgress(progressLineValue);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update playing track
     *
     * @param song currently playing song
     */
    private void setCurrentSong(MediaTrack song) {
        // The static current song is set first so the progress and total time updates below read
        // the new track.
        MainActivity.currentSong = song;
        // The slider is reset to zero before its range changes so its old position is not kept
        // against the new range.
        audioPg.setValue(0);
        audioPg.setMin(0);
        // The slider works in milliseconds to match onProgressChanged values, so a 180 second
        // track gives a maximum of 180000.
        audioPg.setMax(Integer.valueOf(song.getMediaDuration()) * 1000);
        updateProgress(0);
        updateTotalTime();
        updateSongDisplay(song);
    }

    /**
     * Generate palette colors from a bitmap
     *
     * @param bitmap bitmap to fetch colors from
     */
    private void applyPaletteColors(Bitmap bitmap) {
        // Palette generation runs asynchronously, with up to 32 colors considered for the
        // swatches.
        androidx.palette.graphics.Palette.from(bitmap)
                .maximumColorCount(32)
                .generate(new androidx.palette.graphics.Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(androidx.palette.graphics.Palette palette) {
                        try {
                            // Each swatch getter is called but its result is not stored, so no
                            // color is applied to any view here.
                            palette.getVibrantSwatch();
                            palette.getLightVibrantSwatch();
                            palette.getDarkVibrantSwatch();
                            palette.getMutedSwatch();
                            palette.getLightMutedSwatch();
                            palette.getDarkMutedSwatch();
                        } catch (NullPointerException e) {
                            // A null pointer during swatch lookup is shown to the user as an error
                            // dialog instead of crashing.
                            AppUtils.showErrorDialog("null color", e.getMessage(), MixSongsActivity.this);
                        }

                    }
                });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                // Ignored until some song has been chosen, because resuming plays
                // MainActivity.currentSong.
                if (MainActivity.currentSong != null) {
                    togglePlayPause(v);
                }
                break;
            case R.id.btn_forward:
                // Moving through the queue is left to the manager, which reports the new track
                // back through the listener callbacks.
                streamingManager.playNext();
                break;
            case R.id.btn_backward:
                streamingManager.playPrevious();
                break;
            // Tapping the flipper or any of its lyrics or details views switches to the other
            // page.
            case R.id.view_flipper:
            case R.id.details_tv:
            case R.id.lyrics_layout:
            case R.id.lyrics_tv:
                view_flipper.showNext();
                break;
            case R.id.get_full_access_btn:
                // The plan selection flow shows the spinner; on success the current song is
                // stopped and replayed from the start, and an expanded panel is collapsed.
                MainActivity.requestPlanSelection(spin_kit2, this, () -> {
                    streamingManager.stop();
                    AppUtils.showLongToast(this, "success");
                    playSong(MainActivity.currentSong);
                    if (mLayout.getPanelState() == PanelState.EXPANDED)
                        mLayout.setPanelState(PanelState.COLLAPSED);
                });

                break;
            case R.id.instrumental_iv:
                AppUtils.showLongToast(this, "Playing instrumental");
                instrumental_iv.startAnimation(expandIn);
                streamingManager.stop();
                // Marks the current song to play its instrumental before replaying it; the stop
                // first makes the replay start fresh.
                MainActivity.currentSong.setIsPlayingInstrumental(1);
                playSong(MainActivity.currentSong);
                // The album art rotation is restarted along with the new playback.
                imageViewObjectAnimator.start();
                break;
            case R.id.balance_layout:
                AppUtils.startActivity(this, MyWalletActivity.class);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mix_songs);


        // Views used by the header and lyrics area are bound before listeners are attached to
        // them.
        toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        empty_tv = findViewById(R.id.empty_tv);
        empty_people_tv = findViewById(R.id.empty_people_tv);
        people_title_tv = findViewById(R.id.people_title_tv);
        spin_kit2 = findViewById(R.id.spin_kit2);
        title_tv = findViewById(R.id.title_tv);
        buy_button = findViewById(R.id.buy_button);
        play_full_button = findViewById(R.id.play_full_button);
        instrumental_iv = findViewById(R.id.instrumental_iv);
        view_flipper = findViewById(R.id.view_flipper);
        details_tv = findViewById(R.id.details_tv);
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
        buy_button.setOnClickListener(this);
        tinyDB = new TinyDB(this);
        isRunning = true;
        // Created while image_songAlbumArt is still unbound, which is why the target is set again
        // after initViews below.
        imageViewObjectAnimator = ObjectAnimator.ofFloat(image_songAlbumArt, "rotation", 0f,
                360f);
        // One full turn every 20 seconds, repeating without end from 0 degrees; the accelerate
        // interpolator makes each turn speed up before jumping back.
        imageViewObjectAnimator.setDuration(20000);
        imageViewObjectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        imageViewObjectAnimator.setRepeatMode(ValueAnimator.RESTART);
        imageViewObjectAnimator.setInterpolator(new AccelerateInterpolator());


        toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        tinyDB = new TinyDB(this);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        balance_layout = findViewById(R.id.balance_layout);
        uploads_tv = findViewById(R.id.uploads_tv);
        subscibers_tv = findViewById(R.id.subscibers_tv);
        balance_tv = findViewById(R.id.balance_tv);
        uploads_tv = findViewById(R.id.uploads_tv);
        title_tv = findViewById(R.id.title_tv);

        // The manager is configured before the views exist; onResume reads it, and playSong
        // depends on it being non-null.
        initStreamingManager();
        initViews();
        // The album art view only exists after initViews
        imageViewObjectAnimator.setTarget(image_songAlbumArt);

        // With no current song the panel starts hidden; otherwise the panel is filled immediately,
        // which works because initViews has already built the image options.
        if (MainActivity.currentSong == null)
            mLayout.setPanelState(PanelState.HIDDEN);
        else
            updateSongDisplay(MainActivity.currentSong);

        // Tracks load asynchronously; the callback later refreshes the manager and restores
        // playback.
        loadMusicFromDatabase();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.generic_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen like back.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so code reading isRunning knows the screen is no longer in the foreground.
        isRunning = false;
    }

    /**
     * Initialise streaming manager
     */
    private void initStreamingManager() {
        // Shared manager obtained through getInstance; this method runs again after tracks load
        // and reapplies the same settings.
        streamingManager = StreamingManager.getInstance(this);
        streamingManager.setAutoPlay(true);
        // The queue is the static list from MainActivity, so updateSongDisplay's bitmap caching
        // into that list is seen by the manager.
        streamingManager.setQueue(MainActivity.songQueue);
        streamingManager.setShowPlayerNotification(true);
        // The notification opens the player through getPlayerPendingIntent.
        streamingManager.setPendingIntent(getPlayerPendingIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen while music plays brings back the playing button, the rotation
        // and the list row's state.
        if (streamingManager.isPlaying()) {
            btn_play.showPlaying();
            imageViewObjectAnimator.start();
            adapterMusic.updateItem(MainActivity.currentSong);
        }

    }

    /**
     * Restore playback state when activity is killed
     */
    private void restorePlaybackState() {
        // Only acts when the manager reports playback; otherwise the panel stays as onCreate left
        // it.
        if (streamingManager.isPlaying()) {
            MainActivity.currentSong = streamingManager.getCurrentTrack();
            if (MainActivity.currentSong != null) {
                // The manager's play state is copied onto the track so the adapter can draw the
                // right row state.
                MainActivity.currentSong.setPlayState(streamingManager.playState);
                setCurrentSong(MainActivity.currentSong);
                refreshAdapterItem(MainActivity.currentSong);
            }
        }
    }

    /**
     * Init view elements and add on click listener
     * Also adds slide listener to music player panel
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
        btn_backward.setOnClickListener(this);
        btn_forward.setOnClickListener(this);
        btn_play.setOnClickListener(this);

        // An empty click listener makes this overlay clickable, so taps on it are consumed instead
        // of reaching the controls underneath while it shows.
        pgPlayPauseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The button starts in the paused look; onResume or playback state events switch it to
        // playing.
        btn_play.showPaused();

        text_songName = findViewById(R.id.text_songName);
        text_songAlb = findViewById(R.id.text_songAlb);

        txt_bottom_SongName = findViewById(R.id.txt_bottom_SongName);
        txt_bottom_SongAlb = findViewById(R.id.txt_bottom_SongAlb);

        mLayout = findViewById(R.id.sliding_layout);

        slideBottomView = findViewById(R.id.slideBottomView);
        slideBottomView.setVisibility(View.VISIBLE);
        // Tapping the collapsed bar expands the full player.
        slideBottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayout.setPanelState(PanelState.EXPANDED);
            }
        });
        // Range stays zero until setCurrentSong sets it from a track's duration.
        audioPg.setMax(0);

        audioPg.setOnValueChangedListener(this);

        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Offset 0 means fully collapsed, so the mini bar is shown; offset 1 means fully
                // expanded, so it is hidden; offsets in between change nothing.
                if (slideOffset == 0) {
                    isExpand = false;
                    slideBottomView.setVisibility(View.VISIBLE);
                } else if (slideOffset > 0 && slideOffset < 1) {

                } else {
                    isExpand = true;
                    slideBottomView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {

                // Only EXPANDED counts as expanded; collapsed, hidden, anchored and dragging all
                // clear the flag.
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

        // The background step does nothing but post MixSongsCallback to the main thread.
        AsyncJob.doInBackground(
                () -> AsyncJob.doOnMainThread(new MixSongsCallback(this))
        );

        musicList = findViewById(R.id.musicList);
        adapterMusic = new MusicFeedAdapter(this, new ArrayList<MediaTrack>());

        // The current song's acapella is downloaded before it can be mixed with the tapped song.
        adapterMusic.setItemClickListener(song -> {
            // Download the acapella of the current song before mixing with the tapped one
            if (MainActivity.currentSong == null) return;
            // Files are named by media id plus ".mp3", so the current track with id 42 becomes
            // "42.mp3".
            String currentItemFileName = MainActivity.currentSong.getMediaId() + ".mp3";
            String tappedFileName = song.getMediaId() + ".mp3";
            Log.e("xxxxxxxxxxxxx", "Downloading");
            // The acapella goes into a MixesAcapella folder under the helper's download path; the
            // callback gets the tapped song and both file names to continue the mix.
            PRDownloader.download(MainActivity.currentSong.getAcapellaUrl(),
                    FileHelper.getDownloadPath(this),
                    "MixesAcapella/" + currentItemFileName)
                    .build().start(new MixDownloadCallback(this, song, tappedFileName, currentItemFileName));
        });
        // The adapter starts empty and is filled when the database query succeeds.
        musicList.setAdapter(adapterMusic);

        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        // The same placeholder is used while loading, for an empty uri and on failure, so an art
        // view never stays blank.
        builder.showImageOnLoading(R.drawable.album_art3)
                .showImageForEmptyUri(R.drawable.album_art3)
                .showImageOnFail(R.drawable.album_art3)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
        options = builder.build();

        // Hides the panel when nothing is playing yet; onCreate repeats this check after initViews
        // returns.
        if (MainActivity.currentSong == null) {
            mLayout.setPanelState(PanelState.HIDDEN);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            if (streamingManager != null) {
                // Events are received only between onStart and onStop, so a stopped screen does
                // not update views.
                streamingManager.setPlaybackListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart so the manager does not keep calling this screen
        // after it is stopped.
        if (streamingManager != null) streamingManager.removePlaybackListener(this);
    }

    /**
     * Only onSongChanged redraws the list row. Next and previous just update the player display.
     */
    @Override
    public void onSongChanged(int index, MediaTrack song) {
        // Updates the panel and slider before the row redraw, so the row reads the new current
        // song.
        setCurrentSong(song);
        refreshAdapterItem(song);
    }

    @Override
    public void onNextSong(int index, MediaTrack song) {
        // The player display follows the next track; the list row waits for state events to be
        // redrawn.
        setCurrentSong(song);
    }

    @Override
    public void onSeekRequested(int where) {
        // The position is passed straight to the manager, then progress updates are rescheduled so
        // the display follows the new position.
        streamingManager.seekTo(where);
        streamingManager.scheduleProgressUpdate();
    }

    @Override
    public void onPlaybackReset() {
        // Every time label shows "00.00" and both progress indicators return to zero, as before
        // any track was chosen.
        time_total_bottom.setText("00.00");
        time_total_slide.setText("00.00");
        time_progress_bottom.setText("00.00");
        time_progress_slide.setText("00.00");
        lineProgress.setLineProgress(0);
        audioPg.setValue(0);
    }

    @Override
    public void onPreviousSong(int index, MediaTrack song) {
        setCurrentSong(song);
    }

    @Override
    public void onProgressChanged(int currentTime) {
        // currentTime is in milliseconds, the same unit as the slider's maximum from
        // setCurrentSong.
        audioPg.setValue(currentTime);
        updateProgress(currentTime);
        // Stream usage is recorded on every progress tick for the current song.
        AppUtils.recordStreamUsage(this, MainActivity.currentSong);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        DebugLog.log("updatePlaybackState: ", "" + state);
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                // The loading overlay over the play button is shown only while buffering and
                // hidden in every other handled state.
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPlaying();
                if (MainActivity.currentSong != null) {
                    // The track's play state is updated before the row redraw so the adapter shows
                    // playing.
                    MainActivity.currentSong.setPlayState(PlaybackStateCompat.STATE_PLAYING);
                    refreshAdapterItem(MainActivity.currentSong);
                }
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPaused();
                if (MainActivity.currentSong != null) {
                    MainActivity.currentSong.setPlayState(PlaybackStateCompat.STATE_PAUSED);
                    refreshAdapterItem(MainActivity.currentSong);
                }
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPaused();
                // Stopping returns the slider to the start while the time labels keep their last
                // values.
                audioPg.setValue(0);
                if (MainActivity.currentSong != null) {
                    MainActivity.currentSong.setPlayState(PlaybackStateCompat.STATE_NONE);
                    refreshAdapterItem(MainActivity.currentSong);
                }
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                pgPlayPauseLayout.setVisibility(View.VISIBLE);
                if (MainActivity.currentSong != null) {
                    // While buffering, the row is drawn as not playing until STATE_PLAYING
                    // arrives.
                    MainActivity.currentSong.setPlayState(PlaybackStateCompat.STATE_NONE);
                    refreshAdapterItem(MainActivity.currentSong);
                }
                break;
            // STATE_NONE only resets the row; the button and overlay stay as they were.
            case PlaybackStateCompat.STATE_NONE:
                if (MainActivity.currentSong != null) {
                    MainActivity.currentSong.setPlayState(PlaybackStateCompat.STATE_NONE);
                    refreshAdapterItem(MainActivity.currentSong);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded player instead of leaving the screen.
        if (isExpand) {
            mLayout.setPanelState(PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
            // Passing 0 for both animations closes the screen without a transition.
            overridePendingTransition(0, 0);
            finish();
        }

    }
}
