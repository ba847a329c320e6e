/*
 * Reacts to the outcome of a song-report request: on status 1 it sends the song's artist a push
 * notification and posts a feedback entry, both using the same Users query and message text.
 */
package com.brabenia.streampat.adapters;

import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.helpers.AppUtils;

class ReportNotifyCallback implements ResultCallback
{
    /**
     * Its mContext is what both notification calls run against.
     */
    final MusicFeedAdapter2 owner;
    final MediaTrack song;

    ReportNotifyCallback(final MusicFeedAdapter2 adapter, final MediaTrack track)
    {
        owner = adapter;
        song = track;
    }

    @Override
    public void onResult(String message, int status)
    {
        // Any status other than 1 does nothing, so the artist hears nothing.
        if(status == 1)
        {
            String query = "SELECT * FROM Users WHERE userId = ?";
            String notificationMessage = "Your song, " + song.getMediaTitle() + " has been reported for copyright violation and is currently being monitored. You shall be informed if a violation is found.";

            AppUtils.sendPushNotification(query,"One of your songs has been reported", notificationMessage, owner.mContext, 2, null, song.getArtistId());
            AppUtils.postFeedbackRequest(query, notificationMessage,owner.mContext,0, song.getMediaId(), song.getArtistId());
        }
    }
}
