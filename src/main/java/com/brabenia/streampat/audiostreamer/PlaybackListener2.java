package com.brabenia.streampat.audiostreamer;

/**
 * Callbacks reporting a playback's errors, progress and completion.
 */
public interface PlaybackListener2 {

    void onError(String message);

    void onProgress(int progress);

    void onComplete();
}
