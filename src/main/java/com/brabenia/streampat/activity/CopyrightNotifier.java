package com.brabenia.streampat.activity;

import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.d3.remote.ResultCallback;

class CopyrightNotifier implements ResultCallback {

    final MusicGenreActivity activity;
    final MediaTrack track;

    CopyrightNotifier(MusicGenreActivity ac, MediaTrack t){
        activity = ac;
        track = t;
    }
    @Override
    public void onResult(String table, int status) {
        // Only status 1 sends the notices; any other status returns without doing anything.
        if(status == 1){

            String title = "One of your songs has been reported";
            String condition = "SELECT * FROM Users WHERE userId = '"+track.getArtistId()+"'";
            String message = "Your song, "+track.getMediaTitle()+" has been reported for copyright violation and is currently being monitored. " +
                    "You shall be informed if a violation is found.";
            AppUtils.sendPushNotification(condition, title, message, activity, 2, null);
            AppUtils.postFeedbackRequest(condition, message, activity, 0, track.getMediaId());
        }
    }
}
