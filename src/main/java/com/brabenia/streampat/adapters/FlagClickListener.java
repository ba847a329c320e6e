/*
 * Handles the confirm button of a song-report dialog. When details were typed, it marks the song's
 * Music row as flagged (status 2) with those details as the reason. Once the back end reports
 * success, it notifies the song's artist with a push notification and a feedback request, both
 * built from the same Users query.
 */
package com.brabenia.streampat.adapters;

import android.content.DialogInterface;
import android.widget.EditText;

import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.helpers.AppUtils;

class FlagClickListener implements DialogInterface.OnClickListener
{

    final MusicFeedAdapter2 owner;
    final EditText detailsInput;
    final MediaTrack song;

    FlagClickListener(final MusicFeedAdapter2 adapter, final EditText input, final MediaTrack track)
    {
        owner = adapter;
        detailsInput = input;
        song = track;
    }


    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        final String details = detailsInput.getText().toString();

        // Empty details only show a reminder toast, and no request is sent.
        if (details.isEmpty())
        {
            AppUtils.showLongToast(owner.mContext, "Please enter the details about the infringement");
        } else
        {
            // This toast shows as soon as the request goes out, before the back end has answered.
            AppUtils.showLongToast(owner.mContext, "report sent");

            // the entered reason and the song go as values bound to the ? marks
            DatabaseRequests.update(owner.mContext, "Music SET status = 2, flagReason = ? WHERE musicId = ?", new ResultCallback()
            {
                @Override
                public void onResult(String message, int status)
                {
                    // DatabaseRequests passes 1 only when the HTTP status is 200 and the back
                    // end's error code is 0 or 1. On any other answer the artist is not notified.
                    if(status == 1)
                    {
                        String query = "SELECT * FROM Users WHERE userId = ?";
                        String notificationMessage = "Your song, " + song.getMediaTitle() + " has been flagged. Reason: " + details ;

                        // Both calls get the same Users query and the artist's id. The push text
                        // is the feedback text plus the demonetisation warning.
                        AppUtils.sendPushNotification(query,"One of your songs has been flagged",  notificationMessage + " \n the song has been demonetized and your account is at risk for closure due to violation of our terms of service.", owner.mContext, 2, null, song.getArtistId());
                        AppUtils.postFeedbackRequest(query, notificationMessage,owner.mContext,0, song.getMediaId(), song.getArtistId());
                    }
                }
            }, details, song.getMediaId());
        }
    }
}
