/*
 * Acts on the result of a remote request about a song made from the genre screen. On code 1, if
 * that song is the one now playing, the activity's streaming manager stops, the shared current
 * song is cleared and all notifications are cancelled. The genre screen then finishes and
 * MainActivity is started through AppUtils.startActivityClearTask; any other code shows the result
 * text in an error dialog.
 */
package com.brabenia.streampat.activity;

import android.app.NotificationManager;
import android.content.Context;

import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.d3.remote.ResultCallback;

class GenreStopCallback implements ResultCallback {
    final MusicGenreActivity activity;
    final MediaTrack song;

    GenreStopCallback(MusicGenreActivity activity, MediaTrack song) {
        this.activity = activity;
        this.song = song;
    }

    @Override
    public void onResult(String result, int resultCode) {
        if (resultCode == 1) {
            // The null check must come first because currentSong is a static field that this
            // callback and others set to null.
            if (MainActivity.currentSong != null && MainActivity.currentSong.equals(song)) {
                activity.streamingManager.stop();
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
