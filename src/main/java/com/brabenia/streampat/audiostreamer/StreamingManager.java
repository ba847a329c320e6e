/*
 * Runs the app's single audio player. Callers set the queue, the flags and one PlaybackListener,
 * then call play, pause, resume, stop, seekTo or playNext/playPrevious. Each start releases the
 * old MediaPlayer, builds a new one and moves through buffering to playing once it is prepared.
 * Completion, errors and failures all end in either the next track or stop(). Every state change
 * goes through setState. setState tells the listener and, when enabled, refreshes the player
 * notification. A main-thread Runnable reports the position every second while playing.
 */
package com.brabenia.streampat.audiostreamer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import com.brabenia.streampat.R;
import com.brabenia.streampat.crypto.AudioCipher;
import com.brabenia.streampat.crypto.FileHelper;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.MediaNotifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The one audio player of the app: streams a MediaTrack over Android's MediaPlayer, keeps the queue
 * and reports state (PlaybackState numbering) and progress to one PlaybackListener.
 */
public class StreamingManager extends BaseStreamer {
    /**
     * Created once by getInstance and kept for the process, so the receiver in the constructor is
     * registered only once.
     */
    private static StreamingManager instance;

    public int playState = PlaybackState.STATE_NONE;
    private final Context context;
    /**
     * Main-looper handler, so progress callbacks reach the listener on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private MediaTrack currentTrack;
    private List<MediaTrack> queue = new ArrayList<>();
    private PlaybackListener listener;
    private PendingIntent pendingIntent;
    private boolean autoPlay, repeat, showPlayerNotification;

    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            // Outside playing or paused, such as during buffering or after release, there is no
            // position worth reporting.
            if (mediaPlayer == null || (playState != PlaybackState.STATE_PLAYING && playState != PlaybackState.STATE_PAUSED))
                return;
            if (listener != null) listener.onProgressChanged(mediaPlayer.getCurrentPosition());
            // It reposts only while playing. After a pause it reports the position once and then
            // stops until resume or scheduleProgressUpdate.
            if (playState == PlaybackState.STATE_PLAYING) handler.postDelayed(this, 1000);
        }
    };

    private StreamingManager(Context context) {
        this.context = context;
        // headphones unplugged: AudioStreamingReceiver pauses
        context.registerReceiver(new AudioStreamingReceiver(), new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    public static synchronized StreamingManager getInstance(Context context) {
        // The application context is stored, so the singleton does not keep the caller's Activity
        // alive.
        if (instance == null) instance = new StreamingManager(context.getApplicationContext());
        return instance;
    }

    public void setQueue(List<MediaTrack> queue) {
        // The given list itself is kept, so later changes to it change the queue. Null becomes an
        // empty list, so move() and indexOf never see null.
        this.queue = queue == null ? new ArrayList<>() : queue;
    }

    /** Play the next track of the queue when one ends. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Wrap around at either end of the queue. */
    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setShowPlayerNotification(boolean show) {
        this.showPlayerNotification = show;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /** Drops the listener if it is still this one: a screen that stops after the next one subscribed leaves that one's. */
    public void removePlaybackListener(PlaybackListener listener) {
        if (this.listener == listener) this.listener = null;
    }

    public MediaTrack getCurrentTrack() {
        return currentTrack;
    }

    public boolean isPlaying() {
        return playState == PlaybackState.STATE_PLAYING;
    }

    /** Starts the track; the current track instead pauses if playing and resumes if paused. */
    public void play(MediaTrack track) {
        if (track == null) return;
        // The same track, compared by equals, toggles playback instead of restarting. While
        // buffering, neither branch applies and the call does nothing.
        if (mediaPlayer != null && currentTrack != null && currentTrack.equals(track)) {
            if (playState == PlaybackState.STATE_PLAYING) pause();
            else if (playState == PlaybackState.STATE_PAUSED) resume();
            return;
        }
        currentTrack = track;
        // indexOf gives -1 for a track that is not in the queue.
        if (listener != null) listener.onSongChanged(queue.indexOf(track), track);
        start(track);
    }

    public void pause() {
        if (mediaPlayer == null || playState != PlaybackState.STATE_PLAYING) return;
        mediaPlayer.pause();
        // Removing the callback stops the one-second reports while paused.
        handler.removeCallbacks(progressUpdate);
        setState(PlaybackState.STATE_PAUSED);
    }

    public void resume() {
        if (mediaPlayer == null || playState != PlaybackState.STATE_PAUSED) return;
        mediaPlayer.start();
        setState(PlaybackState.STATE_PLAYING);
        scheduleProgressUpdate();
    }

    public void stop() {
        if (mediaPlayer == null) return;
        release();
        setState(PlaybackState.STATE_STOPPED);
        if (listener != null) listener.onPlaybackReset();
    }

    public void seekTo(int millis) {
        // Seeking is skipped while buffering, because the player is not prepared yet.
        if (mediaPlayer != null && (playState == PlaybackState.STATE_PLAYING || playState == PlaybackState.STATE_PAUSED))
            mediaPlayer.seekTo(millis);
    }

    /** Reports the position now, then every second while playing. */
    public void scheduleProgressUpdate() {
        // Removing first means repeated calls never leave two report chains running.
        handler.removeCallbacks(progressUpdate);
        handler.post(progressUpdate);
    }

    public void playNext() {
        move(1);
    }

    public void playPrevious() {
        move(-1);
    }

    private void move(int step) {
        if (queue.isEmpty()) return;
        // If the current track is not in the queue, indexOf gives -1, so next starts at index 0.
        int index = queue.indexOf(currentTrack) + step;
        if (index < 0 || index >= queue.size()) {
            if (!repeat) return;
            // With repeat, floorMod wraps around. For a queue of 3, next from index 2 gives 3 and
            // becomes 0, and previous from 0 gives -1 and becomes 2. Without repeat, the move is
            // dropped at either end.
            index = Math.floorMod(index, queue.size());
        }
        MediaTrack track = queue.get(index);
        currentTrack = track;
        if (listener != null) {
            if (step > 0) listener.onNextSong(index, track);
            else listener.onPreviousSong(index, track);
        }
        start(track);
    }

    private void start(MediaTrack track) {
        // Only one MediaPlayer exists at a time; the old one and its progress reports are released
        // first.
        release();
        currentTrack = track;
        // The state stays buffering until the asynchronous prepare finishes in the listener below.
        setState(PlaybackState.STATE_BUFFERING);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(player -> {
            player.start();
            setState(PlaybackState.STATE_PLAYING);
            scheduleProgressUpdate();
        });
        mediaPlayer.setOnCompletionListener(player -> {
            int next = queue.indexOf(currentTrack) + 1;
            // Example: with 3 tracks and the last one ending, next is 3, so it advances only when
            // repeat is on. Otherwise the player stops and the listener gets onPlaybackReset.
            if (autoPlay && !queue.isEmpty() && (next < queue.size() || repeat)) {
                playNext();
            } else {
                stop();
            }
        });
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            DebugLog.log("StreamingManager", "playback error " + what + "/" + extra + " on " + track.getMediaTitle());
            stop();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            // an offline copy (encrypted, named by localPath) plays before the stream, unless the instrumental is asked for
            byte[] offline = track.getIsPlayingInstrumental() == 1 || track.getLocalPath() == null
                    ? null : AudioCipher.decryptFile(context, track.getLocalPath());
            // The decrypted bytes are handed to the player through a file descriptor made by
            // FileHelper. Without an offline copy, the URL chosen by sourceOf is streamed.
            if (offline != null) mediaPlayer.setDataSource(FileHelper.getFileDescriptor(context, offline));
            else mediaPlayer.setDataSource(sourceOf(track));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            DebugLog.log("StreamingManager", "cannot play " + track.getMediaTitle() + ": " + e);
            stop();
        }
    }

    /** The instrumental when asked for, the full track once the user may play it (plan, bought, own), else the track's URL (the preview). */
    private static String sourceOf(MediaTrack track) {
        // Order: instrumental, then the full track if allowed, then the media URL, then the
        // preview URL.
        if (track.getIsPlayingInstrumental() == 1) return track.getInstrumentalUrl();
        if (track.getFullTrackUrl() != null && AppUtils.canPlayMusic(track)) return track.getFullTrackUrl();
        return track.getMediaUrl() != null ? track.getMediaUrl() : track.getPreviewUrl();
    }

    private void release() {
        handler.removeCallbacks(progressUpdate);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(int state) {
        playState = state;
        if (listener != null) listener.onPlaybackStateChanged(state);
        // The notification is refreshed only for playing and paused. The pause icon shows while
        // playing and the play icon while paused. The queue's last index is -1 when the queue is
        // empty.
        if (showPlayerNotification && (state == PlaybackState.STATE_PLAYING || state == PlaybackState.STATE_PAUSED)) {
            MediaNotifier.show(context, currentTrack, state == PlaybackState.STATE_PLAYING ? R.drawable.ic_pause : R.drawable.ic_play,
                    queue.indexOf(currentTrack), queue.size() - 1, 0);
        }
    }
}
