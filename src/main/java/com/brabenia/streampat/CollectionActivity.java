/*
 * Shows one music collection: it reads the collection's details from the launching intent, shows
 * any track list cached by TinyDB from an earlier visit, then fetches the tracks with an SQL query
 * through TrackFetcher and caches the result again. Playback runs through the StreamingManager
 * held in MainActivity.audioPlayer, with MainActivity.currentSong and MainActivity.songQueue as
 * static state shared with other screens. The activity registers itself as the player's
 * PlaybackListener from onStart to onStop and mirrors each callback into a sliding-up player
 * panel, which shows titles, progress, play state, lyrics, vote state, purchase buttons and
 * colours taken from the album art. onCreate must find the buttons and labels that bindViews
 * writes to before it calls bindViews.
 */
package com.brabenia.streampat;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.tntkhang.fullscreenimageview.library.FullScreenImageViewActivity;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.activity.ProfileActivity;
import com.brabenia.streampat.adapters.MusicFeedAdapter2;
import com.brabenia.streampat.audiostreamer.DebugLog;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.audiostreamer.PlaybackListener;
import com.brabenia.streampat.audiostreamer.StreamingManager;
import com.brabenia.streampat.dialogs.PayAlbumDialog;
import com.brabenia.streampat.dialogs.ProfileDialog;
import com.brabenia.streampat.dialogs.SignUpDialog;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.image.ProgressImageListener;
import com.brabenia.streampat.query.TrackCallback;
import com.brabenia.streampat.query.TrackFetcher;
import com.brabenia.streampat.widgets.CircleImageView;
import com.brabenia.streampat.widgets.LineProgress;
import com.brabenia.streampat.widgets.PlayPauseView;
import com.brabenia.streampat.widgets.Slider;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.arasthel.asyncjob.AsyncJob;
import jp.wasabeef.glide.transformations.BlurTransformation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Receives player callbacks through PlaybackListener, handles clicks from most views in one
 * onClick switch on the view id, and listens for value changes on the audioPg slider.
 */
public class CollectionActivity extends AppCompatActivity implements PlaybackListener, View.OnClickListener, Slider.OnValueChangedListener {

    private TextView time_progress_slide;
    private TextView time_progress_bottom;
    private Context context;
    private ListView musicList;
    private DisplayImageOptions options;
    private TextView empty_tv;
    private TextView subscibers_tv;
    /**
     * All are filled from intent extras in onCreate; verified and forStream are compared with "1"
     * without a null check, so the launching intent must supply both.
     */
    private String fullName, collectionId, collectionName, artistId, verified, collectionAlbumArt, username;
    private SpinKitView spin_kit;
    private TextView playlist_label, subscriber_label_tv, release_date_tv, full_name_tv, username_tv;
    private TextView text_songName, text_songAlb, time_total_slide, time_total_bottom;
    /**
     * True only while the sliding panel is fully expanded; onBackPressed reads it to collapse the
     * panel instead of leaving the screen.
     */
    private boolean isExpand = false;
    private LineProgress lineProgress;
    private CircleImageView image_songAlbumArt;
    private ImageView image_songAlbumArtBlur, img_bottom_albArt;
    private Slider audioPg;
    private SlidingUpPanelLayout mLayout;
    private Button buy_collection_btn, buy_button, buy_full_album, get_full_access_btn;
    private RelativeLayout pgPlayPauseLayout, slideBottomView, toolbar_relative_layout;
    private PlayPauseView btn_play;
    private ImageView btn_backward, btn_forward;
    private TextView txt_bottom_SongName, txt_bottom_SongAlb, details_tv, comments_tv, likes_tv, dislikes_tv, lyrics_tv;
    private LinearLayout lyrics_layout, comments_layout, likes_layout, dislikes_layout;
    private MusicFeedAdapter2 adapterMusic;
    private StreamingManager streamingManager;
    /**
     * Shared Universal Image Loader instance; every displayImage call here passes the same options
     * and progress listener.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageLoadingListener animateFirstListener = new ProgressImageListener();
    /**
     * Spins the round album art while music plays; it is paused or started alongside the player in
     * togglePlayPause, onClick and onResume.
     */
    private ObjectAnimator imageViewObjectAnimator;

    private String profilePicture, price, releaseDate, forStream;

    private Toolbar toolbar;
    private JsonParser parser = new JsonParser();
    /**
     * Primary colour applied to the toolbar once the app bar is fully collapsed.
     */
    private int color;
    private Button play_full_button;
    private FloatingActionButton fab;
    private AppBarLayout app_bar_layout;
    private CollapsingToolbarLayout collapsingToolbar;
    private TinyDB tinyDB;
    /**
     * Tracks of this collection, taken from the cache or the fetch; playCollection and the row
     * click listener install it as the global queue.
     */
    private List<MediaTrack> listMusic;
    private ViewFlipper view_flipper;
    private ImageView more_iv, instrumental_iv;
    private Animation expandIn;
    private ImageView dislikes_iv, profile_iv, profile_iv_large, like_iv, verified_iv, collectionAlbumArt_iv;
    private ScrollView lyrics_scrollview;
    private CardView action_cardview;

    /**
     * Selects every track of the collection together with its owner's name, picture and verified
     * flag (joined from Users) and the collection price (joined from Collections); collectionId is
     * placed inside a quoted literal after backslashes are doubled and single quotes doubled, so
     * an id like a'b becomes 'a''b'.
     */
    private void loadSongs() {
        String sql = "SELECT Music.*, Users.username, Users.fullName, Users.profilePicture , Users.verified , Collections.price FROM Music LEFT OUTER JOIN Users ON Users.userId = Music.ownerId LEFT OUTER JOIN Collections ON Music.collectionId = Collections.collectionId WHERE Music.collectionId = '" + String.valueOf(collectionId).replace("\\", "\\\\").replace("'", "''") + "'";
        // On success the fetched list replaces the adapter contents, playback starts if idle, and
        // the list is cached; failure and an empty result only hide the spinner and show a toast.
        TrackFetcher.fetchTracks(this, sql, new TrackCallback() {
            @Override
            public void onTracksLoaded(List<MediaTrack> tracks) {
                spin_kit.setVisibility(View.GONE);
                listMusic = tracks;
                adapterMusic.setMusicList(tracks);
                // playCollection starts playback only when nothing is playing;
                // restoreStreamingState then syncs the panel and list row only if the manager
                // already reports playing.
                playCollection();
                restoreStreamingState();

                // TinyDB stores an ArrayList of Object, so the tracks are copied into one;
                // onCreate reads the same key back as MediaTrack instances.
                ArrayList<Object> mediaTrackArrayList = new ArrayList<>();
                mediaTrackArrayList.addAll(tracks);
                tinyDB.putList("localCollection" + collectionId, mediaTrackArrayList);
            }

            @Override
            public void onFailure() {
                Toast.makeText(CollectionActivity.this, R.string.error_loading_all_songs, Toast.LENGTH_LONG).show();
                spin_kit.setVisibility(View.GONE);
            }

            @Override
            public void onNoTracks() {
                spin_kit.setVisibility(View.GONE);
                Toast.makeText(CollectionActivity.this, "No songs found in this album", Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Fills both the expanded panel and the bottom bar for one track and sets its lyrics, art,
     * counters, vote state and purchase buttons, then tints the panel from the art; called by
     * updateNowPlaying and onResume, and it relies on options built in bindViews.
     */
    private void showSong(final MediaTrack song) {

        text_songName.setText(song.getMediaTitle());
        text_songAlb.setText(song.getMediaArtist());
        txt_bottom_SongName.setText(song.getMediaTitle());
        txt_bottom_SongAlb.setText(song.getMediaArtist());
        details_tv.setText(song.getDetails());

        // Tapping the artist name opens that artist's profile, passing the track's artist id,
        // name, picture and bio.
        text_songAlb.setOnClickListener(v -> {

            Intent intent = new Intent(CollectionActivity.this, ProfileActivity.class);
            intent.putExtra("userId", song.getArtistId());
            intent.putExtra("hasUploaded", "1");
            intent.putExtra("publicPlaylist", "1");
            intent.putExtra("username", song.getMediaArtist());
            intent.putExtra("profilePicture", song.getArtistProfilePicture());
            intent.putExtra("bio", song.getArtistBio());
            startActivity(intent);
        });
        // setTextAppearance(int) exists only from API 23, so older devices keep the current style;
        // the colour is set to white after it because a text appearance can also change the text
        // colour.
        if (!song.getLyrics().isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                lyrics_tv.setTextAppearance(R.style.mainTextStyle);
            }
            lyrics_tv.setTextColor(getResources().getColor(R.color.white));
            lyrics_tv.setText(song.getLyrics());

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                lyrics_tv.setTextAppearance(R.style.secTextStyle);
            }
            lyrics_tv.setTextColor(getResources().getColor(R.color.white));
            lyrics_tv.setText("Lyrics unavailable for this song");
        }
        imageLoader.displayImage(song.getMediaArt(), image_songAlbumArt, options, animateFirstListener); // for playing fragment
        imageLoader.displayImage(song.getMediaArt(), img_bottom_albArt, options, animateFirstListener); // for music stream panel
        // Each counter is shown only when positive; INVISIBLE keeps the space so the row does not
        // shift between tracks.
        if (song.getCommentsCount() > 0) {
            comments_tv.setVisibility(View.VISIBLE);
            comments_tv.setText(song.getCommentsCount() + "");
        } else {
            comments_tv.setVisibility(View.INVISIBLE);
        }

        if (song.getLikes() > 0) {
            likes_tv.setVisibility(View.VISIBLE);
            likes_tv.setText(song.getLikes() + "");
        } else {
            likes_tv.setVisibility(View.INVISIBLE);
        }

        if (song.getDislikes() > 0) {
            dislikes_tv.setVisibility(View.VISIBLE);
            dislikes_tv.setText(song.getDislikes() + "");
        } else {
            dislikes_tv.setVisibility(View.INVISIBLE);
        }


        // updateVoteState marks the side the user voted on, and updateVoteButtons then disables
        // the opposite side.
        updateVoteState(like_iv, likes_tv, likes_layout, song.getLikedUsers());
        updateVoteState(dislikes_iv, dislikes_tv, dislikes_layout, song.getDisLikedUsers());
        updateVoteButtons(song);


        // Purchase buttons: a playable track hides both single-track buttons; otherwise a track
        // whose collectionId is not the text "null" offers the album purchase unless forStream is
        // "1", and a standalone track offers buy and play-full, e.g. collectionId "null" and not
        // playable shows buy_button and play_full_button.
        if (AppUtils.canPlayMusic(song)) {
            buy_button.setVisibility(View.GONE);
            play_full_button.setVisibility(View.GONE);
        } else {
            if (!song.getCollectionId().equalsIgnoreCase("null")) {
                buy_full_album.setVisibility(View.VISIBLE);
                buy_button.setVisibility(View.GONE);
                play_full_button.setVisibility(View.GONE);
                if (forStream.equals("1")) {
                    buy_full_album.setVisibility(View.GONE);
                }
            } else {
                buy_full_album.setVisibility(View.GONE);
                buy_button.setVisibility(View.VISIBLE);
                play_full_button.setVisibility(View.VISIBLE);
            }
        }
        // A track already flagged as playing temporarily in full never offers play-full, whichever
        // branch ran above.
        if (song.getPlayingTemporaryFull() == 1) {
            play_full_button.setVisibility(View.GONE);
        }
        // for big background art
        Glide.with(getApplicationContext())
                .load(song.getMediaArt())
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(60)))
                .into(image_songAlbumArtBlur);


        // The decoded art is kept on the track; when missing it is downloaded off the main thread,
        // stored on the track and written back to the queue, then the palette is applied on the
        // main thread.
        final Bitmap songArtBitmap = song.getImageBitmap();
        if (songArtBitmap == null) {
            AsyncJob.doInBackground(() -> {
                final Bitmap image = AppUtils.downloadBitmap(song.getMediaArt());
                song.setImageBitmap(image);
                // Replaces the first queue entry with the same media id so later showSong calls
                // for that track reuse the bitmap instead of downloading it again.
                for (int i = 0; i < MainActivity.songQueue.size(); i++) {
                    if (MainActivity.songQueue.get(i).getMediaId().equals(song.getMediaId())) {
                        MainActivity.songQueue.set(i, song);
                        break;
                    }
                }
                AsyncJob.doOnMainThread(() -> {
                    try {
                        // Palette.from throws IllegalArgumentException for a null or recycled
                        // bitmap, so a failed download leaves the panel colours unchanged.
                        applyPaletteColors(image);
                    } catch (IllegalArgumentException e) {
                        //Do nothing.
                    }
                });
            });
        } else {
            applyPaletteColors(songArtBitmap);
        }
    }

    /**
     * Starts the collection from its first track only when the player exists, is not playing and
     * the list is loaded; the list must be non-empty, as get(0) throws on an empty list.
     */
    private void playCollection() {


        // The loaded list becomes the shared queue in MainActivity and the player's queue, with
        // autoplay on so the following tracks play in turn.
        if (streamingManager != null && !streamingManager.isPlaying() && listMusic != null) {// no music played before or after being stopped remotely
            MainActivity.songQueue = listMusic;
            streamingManager.setQueue(listMusic);
            streamingManager.setAutoPlay(true);
            playSong(listMusic.get(0));
        } else if (streamingManager == null) {
            Log.e("dsdsf", "streming manager is null");
        }
    }

    /**
     * v must be the PlayPauseView; resuming plays MainActivity.currentSong rather than the head of
     * the queue, and the rotating art follows the same state.
     */
    private void togglePlayPause(View v) {
        if (streamingManager.isPlaying()) {
            streamingManager.pause();
            ((PlayPauseView) v).showPaused();
            imageViewObjectAnimator.pause();

        } else {
            streamingManager.play(MainActivity.currentSong);
            ((PlayPauseView) v).showPlaying();
            imageViewObjectAnimator.start();
        }
    }

    /**
     * Plays a track and refreshes the panel; a hidden panel is first brought to its collapsed bar
     * so the player controls become visible.
     */
    private void playSong(MediaTrack song) {
        Log.e("jhlkulhl", song.getMediaUrl() + "");
        Log.e("jhlkulhl", song.getFullTrackUrl() + "");
        Log.e("jhlkulhl", song.getPreviewUrl() + "");

        if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        if (streamingManager != null) {
            streamingManager.play(song);
            updateNowPlaying(song);
        }
    }


    /**
     * Replaces the buy button's layout params with wrap-content ones and margins of 10 dp on three
     * sides and 60 dp at the bottom, so any params from the layout file are discarded.
     */
    private void adjustBuyButtonMargin() {
        // sliding up panel layout
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(AppUtils.dpToPx(this, 10), AppUtils.dpToPx(this, 10), AppUtils.dpToPx(this, 10), AppUtils.dpToPx(this, 60));
        buy_collection_btn.setLayoutParams(params);
    }

    /**
     * Media durations are in seconds, which formatElapsedTime expects, e.g. 215 shows as 03:35;
     * both the bottom bar and the expanded panel get the same text.
     */
    private void updateTotalTime() {
        try {
            String songDuration = DateUtils.formatElapsedTime(MainActivity.currentSong.getMediaDuration());
            time_total_bottom.setText(songDuration);
            time_total_slide.setText(songDuration);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the position in milliseconds, converts it to seconds for the label and computes a
     * whole-number percentage for the line bar, e.g. 90000 ms of a 180 s track gives 90 s, 01:30
     * and 90 * 100 / 180 = 50.
     */
    private void updateProgress(int progress) {
        try {
            String current_progress = "00.00";
            int progRatio = 0;
            // Re-reads the current track from the player on each call, so the shared currentSong
            // follows the player even after queue changes made elsewhere.
            MainActivity.currentSong = streamingManager.getCurrentTrack();
            if (MainActivity.currentSong != null) {
                if (progress != MainActivity.currentSong.getMediaDuration()) {
                    progress = progress / 1000;
                    current_progress = DateUtils.formatElapsedTime(progress);
                    try {
                        // Integer division by a zero duration throws ArithmeticException; the
                        // toast and early return leave the labels and bar untouched for that tick.
                        progRatio = (int) (progress * 100 / MainActivity.currentSong.getMediaDuration());
                    } catch (ArithmeticException e) {
                        AppUtils.showLongToast(context, "Error playing song");
                        Log.e("sdddddddd", "duration is zero");
                        return;
                    }
                }
            }
            // When there is no current track the defaults "00.00" and 0 are shown.
            time_progress_bottom.setText(current_progress);
            time_progress_slide.setText(current_progress);
            lineProgress.setLineProgress(progRatio);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * votesString is a comma-separated list of user ids; if it contains the current user's id the
     * widgets stop being clickable and turn green, otherwise they are clickable and white, e.g.
     * "u1,u2" with the user u2 gives green.
     */
    private void updateVoteState(ImageView voteIcon, TextView voteValue, LinearLayout voteLayout, String votesString) {
        List<String> votesStringArr = Arrays.asList(votesString.split(","));
        if (votesStringArr.contains(User.getCurrentUser().getObjectId())) {
            voteLayout.setClickable(false);
            voteIcon.setClickable(false);
            voteValue.setClickable(false);
            voteIcon.setColorFilter(getResources().getColor(R.color.md_green_500));
            voteValue.setTextColor(getResources().getColor(R.color.md_green_500));
        } else {
            voteLayout.setClickable(true);
            voteIcon.setClickable(true);
            voteValue.setClickable(true);
            voteIcon.setColorFilter(getResources().getColor(R.color.white));
            voteValue.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /*
     * Updates the song elements when the music changes: progress, duration, titles and album art.
     */
    private void updateNowPlaying(MediaTrack song) {
        // update playing song object
        MainActivity.currentSong = song;
        // Minimum 0 and maximum in milliseconds (seconds times 1000, e.g. 180 becomes 180000),
        // matching the positions onProgressChanged passes to setValue.
        audioPg.setValue(0);
        audioPg.setMin(0);
        audioPg.setMax(Integer.valueOf(song.getMediaDuration()) * 1000);
        // Resets the elapsed labels and bar before the new total time and track details are
        // written.
        updateProgress(0);
        updateTotalTime();
        // update all texts and song album arts
        showSong(song);

    }

    /**
     * Generates up to 32 colours asynchronously; the dark muted swatch tints the art border, the
     * back arrow and the overflow icon, and the light muted swatch sets the art shadow.
     */
    private void applyPaletteColors(Bitmap image) {
        Palette.Builder paletteBuilder = Palette.from(image);
        paletteBuilder.maximumColorCount(32);
        paletteBuilder.generate(
                palette -> {
                    try {
                        Palette.Swatch vibrant = palette.getVibrantSwatch();
                        Palette.Swatch vibrantLight = palette.getLightVibrantSwatch();
                        Palette.Swatch vibrantDark = palette.getDarkVibrantSwatch();
                        Palette.Swatch lyricsVibrant = palette.getMutedSwatch();
                        Palette.Swatch shadowColor = palette.getLightMutedSwatch();
                        Palette.Swatch imageBorderColor = palette.getDarkMutedSwatch();

                        // Any swatch can be null when the image has no colour of that profile; the
                        // caught NullPointerException then skips the remaining tinting for this
                        // image.
                        image_songAlbumArt.setBorderColor(imageBorderColor.getRgb());
                        image_songAlbumArt.setShadowColor(shadowColor.getRgb());

                        // The back-arrow drawable comes from another module's resources and is
                        // wrapped so the tint can be applied before it becomes the up indicator.
                        Drawable upArrow = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), com.flutterwave.raveandroid.R.drawable.ic_arrow_back_black_24dp, null));
                        DrawableCompat.setTint(upArrow, imageBorderColor.getRgb());
                        getSupportActionBar().setHomeAsUpIndicator(upArrow);
                        toolbar.getOverflowIcon().setTint(imageBorderColor.getRgb());


                    } catch (NullPointerException e) {
                    }
                });
    }

    // disable vote button if liked or disliked

    private void updateVoteButtons(MediaTrack mediaTrack) {
        //disable dislike_tv, dislike_layout, dislike_iv
        List<String> likesArr = Arrays.asList(mediaTrack.getLikedUsers().split(","));
        // Having liked the track disables the dislike controls; unlike updateVoteState this uses
        // setEnabled, so the change also affects the views' enabled appearance.
        if (likesArr.contains(User.getCurrentUser().getObjectId())) {
            dislikes_iv.setEnabled(false);
            dislikes_layout.setEnabled(false);
            dislikes_tv.setEnabled(false);

        } else {
            dislikes_iv.setEnabled(true);
            dislikes_layout.setEnabled(true);
            dislikes_tv.setEnabled(true);
        }
        // disable likes_tv, likes_layout, like_iv
        List<String> dislikesArr = Arrays.asList(mediaTrack.getDisLikedUsers().split(","));
        // Having disliked the track disables the like controls; a user present in both lists gets
        // both sides disabled.
        if (dislikesArr.contains(User.getCurrentUser().getObjectId())) {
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
     * Binds the player panel and list and writes labels from the intent extras; onCreate must read
     * the extras and find buy_collection_btn and playlist_label first, since they are used here
     * before any lookup in this method.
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
        buy_full_album = findViewById(R.id.buy_full_album);
        full_name_tv.setText(fullName);
        username_tv.setText("@" + username);
        // The price text is inserted as received, e.g. price "500" gives "BUY sh 500".
        buy_collection_btn.setText("BUY sh " + price);
        buy_full_album.setText("BUY ALBUM sh " + price);
        playlist_label.setText(collectionName);
        buy_collection_btn.setOnClickListener(this);
        btn_backward.setOnClickListener(this);
        btn_forward.setOnClickListener(this);
        btn_play.setOnClickListener(this);
        // A no-op listener makes the buffering overlay clickable, so taps on it are consumed
        // instead of reaching the controls beneath it.
        pgPlayPauseLayout.setOnClickListener((View v) -> {
        });
        // Starts in the paused look; onPlaybackStateChanged and onResume switch it once the player
        // reports playing.
        btn_play.showPaused();

        text_songName = findViewById(R.id.text_songName);
        text_songAlb = findViewById(R.id.text_songAlb);
        txt_bottom_SongName = findViewById(R.id.txt_bottom_SongName);
        txt_bottom_SongAlb = findViewById(R.id.txt_bottom_SongAlb);
        mLayout = findViewById(R.id.sliding_layout);
        slideBottomView = findViewById(R.id.slideBottomView);
        slideBottomView.setVisibility(View.VISIBLE);
        // Tapping the collapsed bar opens the full player.
        slideBottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });
        // Maximum stays 0 until updateNowPlaying sets it from a track's duration.
        audioPg.setMax(0);
        audioPg.setOnValueChangedListener(this);

        // At offset 0 the panel is collapsed and the bottom bar is shown; at offset 1 it is
        // expanded and the bar is hidden; offsets in between leave the bar as it was during a
        // drag.
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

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
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Every state other than EXPANDED, including hidden, anchored and dragging, counts
                // as not expanded for onBackPressed.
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
        adapterMusic = new MusicFeedAdapter2(context, new ArrayList<>());
        // Tapping a row installs this collection as the shared queue and calls
        // MainActivity.initPlayer before playing the chosen track.
        adapterMusic.setClickListener(track -> {
            MainActivity.songQueue = listMusic;
            MainActivity.initPlayer();
            playSong(track);
        });

        musicList.setAdapter(adapterMusic);


        // Uses one placeholder for loading, empty and failed URLs, caches in memory and on disk,
        // honours EXIF rotation, and decodes to RGB_565, which uses 2 bytes per pixel instead of
        // 4.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.album_art3);
        builder.showImageForEmptyUri(R.drawable.album_art3);
        builder.showImageOnFail(R.drawable.album_art3);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        options = builder.build();

        imageLoader.displayImage(profilePicture, profile_iv, options, animateFirstListener);
        imageLoader.displayImage(collectionAlbumArt, collectionAlbumArt_iv, options, animateFirstListener);

        // With nothing ever played the player panel starts hidden.
        if (MainActivity.currentSong == null) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }

    }


    /**
     * When the player is already playing, copies its play state onto the current track and
     * refreshes the panel and the track's list row so the row shows the right playback icon.
     */
    private void restoreStreamingState() {

        if (streamingManager != null && streamingManager.isPlaying()) {
            MainActivity.currentSong = streamingManager.getCurrentTrack();
            if (MainActivity.currentSong != null) {
                MainActivity.currentSong.setPlayState(streamingManager.playState);
                updateNowPlaying(MainActivity.currentSong);
                refreshSongInList(MainActivity.currentSong);
            }
        }

    }

    public void refreshSongInList(MediaTrack track) {
        adapterMusic.updateItem(track);
    }

    public void showMusicList(final List<MediaTrack> songs) {
        spin_kit.setVisibility(View.GONE);
        adapterMusic.setMusicList(songs);
    }


    /**
     * A song change refreshes the list row as well; onNextSong and onPreviousSong update only the
     * panel.
     */
    @Override
    public void onSongChanged(int songIndex, MediaTrack song) {
        updateNowPlaying(song);
        refreshSongInList(song);
    }

    @Override
    public void onNextSong(int songIndex, MediaTrack song) {
        updateNowPlaying(song);
    }


    @Override
    public void onSeekRequested(int pos) {
        streamingManager.seekTo(pos);
        // resume follows seekTo so a seek made while paused also starts playback.
        streamingManager.resume(); // ensures that seeking will play at request, if paused
    }

    /**
     * Puts placeholder text in all four time labels and zeroes both progress bars.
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
    public void onPreviousSong(int songIndex, MediaTrack song) {
        updateNowPlaying(song);
    }

    /**
     * pos is in milliseconds; each tick updates the slider and labels and also calls
     * AppUtils.recordStreamUsage for the current track, so that call runs as often as the player
     * reports progress.
     */
    @Override
    public void onProgressChanged(int pos) {
        audioPg.setValue(pos);
        updateProgress(pos);
        AppUtils.recordStreamUsage(this, MainActivity.currentSong);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        DebugLog.log("updatePlaybackState: ", "" + state);
        // Playing, paused and stopped hide the buffering overlay; stopped and buffering store
        // STATE_NONE on the track instead of the reported state, so its list row shows no playing
        // icon; states not listed are ignored.
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPlaying();
                if (MainActivity.currentSong != null) {
                    MainActivity.currentSong.setPlayState(state);
                    refreshSongInList(MainActivity.currentSong);
                }
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPaused();
                if (MainActivity.currentSong != null) {
                    MainActivity.currentSong.setPlayState(state);
                    refreshSongInList(MainActivity.currentSong);
                }
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
                btn_play.showPaused();
                audioPg.setValue(0);
                if (MainActivity.currentSong != null) {
                    MainActivity.currentSong.setPlayState(PlaybackStateCompat.STATE_NONE);
                    refreshSongInList(MainActivity.currentSong);
                }
                break;
            case PlaybackStateCompat.STATE_NONE:
                if (MainActivity.currentSong != null) {
                    MainActivity.currentSong.setPlayState(state);
                    refreshSongInList(MainActivity.currentSong); // resets the song playback icon for playing fragment
                }
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                pgPlayPauseLayout.setVisibility(View.VISIBLE);
                if (MainActivity.currentSong != null) {
                    MainActivity.currentSong.setPlayState(PlaybackStateCompat.STATE_NONE);
                    refreshSongInList(MainActivity.currentSong);
                }
                break;

        }
    }

    @Override
    public void onBackPressed() {
        if (isExpand) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            if (getIntent().getBooleanExtra("fromUpload", false)) {
                AppUtils.startActivityClearTask(this, MainActivity.class);

            } else {
                super.onBackPressed();
                overridePendingTransition(0, 0);
                finish();
            }
        }

    }

    @Override
    public void onClick(final View v) {
        // Most views register this activity as their listener and are told apart only by view id
        // here.
        switch (v.getId()) {

            case R.id.balance_layout:
                AppUtils.startActivity(this, MyWalletActivity.class);
                break;

            case R.id.buy_full_album:
            case R.id.buy_collection_btn:
                // A null user object id counts as signed out and opens sign-up; otherwise playback
                // and the rotating art pause before the album payment dialog opens with this
                // collection's price, id, name and artist.
                if ((User.getCurrentUser().getObjectId() == null)) {
                    AppUtils.startActivity(context, SignUpDialog.class);
                } else {
                    if (streamingManager.isPlaying()) {
                        streamingManager.pause();
                        imageViewObjectAnimator.pause();
                    }
                    final Dialog dialog = new PayAlbumDialog(context, price, collectionId, collectionName, artistId);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.show();
                }
                break;

            case R.id.btn_play:
                if (MainActivity.currentSong != null) {
                    togglePlayPause(v);

                }
                break;
            case R.id.btn_forward:
                streamingManager.playNext();
                break;
            case R.id.btn_backward:
                streamingManager.playPrevious();
                break;
            case R.id.view_flipper:
            case R.id.details_tv:
            case R.id.lyrics_tv:
            case R.id.lyrics_layout:
                // Any of these views advances the flipper to its next child, cycling back to the
                // first after the last.
                view_flipper.showNext();
                break;
            case R.id.collectionAlbumArt_iv:
                // The full-screen viewer receives a one-item list holding this collection's art
                // URL under the key "URI_LIST_DATA".
                ArrayList<String> imageArrList = new ArrayList<>();
                imageArrList.add(collectionAlbumArt);

                Intent intent = new Intent(context, FullScreenImageViewActivity.class);
                intent.putExtra("URI_LIST_DATA", imageArrList);

                startActivity(intent);
                break;
            case R.id.instrumental_iv:
                AppUtils.showLongToast(this, "Playing instrumental");
                instrumental_iv.startAnimation(expandIn);

                // Stops the player, flags the current track as instrumental and replays it;
                // MainActivity.currentSong must be non-null here, since this case does not check
                // it.
                streamingManager.stop();
                MainActivity.currentSong.setIsPlayingInstrumental(1);
                playSong(MainActivity.currentSong);
                imageViewObjectAnimator.start();

                break;
            case R.id.get_full_access_btn:
                // After a plan is chosen the callback stops the player and replays the current
                // track, then collapses an expanded panel.
                MainActivity.requestPlanSelection(spin_kit, context, () -> {
                    streamingManager.stop();
                    AppUtils.showLongToast(context, "success");
                    playSong(MainActivity.currentSong);
                    if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                });
                break;

            case R.id.fab:
                // Starts the collection from its first track, which has no effect while something
                // is already playing.
                playCollection();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the intent extras are read, then the views, then the player, and only
        // then bindViews, loadSongs and the cached list, since each step uses what the earlier
        // ones set.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collection);


        Intent intent = getIntent();
        collectionId = intent.getStringExtra("collectionId");
        collectionName = intent.getStringExtra("collectionName");
        collectionAlbumArt = intent.getStringExtra("collectionAlbumArt");
        profilePicture = intent.getStringExtra("profilePicture");
        fullName = intent.getStringExtra("artistFullName");
        artistId = intent.getStringExtra("artistId");
        verified = intent.getStringExtra("verified");
        username = intent.getStringExtra("username");
        price = intent.getStringExtra("price");
        forStream = intent.getStringExtra("forStream");
        releaseDate = intent.getStringExtra("releaseDate");

        toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        tinyDB = new TinyDB(this);
        context = this;
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        expandIn = AnimationUtils.loadAnimation(this, R.anim.expand);

        verified_iv = findViewById(R.id.verified_iv);
        // initialise views
        spin_kit = findViewById(R.id.spin_kit);
        subscibers_tv = findViewById(R.id.subscibers_tv);

        empty_tv = findViewById(R.id.empty_tv);
        buy_button = findViewById(R.id.buy_button);
        play_full_button = findViewById(R.id.play_full_button);
        toolbar_relative_layout = findViewById(R.id.toolbar_relative_layout);
        playlist_label = findViewById(R.id.playlist_label);
        subscriber_label_tv = findViewById(R.id.subscriber_label_tv);
        release_date_tv = findViewById(R.id.release_date_tv);
        buy_collection_btn = findViewById(R.id.buy_collection_btn);
        buy_full_album = findViewById(R.id.buy_full_album);
        fab = findViewById(R.id.fab);
        buy_button.setOnClickListener(this);
        buy_full_album.setOnClickListener(this);
        play_full_button.setOnClickListener(this);
        fab.setOnClickListener(this);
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
        instrumental_iv.setOnClickListener(this);
        like_iv = findViewById(R.id.like_iv);
        likes_tv = findViewById(R.id.likes_tv);
        likes_layout = findViewById(R.id.likes_layout);
        dislikes_iv = findViewById(R.id.dislikes_iv);
        dislikes_tv = findViewById(R.id.dislikes_tv);
        dislikes_layout = findViewById(R.id.dislikes_layout);
        comments_tv = findViewById(R.id.comments_tv);
        collectionAlbumArt_iv = findViewById(R.id.collectionAlbumArt_iv);
        comments_layout = findViewById(R.id.comments_layout);
        get_full_access_btn = findViewById(R.id.get_full_access_btn);
        get_full_access_btn.setOnClickListener(this);
        like_iv.setOnClickListener(this);
        likes_tv.setOnClickListener(this);
        likes_layout.setOnClickListener(this);
        dislikes_iv.setOnClickListener(this);
        dislikes_tv.setOnClickListener(this);
        dislikes_layout.setOnClickListener(this);
        comments_layout.setOnClickListener(this);
        comments_tv.setOnClickListener(this);
        collectionAlbumArt_iv.setOnClickListener(this);


        // Reuses the shared player from MainActivity; when none exists yet it is created and read
        // again, so later calls here expect a non-null manager.
        if ((streamingManager = MainActivity.audioPlayer) == null) {
            MainActivity.initPlayer();
            streamingManager = MainActivity.audioPlayer;
        }

        bindViews();
        // loadSongs only starts the fetch; when its result arrives it replaces whatever list the
        // cached block below has put in the adapter.
        loadSongs();
        // The collection's buy button is hidden when it was already bought or when the screen is
        // opened for streaming only ("1", any case).
        if (AppUtils.isCollectionBought(collectionId, artistId)
                || forStream.equalsIgnoreCase("1")
        ) {
            buy_collection_btn.setVisibility(View.GONE);
        }

        if (verified.equalsIgnoreCase("1")) {
            verified_iv.setVisibility(View.VISIBLE);
        } else {
            verified_iv.setVisibility(View.GONE);

        }
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        // A missing release date, or the text "null", hides the label; otherwise a yyyy-MM-dd
        // HH:mm:ss value is shown as weekday, day, short month and year, and a parse failure shows
        // an error dialog and leaves the label untouched.
        if ((releaseDate == null || releaseDate.equalsIgnoreCase("null"))) {
            release_date_tv.setVisibility(View.GONE);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                Date sourceDate = sdf.parse(releaseDate);
                release_date_tv.setText("Launch Date: " + DateFormat.format("EEE, d MMM yyyy", sourceDate));
            } catch (ParseException e) {
                e.printStackTrace();
                AppUtils.showErrorDialog(e.getMessage(), e.toString(), context);
            }

        }
        collapsingToolbar.setTitleEnabled(true);
        collapsingToolbar.setTitle("My Title");
        collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(R.color.white));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        action_cardview = findViewById(R.id.action_cardview);
        app_bar_layout = findViewById(R.id.app_bar_layout);
        // The app bar is fully collapsed when the absolute offset equals its scroll range, e.g.
        // range 300 and offset -300; only then is the collection name shown as the title.
        app_bar_layout.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
            if (Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() == 0) {
                //  Collapsed
                collapsingToolbar.setTitle(collectionName);
            } else {
                //  Expanded
                collapsingToolbar.setTitle("");
            }
        });
        // Turns the album art through a full circle every 20 seconds, repeating without end; the
        // accelerate interpolator makes each turn start slow and end fast before it restarts.
        imageViewObjectAnimator = ObjectAnimator.ofFloat(image_songAlbumArt, "rotation", 0f, 360f);
        imageViewObjectAnimator.setDuration(20000); // miliseconds
        imageViewObjectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        imageViewObjectAnimator.setRepeatMode(ObjectAnimator.RESTART);
        imageViewObjectAnimator.setInterpolator(new AccelerateInterpolator());

        // Tracks cached under "localCollection" plus the collection id on an earlier visit are
        // shown and played at once; an empty cache leaves the list to the fetch.
        ArrayList<Object> oldList = tinyDB.getList("localCollection" + collectionId, MediaTrack.class);
        ArrayList<MediaTrack> newList = new ArrayList<>();

        for (Object o : oldList) {
            newList.add((MediaTrack) o);
        }
        if (!newList.isEmpty()) {
            for (int i = 0; i < newList.size(); i++) {
                MediaTrack mediaTrack = newList.get(i);
                // Each cached track gets the local file name formed from its media id plus ".mp3".
                mediaTrack.setLocalPath(mediaTrack.getMediaId() + ".mp3");
                newList.set(i, mediaTrack);
            }
            listMusic = newList;
            showMusicList(newList);
            playCollection();
            restoreStreamingState();
        }
        color = getResources().getColor(R.color.colorPrimary);
        // A second offset listener gives the toolbar the primary colour when collapsed and a
        // transparent background otherwise.
        app_bar_layout.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
            if (Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() == 0) {
                //  Collapsed
                toolbar.setBackgroundColor(color);
            } else {
                //  Expanded
                toolbar.setBackgroundColor(getResources().getColor(com.brabenia.streampat.R.color.transparent));
            }
        });

        // Adds to the panel listener set in bindViews; both run, and this one resets the buy
        // button margins each time the panel collapses.
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if (newState.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                    adjustBuyButtonMargin();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The collection's owner gets the collection menu and everyone else the generic one;
        // artistId must be non-null for this comparison.
        if (artistId.equalsIgnoreCase(User.getCurrentUser().getObjectId())) {
            getMenuInflater().inflate(R.menu.collection_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.generic_menu, menu);

        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Up navigation mirrors onBackPressed for fromUpload launches but does not collapse
            // the panel first.
            case android.R.id.home:
                if (getIntent().getBooleanExtra("fromUpload", false)) {
                    AppUtils.startActivityClearTask(this, MainActivity.class);
                } else {
                    finish();
                }
                break;
            case R.id.action_qr_codes:

                Intent codesIntent = new Intent(context, AlbumCodesActivity.class);
                codesIntent.putExtra("collectionId", collectionId);
                codesIntent.putExtra("collectionName", collectionName);
                startActivity(codesIntent);

                break;
            case R.id.action_share:
                // Shares the collection name as subject and title, with a web link that carries
                // the collection id as its query value.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, collectionName);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://music-share.example/collection.php?collection=" + collectionId);
                sendIntent.putExtra(Intent.EXTRA_TITLE, collectionName);
                startActivity(Intent.createChooser(sendIntent, "Share via"));

                break;
        }


        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For screens opened after an upload, the promo dialog appears only once, since the
        // tutPoster flag is stored before the dialog is shown.
        if (getIntent().getBooleanExtra("fromUpload", false)) {

            if (!tinyDB.getBoolean("tutPoster")) {
                tinyDB.putBoolean("tutPoster", true);
                AppUtils.showLongToast(context, "You can generate a profile promo photo.");
                Dialog dialog = new ProfileDialog(this, fullName, profilePicture);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
            }
        }
        MediaTrack currentSong = MainActivity.currentSong;
        // Re-syncs the panel with the shared current track, which may have changed on another
        // screen while this one was stopped and not receiving callbacks.
        if (currentSong == null) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        } else {
            showSong(currentSong);
            adjustBuyButtonMargin();
        }
        // streamingManager must be non-null here; unlike onStart this path does not check it.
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
            if (streamingManager != null) {
                // Registered on start and removed in onStop, so player callbacks reach this screen
                // only while it is visible.
                streamingManager.setPlaybackListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (streamingManager != null) streamingManager.removePlaybackListener(this);
    }
}
