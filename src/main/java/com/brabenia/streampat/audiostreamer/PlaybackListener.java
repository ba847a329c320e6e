package com.brabenia.streampat.audiostreamer;

/**
 * Callbacks reporting a playback's track changes, state, progress and completion.
 */
public interface PlaybackListener {

    /** A track was asked to play (StreamingManager.play); index is its place in the queue, -1 if not in it. */
    void onSongChanged(int index, MediaTrack track);

    /** The player moved on to the next track in the queue. */
    void onNextSong(int index, MediaTrack track);

    /** The player moved back to the previous track in the queue. */
    void onPreviousSong(int index, MediaTrack track);

    /** Position of the playing track, in milliseconds. */
    void onProgressChanged(int progress);

    /** Playback ended (stopped, or the queue ran out): the progress goes back to zero. */
    void onPlaybackReset();

    /** New state, numbered as android.media.session.PlaybackState (0 none, 1 stopped, 2 paused, 3 playing, 6 buffering). */
    void onPlaybackStateChanged(int state);
}
