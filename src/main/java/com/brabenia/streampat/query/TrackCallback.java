/*
 * Receives a track query's outcome: a loaded list, an empty result, or failure.
 */
package com.brabenia.streampat.query;

import com.brabenia.streampat.audiostreamer.MediaTrack;

import java.util.List;

public interface TrackCallback {

  void onTracksLoaded(List<MediaTrack> tracks);

  void onNoTracks();

  void onFailure();
}
