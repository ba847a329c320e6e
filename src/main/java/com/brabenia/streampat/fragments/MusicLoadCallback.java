/*
 * Receives the result of MusicFragment's home music request and updates that fragment's views and
 * fields directly. When tracks load, it hides the spinner and the empty message, sets
 * MainActivity.songQueue if it is unset, and stores the list plus a saved copy under
 * "localMetadataHome" for onResume. It then builds the genre list and schedules the tutorial. A
 * failure shows the connection error panel, and an empty result shows the no-items message.
 */
package com.brabenia.streampat.fragments;

import android.view.View;

import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.query.TrackCallback;

import java.util.ArrayList;
import java.util.List;

class MusicLoadCallback implements TrackCallback {
    final MusicFragment fragment;

    MusicLoadCallback(MusicFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTracksLoaded(List<MediaTrack> mediaTrackList) {
        this.fragment.spin_kit.setVisibility(View.GONE);

        // Only a list loaded while no queue exists becomes the queue; an existing queue is kept.
        if (MainActivity.songQueue == null) {
            MainActivity.songQueue = mediaTrackList;
        }
        this.fragment.no_items_to_display_tv.setVisibility(View.GONE);
        this.fragment.onMusicLoaded(mediaTrackList);
        this.fragment.listMusic = mediaTrackList;
        this.fragment.tinyDB.putList("localMetadataHome", new ArrayList<>(mediaTrackList));
        this.fragment.setupMusicList(mediaTrackList, this.fragment.musicRecyclerView);
        this.fragment.showTutorial(mediaTrackList);
    }

    @Override
    public void onFailure() {
        this.fragment.spin_kit.setVisibility(View.GONE);
        this.fragment.connection_error_layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNoTracks() {
        this.fragment.spin_kit.setVisibility(View.GONE);
        this.fragment.no_items_to_display_tv.setVisibility(View.VISIBLE);
    }

}
