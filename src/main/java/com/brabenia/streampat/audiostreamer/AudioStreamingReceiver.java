/*
 * Routes broadcasts to the StreamingManager singleton, mapping them to play, pause, next, previous
 * or stop. Media-button key presses are decoded from the intent's KeyEvent extra and act only on
 * key-down. Custom dm.audiostreamer action strings and the audio-becoming-noisy broadcast are
 * matched by exact action name. Play always resumes the manager's current track.
 */
package com.brabenia.streampat.audiostreamer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;

public class AudioStreamingReceiver extends BroadcastReceiver {

    private StreamingManager audioStreamingManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("yyyyy", "Here");
        audioStreamingManager = StreamingManager.getInstance(context);
        // If no manager is obtained, the broadcast is dropped before any action is read.
        if(audioStreamingManager == null) return;

        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            if (intent.getExtras() == null)
                return;
            KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            if (keyEvent == null)
                return;

            // One button press delivers both a down and an up event, so acting only on down keeps
            // a single press from toggling twice.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                return;

            // Key codes not listed here are ignored.
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Headset hook and play/pause toggle based on whether the manager is currently
                    // playing.
                    if (audioStreamingManager.isPlaying())
                        audioStreamingManager.pause();
                    else
                        audioStreamingManager.play(audioStreamingManager.getCurrentTrack());
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    audioStreamingManager.pause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    audioStreamingManager.playNext();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    audioStreamingManager.playPrevious();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    audioStreamingManager.play(audioStreamingManager.getCurrentTrack());
                    break;
            }


        } else {

            // Action strings are compared exactly, and any action not matched below is ignored.
            audioStreamingManager = StreamingManager.getInstance(context);

            if (intent.getAction().equals("dm.audiostreamer.play")) {
                audioStreamingManager.play(audioStreamingManager.getCurrentTrack());
            } else if (intent.getAction().equals("dm.audiostreamer.pause") || intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                audioStreamingManager.pause();
            } else if (intent.getAction().equals("dm.audiostreamer.next")) {
                audioStreamingManager.playNext();
            } else if (intent.getAction().equals("dm.audiostreamer.close")) {
                // Close stops playback rather than pausing it.
                audioStreamingManager.stop();
            } else if (intent.getAction().equals("dm.audiostreamer.previous")) {
                audioStreamingManager.playPrevious();
            }
        }


    }

}
