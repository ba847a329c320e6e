package com.brabenia.streampat.adapters;

import android.content.DialogInterface;
import android.widget.EditText;

import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;

class ReportClickListener3 implements DialogInterface.OnClickListener {
    final MusicFeedAdapter3 adapter;
    final EditText detailsInput;
    final MediaTrack song;

    ReportClickListener3(MusicFeedAdapter3 adapter, EditText detailsInput, MediaTrack song) {
        this.adapter = adapter;
        this.detailsInput = detailsInput;

        this.song = song;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String details = detailsInput.getText().toString();
        if (details.isEmpty()) {
            AppUtils.showLongToast(adapter.mContext, "Please enter the details about the infringement");
        } else {
            AppUtils.showLongToast(adapter.mContext, "report sent");
            // Escape the typed text so it cannot break out of the SQL string literal
            String escapedDetails = details.replace("\\", "\\\\").replace("'", "''");
            String sql = "INSERT  INTO Reports (musicId, reporter, message)  VALUES ('" + song.getMediaId() + "','" + User.getCurrentUser().getObjectId() +
                    "','" + escapedDetails + "')" ;
            DatabaseRequests.insert(adapter.mContext, sql, new ResultCallback() {
                @Override
                public void onResult(String result, int error) {
                    if (error == 1) {


                        String recipient = "SELECT * FROM Users WHERE userId = '" + song.getArtistId() +"'";
                        String title = "One of your songs has been reported";
                        String message = "Your song, " + song.getMediaTitle() +" has been reported for copyright violation and is currently being monitored. You shall be informed if a violation is found.";
                        AppUtils.sendPushNotification(recipient, title, message, adapter.mContext, 2, null);
                        AppUtils.postFeedbackRequest(recipient, message, adapter.mContext, 0, song.getMediaId());
                    }
                }
            });
        }
    }
}
