/*
 * Handles the confirm button of a delete dialog. It sends an update that sets the chosen track's
 * status to 3. When the callback returns code 1, it removes that track from the adapter's shared
 * list and redraws the rows; any other code shows the returned text in an error dialog.
 */
package com.brabenia.streampat.adapters;

import android.content.DialogInterface;

import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.d3.remote.ResultCallback;

class DeleteSongListener implements DialogInterface.OnClickListener {
    final MusicFeedAdapter3 adapter;
    final MediaTrack song;

    DeleteSongListener(MusicFeedAdapter3 adapter, MediaTrack song) {
        this.adapter = adapter;

        this.song = song;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String sql = "Music SET status = 3 WHERE musicId = '" + song.getMediaId() + "'";
        DatabaseRequests.update(adapter.mContext, sql, new ResultCallback() {
            @Override
            public void onResult(String result, int code) {
                if (code == 1) {
                    // post deleted
                    adapter.musicList.remove(song);
                    adapter.notifyDataSetChanged();


                } else
                    AppUtils.showErrorDialog("Err", result, adapter.mContext);
            }
        });
    }


}
