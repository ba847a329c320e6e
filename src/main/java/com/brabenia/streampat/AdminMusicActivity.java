/*
 * Lists every row of the Music table, joined with its owner's user fields, and drives a
 * sliding-panel player for those tracks through a StreamingManager. onCreate binds views, sets up
 * the manager and starts the track fetch. When the fetch returns, the list fills the adapter, the
 * manager is set up again, a track that is already playing is restored, and loaded tracks with
 * status 0 are switched to status 1. Between onStart and onStop the manager reports back through
 * the PlaybackListener methods, which move the slider, time labels, play button and adapter row.
 * The current track and the queue are static fields of MainActivity, so other screens share them.
 */
package com.brabenia.streampat;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import com.arasthel.asyncjob.AsyncJob;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.activity.ProfileActivity;
import com.brabenia.streampat.adapters.MusicFeedAdapter2;
import com.brabenia.streampat.audiostreamer.DebugLog;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.audiostreamer.PlaybackListener;
import com.brabenia.streampat.audiostreamer.StreamingManager;
import com.brabenia.streampat.query.TrackCallback;
import com.brabenia.streampat.query.TrackFetcher;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.widgets.LineProgress;
import com.brabenia.streampat.widgets.PlayPauseView;
import com.brabenia.streampat.widgets.Slider;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AdminMusicActivity extends AppCompatActivity implements PlaybackListener,View.OnClickListener, Slider.OnValueChangedListener{

    private JsonParser parser = new JsonParser();
    private Toolbar toolbar;
    private TextView empty_tv,people_title_tv,empty_people_tv,uploads_tv,title_tv;
    /**
     * Tracks from the latest fetch. A song click installs this list as the shared queue, so it
     * stays null until onTracksLoaded runs.
     */
    private List<MediaTrack> listMusic;
    private SpinKitView spin_kit;
    /**
     * Set true in onCreate and false in onPause. Nothing else in this class reads it.
     */
    private boolean isRunning;
    private boolean iAmSubscribing,hasStartedSubscribing;
    private MusicFeedAdapter2 adapterMusic;
    private ListView musicList;
    private EditText search_et;
    private String userId,username,fullName,bio,profilePicture;
    private TinyDB tinyDB;
    private RecyclerView messages_rcv;
    private TextView subscibers_tv,username_tv,full_name_tv,balance_tv,bio_tv;
    private ImageView profile_iv,profile_iv_large;
    private LinearLayout balance_layout;
    private GoogleSignInClient mGoogleSignInClient;
    private Button subscribe_btn,buy_button,play_full_button;
    private ImageView image_songAlbumArtBlur,image_songAlbumArt,img_bottom_albArt;
    private Slider audioPg;
    private ImageView btn_forward,btn_backward;
    private PlayPauseView btn_play;
    private TextView text_songName,text_songAlb,txt_bottom_SongName,txt_bottom_SongAlb;
    private RelativeLayout pgPlayPauseLayout,slideBottomView;
    private SlidingUpPanelLayout mLayout;
    private StreamingManager streamingManager;
    /**
     * True while the sliding panel is fully expanded. onBackPressed uses it to collapse the panel
     * instead of leaving the screen.
     */
    private boolean isPlaying;
    private ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * Built in bindViews. All three album-art ImageViews use it with the same placeholder and
         * memory plus disk caching.
         */
        private DisplayImageOptions options;
        /**
         * A single listener instance is shared by every album-art load. It fades an image in on
         * first display and toggles the sibling progress spinner.
         */
        private ImageLoadingListener animateFirstListener = new AdminMusicActivity.FadeInImageListener();
    private LineProgress lineProgress;
    /**
     * Kept in step with the sliding panel by the slide listener and the state listener registered
     * in bindViews.
     */
    private boolean isExpand = false;
    private TextView time_progress_bottom,time_total_bottom,time_progress_slide,time_total_slide;
    private CardView action_cardview;
    private AppBarLayout app_bar_layout;

    private CollapsingToolbarLayout collapsingToolbar;

    /**
     * Runs only while the manager reports playback. It makes the manager's current track the
     * shared current song, copies the manager's play state onto it, and then redraws the player
     * and the matching list row. If nothing is playing, the panel keeps the state bindViews or
     * onCreate gave it.
     */
    private void restorePlayback() {
        if (streamingManager.isPlaying()) {
            MainActivity.currentSong = streamingManager.getCurrentTrack();
            if (MainActivity.currentSong != null) {
                MainActivity.currentSong.setPlayState(streamingManager.playState);
                prepareSong(MainActivity.currentSong);
                refreshMusicItem(MainActivity.currentSong);
            }
        }
    }

    /**
     * Called twice: once in onCreate before bindViews, because the click handlers use
     * streamingManager, and again after tracks load. Each call resets the queue to whatever
     * MainActivity.songQueue holds at that moment, enables auto-play and the notification, and
     * sets the intent the notification opens.
     */
    private void initStreamingManager() {
        streamingManager = StreamingManager.getInstance(this);
        streamingManager.setShowPlayerNotification(true);
        streamingManager.setQueue(MainActivity.songQueue);
        streamingManager.setAutoPlay(true);
        streamingManager.setPendingIntent(createPlayerIntent());
    }

    /**
     * The notification tap opens MainActivity with the action "openplayer" and
     * FLAG_ACTIVITY_CLEAR_TASK. It uses request code 0 and PendingIntent flags 0.
     */
    private PendingIntent createPlayerIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("openplayer");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    private void loadMusicList() {
        // A LEFT OUTER JOIN with no WHERE clause, so every Music row is returned. A track whose
        // owner has no Users row still appears, with null user fields.
        String  sql  = "SELECT Music.*, Users.username, Users.fullName, Users.profilePicture, Users.verified  FROM Music LEFT OUTER JOIN Users ON Users.userId = Music.ownerId  ";
        // TrackFetcher calls back with exactly one outcome. Both the empty and the failure
        // outcomes hide the spinner and show the empty-state text.
        TrackFetcher.fetchTracks(this, sql, new TrackCallback() {
            @Override
            public void onNoTracks() {
                empty_tv.setVisibility(View.VISIBLE);
                spin_kit.setVisibility(View.GONE);
            }

            @Override
            public void onFailure() {
                spin_kit.setVisibility(View.GONE);
                empty_tv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTracksLoaded(List<MediaTrack> list) {
                spin_kit.setVisibility(View.GONE);
                listMusic = list;
                adapterMusic.setMusicList(list);
                // Runs only after the list exists, so the manager and the adapter hold the same
                // track objects before playback is restored.
                initStreamingManager();
                restorePlayback();
                String validIds = "";
                // Joins the ids into a comma-separated list. For tracks 4 and 7 the loop builds
                // ",4,7", and substring(1) drops the leading comma to give "4,7".
                for (MediaTrack track : list) validIds += "," + track.getMediaId();
                validIds = validIds.substring(1);
                // The fragment starts at the table name and is handed to DatabaseRequests.update.
                // It flips only the loaded tracks that still have status 0, and the callback
                // ignores the result.
                String sql = "Music SET status = 1 WHERE musicId IN (" + validIds + ") AND status = 0";
                DatabaseRequests.update(AdminMusicActivity.this, sql, new ResultCallback() {
                    @Override
                    public void onResult(String result, int responseCode) {
                    }
                });
            }

        });
    }

    /**
     * Fills both the expanded-panel labels and the bottom-bar labels, and loads the art into all
     * three image views. It then decides whether the buy and full-play buttons show, and recolours
     * the UI from the track's bitmap.
     */
    private void updateSongInfo(MediaTrack song) {
        text_songName.setText(song.getMediaTitle());
        text_songAlb.setText(song.getMediaAlbum());

        txt_bottom_SongName.setText(song.getMediaTitle());
        txt_bottom_SongAlb.setText(song.getMediaAlbum());

        imageLoader.displayImage(song.getMediaArt(), image_songAlbumArtBlur, options, animateFirstListener);
        imageLoader.displayImage(song.getMediaArt(), image_songAlbumArt, options, animateFirstListener);
        imageLoader.displayImage(song.getMediaArt(), img_bottom_albArt, options, animateFirstListener);


        ArrayList<MediaTrack> paidItems = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        // The ids of tracks saved under the "localMetadata" key in TinyDB. A track whose id is in
        // this list counts as already held, so the purchase buttons stay hidden.
        ArrayList<Object> paidServicesResponse = new TinyDB(this).getList("localMetadata", MediaTrack.class);

        for (Object obj : paidServicesResponse) {
            MediaTrack service = (MediaTrack) obj;
            paidItems.add(service);
            ids.add(service.getMediaId());
        }

        // Both buttons appear only when the track id is not stored locally and the track's artist
        // is not the signed-in user. Owning the track, or having it stored, hides both.
        if (!ids.contains(song.getMediaId()) && !song.getArtistId().equals(User.getCurrentUser().getObjectId())) {
            buy_button.setVisibility(View.VISIBLE);
            play_full_button.setVisibility(View.VISIBLE);
        } else {
            buy_button.setVisibility(View.GONE);
            play_full_button.setVisibility(View.GONE);
        }

        Bitmap cachedImageBitmap = song.getImageBitmap();

        // When the bitmap is already cached on the track, the palette is applied at once.
        // Otherwise the image is downloaded off the UI thread.
        if (cachedImageBitmap == null) {

            // fetch the album art off the UI thread, then tint the UI with it
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {
                    final Bitmap bitmap = AppUtils.downloadBitmap(song.getMediaArt());
                    // Caches the downloaded bitmap on the track object. It also swaps the track
                    // into the first queue entry with the same media id, so later plays from the
                    // queue skip the download.
                    song.setImageBitmap(bitmap);
                    for (int i = 0; i < MainActivity.songQueue.size(); i++) {
                        if (MainActivity.songQueue.get(i).getMediaId().equals(song.getMediaId())) {
                            MainActivity.songQueue.set(i, song);
                            break;
                        }
                    }

                    // Palette generation and view changes must run on the UI thread, so the result
                    // is posted back. An IllegalArgumentException from applyPaletteColors is
                    // swallowed, which leaves the previous colours in place.
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            try{
                                applyPaletteColors(bitmap);
                            }catch (java.lang.IllegalArgumentException e){
                                // Non-blocking error
                            }

                        }
                    });

                }
            });

        } else {
            applyPaletteColors(cachedImageBitmap);
        }


    }

    private void refreshMusicItem(MediaTrack song) {
        adapterMusic.updateItem(song);
    }

    /**
     * Pause and resume follow the manager's own playing flag. The button icon is switched right
     * away, before any state callback arrives.
     */
    private void togglePlayback(View playButton) {
        if (streamingManager.isPlaying()) {
            streamingManager.pause();
            ((PlayPauseView) playButton).showPaused();
        } else {
            streamingManager.play(MainActivity.currentSong);
            ((PlayPauseView) playButton).showPlaying();
        }
    }

    /**
     * Reveals the panel as the collapsed bar if it was hidden. Playback and UI preparation run
     * only once the manager exists.
     */
    private void playSong(MediaTrack song) {
        if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        if (streamingManager != null) {
            streamingManager.play(song);
            prepareSong(song);
        }
    }

    @Override
    public void onSongChanged(int index, MediaTrack song) {
        prepareSong(song);
        refreshMusicItem(song);
    }

    @Override
    public void onNextSong(int index, MediaTrack song) {
        prepareSong(song);
    }
    @Override
    public void onSeekRequested(int position) {
        streamingManager.seekTo(position);
        // After a seek, progress reporting is rescheduled so that onProgressChanged keeps driving
        // the slider from the new position.
        streamingManager.scheduleProgressUpdate();
    }

    @Override
    public void onPlaybackReset() {
        // Returns every time label and both progress indicators to zero when the manager resets
        // playback.
        time_total_bottom.setText("00.00");
        time_total_slide.setText("00.00");
        time_progress_bottom.setText("00.00");
        time_progress_slide.setText("00.00");
        lineProgress.setLineProgress(0);
        audioPg.setValue(0);
    }

    @Override
    public void onPreviousSong(int index, MediaTrack song) {
        prepareSong(song);
    }

    /**
     * Expects a ProgressBar with id pg among the image view's siblings. If there is none, nothing
     * happens, and any exception, such as a parent that is not a View, is only printed.
     */
    private static void setProgressVisible(View imageView, boolean loadingDone) {
        try {
            View parent = (View) imageView.getParent();
            ProgressBar spinner = parent.findViewById(R.id.pg);
            if (spinner != null) {
                spinner.setVisibility(loadingDone ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTotalTime() {
        try {
            // The duration is passed straight to formatElapsedTime, which takes seconds. A
            // 215-second track is therefore shown as 3 minutes 35 seconds on both labels.
            String timeTotal = DateUtils.formatElapsedTime(MainActivity.currentSong.getMediaDuration());
            time_total_bottom.setText(timeTotal);
            time_total_slide.setText(timeTotal);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a position in milliseconds. The percentage uses whole seconds and integer division:
     * 45000 ms on a 180-second track gives 45 * 100 / 180 = 25. When milis equals the duration
     * value, or there is no current track, the labels show 00.00 and the bar shows 0.
     */
    private void updateProgress(int milis) {
        try {
            int currentProgress = 0;
            String progressTimeFormatted = "00.00";
            // Reloads the shared current song from the manager on every tick, so the UI follows
            // track changes the manager made on its own.
            MainActivity.currentSong = streamingManager.getCurrentTrack();
            if (MainActivity.currentSong != null) {
                if (milis != MainActivity.currentSong.getMediaDuration()) {
                    progressTimeFormatted = DateUtils.formatElapsedTime(milis / 1000);
                    long totalDuration = MainActivity.currentSong.getMediaDuration();
                    currentProgress = (int) ((milis / 1000) * 100 / totalDuration);
                }
            }
            time_progress_bottom.setText(progressTimeFormatted);
            time_progress_slide.setText(progressTimeFormatted);
            lineProgress.setLineProgress(currentProgress);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onProgressChanged(int milis) {
        // The slider works in milliseconds because prepareSong sets its maximum to duration *
        // 1000. Each tick also records stream usage for the current song through AppUtils.
        audioPg.setValue(milis);
        updateProgress(milis);
        AppUtils.recordStreamUsage(this, MainActivity.currentSong);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        DebugLog.log("updatePlaybackState: ", "" + state);

        // Each handled state stores a play state on the shared current song and redraws its list
        // row. Buffering shows the spinner overlay and stores STATE_NONE. Stopped and paused hide
        // the spinner and show the paused icon, and stopped also rewinds the slider. States not
        // listed here are ignored.
        switch (state){
            case PlaybackStateCompat.STATE_NONE:
                if (MainActivity.currentSong != null) {
                    MainActivity.currentSong.setPlayState(PlaybackStateCompat.STATE_NONE);
                    refreshMusicItem(MainActivity.currentSong);
                }
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPaused();
                audioPg.setValue(0);
                if (MainActivity.currentSong != null) {
                    MainActivity.currentSong.setPlayState(PlaybackStateCompat.STATE_NONE);
                    refreshMusicItem(MainActivity.currentSong);
                }
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPaused();
                if (MainActivity.currentSong != null) {
                    MainActivity.currentSong.setPlayState(PlaybackStateCompat.STATE_PAUSED);
                    refreshMusicItem(MainActivity.currentSong);
                }
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPlaying();
                if (MainActivity.currentSong != null) {
                    MainActivity.currentSong.setPlayState(PlaybackStateCompat.STATE_PLAYING);
                    refreshMusicItem(MainActivity.currentSong);
                }
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                pgPlayPauseLayout.setVisibility(View.VISIBLE);
                if (MainActivity.currentSong != null) {
                    MainActivity.currentSong.setPlayState(PlaybackStateCompat.STATE_NONE);
                    refreshMusicItem(MainActivity.currentSong);
                }
                break;
        }
    }


    /**
     * Order matters here. The current song is set first, because updateTotalTime reads
     * MainActivity.currentSong. Next the slider is rewound, with a maximum of the duration in
     * seconds times 1000, so a 215-second track gets 215000. Only then are the labels and art
     * filled.
     */
    private void prepareSong(MediaTrack song) {
        MainActivity.currentSong = song;
        audioPg.setValue(0);
        audioPg.setMin(0);
        int duration = Integer.valueOf(song.getMediaDuration());
        audioPg.setMax(duration * 1000);
        updateProgress(0);
        updateTotalTime();
        updateSongInfo(song);
    }

    private void applyPaletteColors(Bitmap bitmap) {
        // Palette runs asynchronously with at most 32 colours. The light muted swatch colours the
        // bottom bar and its text, and the dark muted swatch colours the toolbar and, on Lollipop
        // and later, the status bar. If either swatch is missing, the resulting
        // NullPointerException opens an error dialog instead of crashing.
        Palette.Builder palette = Palette.from(bitmap);
        palette.maximumColorCount(32);
        palette.generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette generated) {
                try{
                    generated.getVibrantSwatch();
                    generated.getLightVibrantSwatch();
                    generated.getDarkVibrantSwatch();
                    generated.getMutedSwatch();

                    Palette.Swatch bottomSwatch = generated.getLightMutedSwatch();
                    Palette.Swatch toolbarSwatch = generated.getDarkMutedSwatch();

                    slideBottomView.setBackgroundColor(bottomSwatch.getRgb());
                    txt_bottom_SongName.setTextColor(bottomSwatch.getTitleTextColor());
                    title_tv.setTextColor(bottomSwatch.getTitleTextColor());
                    txt_bottom_SongAlb.setTextColor(bottomSwatch.getBodyTextColor());
                    toolbar.setBackgroundColor(toolbarSwatch.getRgb());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Window window = getWindow();
                        // let the window draw the status bar background
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        // finally change the color
                        window.setStatusBarColor(toolbarSwatch.getRgb());
                    }

                }catch (NullPointerException e){
                    AppUtils.showErrorDialog("null color",e.getMessage(),AdminMusicActivity.this);
                }
            }
        });
    }

    /**
     * Looks up the player views and wires the controls to this activity. It also sets up the
     * sliding panel's listeners, the track adapter and the image options. It must run before
     * loadMusicList, whose callback writes into adapterMusic.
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

        btn_backward.setOnClickListener(this);
        btn_forward.setOnClickListener(this);
        btn_play.setOnClickListener(this);

        // The empty click handler stops taps on the buffering overlay from reaching the controls
        // beneath it.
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

        // The slider starts with a maximum of 0 until prepareSong sets one from a track's
        // duration.
        audioPg.setMax(0);
        audioPg.setOnValueChangedListener(this);

        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // An offset of 0 means collapsed, so the bottom bar shows. An offset of 1 means
                // expanded, so the bar hides. Values strictly between leave the bar as it is, to
                // avoid flicker mid-drag.
                if(slideOffset==0){
                    AdminMusicActivity.this.isExpand = false;
                    slideBottomView.setVisibility(View.VISIBLE);
                }else if(slideOffset>0 && slideOffset< 1){
                    // still sliding: leave the bottom bar as it is
                }else{
                    AdminMusicActivity.this.isExpand = true;
                    slideBottomView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Any final state other than EXPANDED, such as HIDDEN or ANCHORED, counts as not
                // expanded for the back button.
                switch (newState){
                    case COLLAPSED:
                        AdminMusicActivity.this.isExpand = false;
                        break;
                    case EXPANDED:
                        AdminMusicActivity.this.isExpand = true;
                        break;
                    default:
                        AdminMusicActivity.this.isExpand = false;
                }
            }
        });

        musicList = findViewById(R.id.musicList);
        adapterMusic = new MusicFeedAdapter2(this, new ArrayList<MediaTrack>());
        adapterMusic.setClickListener(new MusicFeedAdapter2.OnSongClickListener() {
            @Override
            public void onSongClick(MediaTrack song) {
                // Clicking a song makes the loaded list both the shared queue and the manager's
                // queue before playing it, so next and previous move through this list.
                MainActivity.songQueue = listMusic;
                streamingManager.setQueue(listMusic);
                playSong(song);
            }
        });
        musicList.setAdapter(adapterMusic);

        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.showImageOnLoading(R.drawable.album_art3);
        optionsBuilder.showImageForEmptyUri(R.drawable.album_art3);
        optionsBuilder.showImageOnFail(R.drawable.album_art3);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.considerExifParams(true);
        optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        options = optionsBuilder.build();

        // With no current song the panel starts hidden. playSong later brings it back as the
        // collapsed bar.
        if(MainActivity.currentSong == null){
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Previous and next go straight to the manager. The UI updates when the resulting
            // onSongChanged, onNextSong or onPreviousSong callback arrives.
            case R.id.btn_backward:
                streamingManager.playPrevious();
                break;
            case R.id.btn_forward:
                streamingManager.playNext();
                break;
            case R.id.btn_play:
                // Play or pause is ignored until some track has become the current song.
                if(MainActivity.currentSong!=null){
                    togglePlayback(v);
                }
                break;
            case R.id.get_full_access_btn:
                // After a plan is chosen, the callback stops playback, shows a toast and replays
                // the current song from the start. It also collapses the panel if it was expanded.
                MainActivity.requestPlanSelection(spin_kit, this,()->{
                    streamingManager.stop();
                    AppUtils.showLongToast(this,"success");
                    playSong(MainActivity.currentSong);
                    if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                });
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // The first back press collapses an expanded player. Otherwise the activity closes with no
        // transition animation.
        if(isExpand){
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }else{
            super.onBackPressed();
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call order matters: the manager is set up before bindViews because click handlers use
        // it, and bindViews comes before loadMusicList because its callback fills the adapter.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_music_admin);

        toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        empty_tv = findViewById(R.id.empty_tv);
        empty_people_tv = findViewById(R.id.empty_people_tv);
        people_title_tv = findViewById(R.id.people_title_tv);
        search_et = findViewById(R.id.search_et);
        spin_kit = findViewById(R.id.spin_kit);
        title_tv = findViewById(R.id.title_tv);

        buy_button = findViewById(R.id.buy_button);
        play_full_button = findViewById(R.id.play_full_button);

        buy_button.setOnClickListener(this);

        tinyDB = new TinyDB(this);
        isRunning = true;

        toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        tinyDB = new TinyDB(this);

        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        spin_kit = findViewById(R.id.spin_kit);

        balance_layout = findViewById(R.id.balance_layout);
        uploads_tv = findViewById(R.id.uploads_tv);
        subscibers_tv = findViewById(R.id.subscibers_tv);
        balance_tv = findViewById(R.id.balance_tv);
        uploads_tv =  findViewById(R.id.uploads_tv);
        title_tv =  findViewById(R.id.title_tv);

        initStreamingManager();
        bindViews();
        loadMusicList();

        // If a song was already current when the screen opened, its labels, art and colours are
        // filled right away. The slider and times wait for prepareSong.
        if(MainActivity.currentSong == null){
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }else{
            updateSongInfo(MainActivity.currentSong);
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        menu.findItem( R.id.go_to_edit);

        return true;
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For go_to_edit, the first if finishes this screen, and the later else-if on the same id
        // also starts EditProfileActivity.
        int id = item.getItemId();
        if(id == R.id.go_to_edit) {
            finish();
        }

        if (id == R.id.action_logout) {


            // Sign-out happens only from the dialog's positive button, through
            // ProfileActivity.signOutGoogle. Cancel just closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Log out");
            builder.setMessage("Are you sure you want to log out?");

            //if user confirms, he is signed out
            builder.setPositiveButton("Log out", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ProfileActivity.signOutGoogle(AdminMusicActivity.this);
                }
            });

            //if user selects "no", just cancel this dialog and continue with app
            builder.setNegativeButton(android.R.string.cancel, null);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }else if (id == R.id.go_to_edit) {
            AppUtils.startActivity(this,EditProfileActivity.class);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        isRunning = false;
    }


    @Override
    public void onStart() {
        // Playback callbacks reach this screen only while it is started. The listener registered
        // here is removed in onStop.
        super.onStart();
        try {
            if (streamingManager != null) {
                streamingManager.setPlaybackListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here means callbacks never touch views while the activity is stopped. The
        // next onStart registers the listener again.
        if (streamingManager != null) streamingManager.removePlaybackListener(this);
    }

    /**
     * Fades an image in over 1000 ms only the first time its URI is shown. Seen URIs go into a
     * static synchronized list, shared by all instances, that is never cleared.
     */
    private static class FadeInImageListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 1000);
                    displayedImages.add(imageUri);
                }
            }
            // The sibling spinner is hidden whether or not a bitmap arrived. onLoadingStarted
            // shows it, and onLoadingFailed hides it.
            setProgressVisible(view, true);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            setProgressVisible(view, false);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            setProgressVisible(view, true);
        }
    }

}
