/*
 * Handles the server's reply to a song deletion for MusicFeedAdapter2: on status 1 it removes the
 * track from the adapter's musicList and redraws every row. Any other status shows the returned
 * message in an error dialog.
 */
package com.brabenia.streampat.adapters;

import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.d3.remote.ResultCallback;
import com.brabenia.streampat.helpers.AppUtils;

class DeleteSongCallback implements ResultCallback
{
    final MusicFeedAdapter2 owner;
    final MediaTrack song;

    DeleteSongCallback(final MusicFeedAdapter2 adapter,final MediaTrack track)
    {
        owner = adapter;
        song = track;
    }

    @Override
    public void onResult(String message, int status)
    {
        if(status == 1)
        {
            owner.musicList.remove(song);
            owner.notifyDataSetChanged();
        }
        else
        {
            AppUtils.showErrorDialog("Err", message, owner.mContext);
        }
    }
}
