/*
 * Sends a report when the report dialog's Ok button is pressed. It reads the details typed into
 * the dialog, rejects empty text with a toast, and otherwise inserts a row with the track id, the
 * reporter's id and the chosen label joined to the details. When the insert callback returns code
 * 1, the track's artist gets a push notification and a feedback entry about the report.
 */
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
    final String[] selectedProblem;

    ReportClickListener3(MusicFeedAdapter3 adapter, EditText detailsInput, MediaTrack song, String[] selectedProblem) {
        this.adapter = adapter;
        this.selectedProblem = selectedProblem;
        this.detailsInput = detailsInput;

        this.song = song;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String details = detailsInput.getText().toString();
        // A blank field stops the report here; the dialog's button closes it either way.
        if (details.isEmpty()) {
            AppUtils.showLongToast(adapter.mContext, "Please enter the details about the infringement");
        } else {
            // The confirmation toast appears at once, before the insert's callback runs.
            AppUtils.showLongToast(adapter.mContext, "report sent");
            // The trailing arguments of insert fill the placeholders in order: media id, reporter
            // id, then the label and details joined, so label L with details D gives "L: D".
            String sql = "INSERT  INTO Reports (musicId, reporter, message)  VALUES (?, ?, ?)" ;
            DatabaseRequests.insert(adapter.mContext, sql, new ResultCallback() {
                @Override
                public void onResult(String result, int code) {
                    // Code 1 is the only case that notifies the artist; any other code does
                    // nothing.
                    if (code == 1) {


                        String recipient = "SELECT * FROM Users WHERE userId = ?";
                        String title = "One of your songs has been reported";
                        String message = "Your song, " + song.getMediaTitle() +" has been reported for copyright violation and is currently being monitored. You shall be informed if a violation is found.";
                        AppUtils.sendPushNotification(recipient, title, message, adapter.mContext, 2, null, song.getArtistId());
                        AppUtils.postFeedbackRequest(recipient, message, adapter.mContext, 0, song.getMediaId(), song.getArtistId());
                    }
                }
            }, song.getMediaId(), User.getCurrentUser().getObjectId(), selectedProblem[0] + ": " + details);
        }
    }
}
