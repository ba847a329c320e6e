/*
 * Acts on the result of a remote request about a song made from MainActivity. On code 1, if that
 * song is the one playing, the shared audioPlayer stops, currentSong is cleared and all
 * notifications are cancelled. MainActivity then finishes and is started again through
 * AppUtils.startActivityClearTask; any other code shows the result text in an error dialog.
 */
package com.brabenia.streampat.activity;

import android.app.NotificationManager;
import android.content.Context;

import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.d3.remote.ResultCallback;

class StreamStopCallback implements ResultCallback {
    final MainActivity activity;
    final MediaTrack song;

    StreamStopCallback(MainActivity activity, MediaTrack song) {
        this.activity = activity;
        this.song = song;
    }

    @Override
    public void onResult(String result, int resultCode) {
        if (resultCode == 1) {
            // The null check must come first because currentSong is static and other code sets it
            // to null.
            if (MainActivity.currentSong != null && MainActivity.currentSong.equals(song)) {
                MainActivity.audioPlayer.stop();
                MainActivity.currentSong = null;

                ((NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

            }
            activity.finish();
            AppUtils.startActivityClearTask(activity, MainActivity.class);

        } else {
            AppUtils.showErrorDialog("Err", result, activity);
        }
    }
}
