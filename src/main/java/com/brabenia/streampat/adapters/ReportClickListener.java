/*
 * Handles the report dialog's OK button. It reads the typed details and answers an empty message
 * with only a toast. Otherwise it inserts a report with the media id, the reporter's id and a
 * message made of the reason ProblemChoiceListener chose, a colon and the details, then notifies
 * the artist if the insert succeeds.
 */
package com.brabenia.streampat.adapters;

import android.content.DialogInterface;
import android.widget.EditText;

import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;

class ReportClickListener implements DialogInterface.OnClickListener {
    final EditText detailsInput;
    final MediaTrack song;
    final MusicFeedAdapter adapter;
    final String[] selectedProblem;

    ReportClickListener(MusicFeedAdapter feedAdapter, EditText input, MediaTrack track, String[] problem) {
        adapter = feedAdapter;
        selectedProblem = problem;
        this.detailsInput = input;
        song = track;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String message = detailsInput.getText().toString();
        if (message.isEmpty()) {
            AppUtils.showLongToast(adapter.mContext, "Please enter the details about the infringement");
        } else {
            AppUtils.showLongToast(adapter.mContext, "report sent");

            // INSERT IGNORE makes the database skip a row that would break a unique key instead of
            // failing. The three trailing arguments fill the placeholders in order.
            String query = "INSERT IGNORE INTO Reports (musicId, reporter, message) "
                    + " VALUES (?, ?, ?)";

            DatabaseRequests.insert(adapter.mContext, query, new ResultCallback() {
                @Override
                public void onResult(String result, int status) {
                    // Status 1 counts as success; the artist's id fills the Users query
                    // placeholder for both the push notification and the feedback entry.
                    if (status == 1) {
                        String q = "SELECT * FROM Users WHERE userId = ?";
                        String notificationMessage = "Your song, " + song.getMediaTitle() + " has been reported for copyright violation and is currently being monitored. You shall be informed if a violation is found.";
                        AppUtils.sendPushNotification(q, "One of your songs has been reported", notificationMessage, adapter.mContext, 2, null, song.getArtistId());
                        AppUtils.postFeedbackRequest(q, notificationMessage, adapter.mContext, 0, song.getMediaId(), song.getArtistId());
                    }
                }
            }, song.getMediaId(), User.getCurrentUser().getObjectId(), selectedProblem[0] + ": " + message);
        }
    }
}
