package com.brabenia.streampat.activity;

import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.d3.remote.ResultCallback;

class CopyrightReportCallback implements ResultCallback {
    final MainActivity activity;
    final MediaTrack song;

    CopyrightReportCallback(MainActivity activity, MediaTrack song) {
        this.activity = activity;
        this.song = song;
    }

    @Override
    public void onResult(String result, int resultCode) {
        // Only result code 1 acts here. Any other code is ignored with no message to the user.
        if (resultCode == 1) {
            // Query for the song's artist, handed to both notification calls below
            String artistQuery = "SELECT * FROM Users WHERE userId = '" + String.valueOf(song.getArtistId()).replace("'", "''") + "'";
            String msg = "Your song, " + song.getMediaTitle() + " has been reported for copyright violation and is currently being monitored. You shall be informed if a violation is found.";
            // The same text goes out both as a type 2 push notification and as a feedback request
            // tagged with the song's media id.
            AppUtils.sendPushNotification(artistQuery, "One of your songs has been reported", msg, activity, 2, null);
            AppUtils.postFeedbackRequest(artistQuery, msg, activity, 0, song.getMediaId());
        }
    }
}
