/*
 * Turns server JSON into MediaTrack objects and delivers them through TrackCallback. fetchTracks
 * runs a query through DatabaseRequests and parseTracks takes a response already in hand; both
 * lead to handleResponse, which reads the error code, converts the object array on a worker thread
 * with toTrack, and posts the list back through the shared handler. toTrack builds the stream URLs
 * from the source file name and picks full or preview playback through AppUtils.canPlayMusic.
 */
package com.brabenia.streampat.query;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.d3.remote.DatabaseRequests;

import java.util.ArrayList;
import java.util.List;

public class TrackFetcher {

    private static final String music = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/music.json?alt=media&token=YOUR_STORAGE_TOKEN"; //music source url


    private static String RESPONSE_CODE_SUCCESS = "200";
    private static String RESPONSE_CODE_CONNECTION_TIMEOUT = "9001";
    /**
     * Created when the class initializes, so it binds to that thread's Looper, which must exist;
     * handleResponse posts the finished list there, the main thread if the class is first used on
     * it.
     */
    static android.os.Handler handler = new Handler();
    /**
     * One parser instance shared by all calls.
     */
    private static JsonParser parser = new JsonParser();

    public static MediaTrack toTrack(JsonObject data, Context context) {//takes one json object and returns MediaTrack object

        MediaTrack track = new MediaTrack();
        track.setMediaId(AppUtils.getJsonString("musicId", data));
        track.setSource(AppUtils.getJsonString("source", data));
        track.setPreview(AppUtils.getJsonString("preview", data));
        track.setMediaTitle(AppUtils.getJsonString("title", data));
        track.setMediaArtist(AppUtils.getJsonString("username", data));
        track.setArtistId(AppUtils.getJsonString("ownerId", data));
        track.setArtistProfilePicture(AppUtils.getJsonString("profilePicture", data));
        track.setArtistFullName(AppUtils.getJsonString("fullName", data));
        track.setMediaAlbum(AppUtils.getJsonString("album", data));
        track.setMediaComposer(AppUtils.getJsonString("", data));
        // Artwork, like the four track URLs below, is a fixed host path followed by a file name
        // from the JSON.
        track.setMediaArt("https://audio-host.example/app_reloaded/track_images/" + AppUtils.getJsonString("image", data));
        track.setLikedUsers(AppUtils.getJsonString("likedUsers", data));
        track.setDisLikedUsers(AppUtils.getJsonString("dislikedUsers", data));
        track.setArtistBio(AppUtils.getJsonString("bio", data));
        track.setLyrics(AppUtils.getJsonString("lyrics", data));
        track.setDetails(AppUtils.getJsonString("details", data));
        track.setGenre(AppUtils.getJsonString("genreName", data));
        track.setLikes(getIntOrZero(data, "likes"));
        track.setDislikes(getIntOrZero(data, "dislikes"));
        track.setListens(getIntOrZero(data, "listens"));
        track.setBuys(getIntOrZero(data, "buys"));
        track.setStatus(getIntOrZero(data, "status"));
        track.setCommentsCount(getIntOrZero(data, "commentsCount"));
        // verified is set only when the key is present; otherwise the track keeps whatever default
        // MediaTrack has.
        if (data.get("verified") != null)
            track.setVerified(data.get("verified").getAsInt());
        track.setCollectionId(AppUtils.getJsonString("collectionId", data));
        track.setCollectionName(AppUtils.getJsonString("collectionName", data));
        track.setAlbumPrice(AppUtils.getJsonString("price", data));
        track.setForStream(AppUtils.getJsonString("forStream", data));
        // All four variants share the source file name, e.g. source abc.mp3 yields
        // .../full_tracks/abc.mp3 and .../previews/abc.mp3.
        String fullUrl = "https://audio-host.example/app_reloaded/tracks/full_tracks/" + AppUtils.getJsonString("source", data);
        String previewUrl = "https://audio-host.example/app_reloaded/tracks/previews/" + AppUtils.getJsonString("source", data);
        String instrumentalUrl = "https://audio-host.example/app_reloaded/tracks/instrumentals/" + AppUtils.getJsonString("source", data);
        String acapellaUrl = "https://audio-host.example/app_reloaded/tracks/acapellas/" + AppUtils.getJsonString("source", data);
        track.setPreviewUrl(previewUrl);
        track.setFullTrackUrl(fullUrl);
        track.setInstrumentalUrl(instrumentalUrl);
        track.setAcapellaUrl(acapellaUrl);
        // duration is read without a fallback, so each item must carry it or toTrack throws.
        track.setFullDuration(data.get("duration").getAsInt());
        track.setPreviewDuration(getIntOrZero(data, "previewDuration"));
        track.setInstrumentalDuration(getIntOrZero(data, "instrumentalDuration"));
        track.setAcapellaDuration(getIntOrZero(data, "acapellaDuration"));
        track.setBPM(getIntOrZero(data, "bpm"));


//Check if user is restricted from playing this full song, after which set the following
        if (AppUtils.canPlayMusic(track)) {//User can play full tracks
            track.setMediaUrl(fullUrl);
            track.setMediaDuration(data.get("duration").getAsInt());
        } else {//User can only play preview songs
            // The preview path also takes previewDuration, which is 0 when that key was missing.
            track.setMediaUrl(previewUrl);
            track.setMediaDuration(track.getPreviewDuration());
        }

        return track;
    }

    public static void fetchTracks(final Context context, final String sql, final TrackCallback callback, Object... values) {//fetch tracks from the database
        // The response code is ignored; every reply, including errors, goes to handleResponse.
        DatabaseRequests.query(context, sql, (output, responseCode) -> handleResponse(context, output, callback), values);
    }

    public static void parseTracks(final String response, final Context context, final TrackCallback callback) {//parse tracks
        handleResponse(context, response, callback);
    }

    /*
        Handle server response upon requesting music data
     */
    private static void handleResponse(final Context context, final String output, final TrackCallback callback) {
        Log.e("dnnnd", output);
        List<MediaTrack> tracks = new ArrayList<>();
        try {
            JsonObject response = parser.parse(output).getAsJsonObject();
            // error 0 carries tracks in the object array, 1 means an empty result and any other
            // code is treated as failure.
            int errorCode = response.get("error").getAsInt();
            if (errorCode == 0) {
                JsonArray items = response.getAsJsonArray("object");
                // Conversion runs off the calling thread; the list is filled completely before the
                // post, so the callback sees every track.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        for (int i = 0; i < items.size(); i++) {
                            MediaTrack track = toTrack(items.get(i).getAsJsonObject(), context);
                            tracks.add(track);
                        }
                        handler.post(() -> {
                            // An empty array reaches onFailure, not onNoTracks.
                            if (callback != null && tracks.size() >= 1) {
                                Log.e("dnnnd", "32");
                                callback.onTracksLoaded(tracks);
                            } else {
                                Log.e("dnnnd", "12");
                                callback.onFailure();
                            }
                        });
                    }
                }.start();

            } else if (errorCode == 1)
                callback.onNoTracks();
            else
                callback.onFailure();

        } catch (JsonSyntaxException e) {
            // Malformed JSON is logged with the raw output through AppUtils.logError before
            // onFailure.
            e.printStackTrace();
            AppUtils.logError(e.toString(), output, context);
            callback.onFailure();

        }
    }

    /**
     * Returns 0 when the key is absent (get returns null) or its value has no int form, such as
     * JSON null, which throws UnsupportedOperationException.
     */
    private static int getIntOrZero(JsonObject item, String key) {
        try {

            return item.get(key).getAsInt();
        } catch (UnsupportedOperationException | NullPointerException e) {
            Log.e("dsfdfs key", e.getMessage() + "");
        }
        return 0;
    }
}
