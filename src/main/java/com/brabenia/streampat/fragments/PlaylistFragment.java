/*
 * Shows the signed-in user's playlist in two parts, whole collections in a RecyclerView and single
 * tracks in a ListView, and caches both in TinyDB under localMyCollections and localMetadata.
 * Cached data is shown first. onResume creates the track adapter and takes the player from
 * MainActivity, and it queries the server only when no tracks are cached, while becoming visible
 * through setMenuVisibility always reloads both lists. After the singles load and storage
 * permissions are granted, each track is checked in the background for a decryptable local copy
 * and downloaded when there is none. Signed-out users see a sign-up prompt instead.
 */
package com.brabenia.streampat.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.common.SignInButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.brabenia.streampat.R;
import com.brabenia.streampat.TurnAppMusicApplication;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.audiostreamer.StreamingManager;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.helpers.AudioDownloader;
import com.brabenia.streampat.dialogs.SignUpDialog;
import com.brabenia.streampat.adapters.PlaylistAdapter;
import com.brabenia.streampat.adapters.CollectionsAdapter;
import com.brabenia.streampat.adapters.GenreAdapter;
import com.brabenia.streampat.crypto.AudioCipher;
import com.brabenia.streampat.query.TrackCallback;
import com.brabenia.streampat.query.TrackFetcher;

import com.arasthel.asyncjob.AsyncJob;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment
        extends Fragment
        implements View.OnClickListener {
    private Context context;
    private SignInButton sign_in_button;
    private LinearLayout sign_up_layout, connection_error_layout;
    /**
     * Tracks currently shown; also handed to MainActivity as the play queue when a track is
     * clicked.
     */
    private List<MediaTrack> listMusic;
    private TinyDB tinyDB;
    private TextView albums_title_tv, retry_tv, singles_tv, no_items_to_display_singles_tv, no_items_to_display_albums_tv;
    private JsonParser parser = new JsonParser();
    private RecyclerView music_rcv;
    public ListView musicListView;
    private MediaTrack currentSong;
    /**
     * Replaced by a fresh adapter on every onResume; setMusicList and showCurrentSong rely on it
     * being set.
     */
    private PlaylistAdapter adapterMusic;

    /**
     * Taken from MainActivity.audioPlayer in onResume, so it stays null until the first resume.
     */
    private StreamingManager streamingManager;
    private SpinKitView spin_kit;

    /**
     * Acts only while the player is playing: takes its current track, copies the player's state
     * onto it and passes it to the activity and the list, so the playing row is marked.
     */
    private void restoreCurrentSong() {
        if (streamingManager.isPlaying()) {
            currentSong = streamingManager.getCurrentTrack();

            if (currentSong != null) {
                currentSong.setPlayState(streamingManager.playState);
                ((MainActivity) context).setCurrentSong(currentSong);
                showCurrentSong(currentSong);
            }
        }
    }

    /**
     * Runs only for a signed-in user. The query returns playlist entries that point at a whole
     * collection (musicId null), joined with that collection, its music and the owner, so one
     * collection can come back once per track.
     */
    private void loadCollections() {
        if (User.getCurrentUser().getObjectId() != null)
            DatabaseRequests.query(context, "SELECT PlayLists.*, Collections.*, Users.username" +
                    ", Users.fullName, Users.profilePicture, Users.bio, Music.*" +
                    "  FROM `PlayLists` LEFT OUTER JOIN Collections ON Collections.collectionId = " +
                    "PlayLists.collectionId LEFT OUTER JOIN Music ON Music.collectionId = Collections.collectionId " +
                    "  LEFT OUTER JOIN Users ON Users.userId = Music.ownerId WHERE PlayLists.userId = '" + User.getCurrentUser().getObjectId() + "' AND PlayLists.musicId IS NULL", (response, code) -> {
                try {
                    JsonObject jsonObject = parser.parse(response).getAsJsonObject();
                    // Error 0 means rows were returned and error 1 means none; any other value
                    // leaves the views unchanged.
                    int errorInt = jsonObject.get("error").getAsInt();

                    if (errorInt == 0) {
                        albums_title_tv.setVisibility(View.VISIBLE);
                        no_items_to_display_albums_tv.setVisibility(View.GONE);
                        music_rcv.setVisibility(View.VISIBLE);

                        JsonArray rows = jsonObject.getAsJsonArray("object");
                        JsonArray jsonArray = new JsonArray();
                        ArrayList<String> collectionIds = new ArrayList<>();

                        // keep one row per collection
                        for (int i = 0; i < rows.size(); i++) {
                            JsonObject row = rows.get(i).getAsJsonObject();
                            // Example: rows with collectionId A, A, B become [A, B]; the first row
                            // for each id wins, in the order the server sent them.
                            if (!collectionIds.contains(AppUtils.getJsonString("collectionId", row))) {
                                collectionIds.add(AppUtils.getJsonString("collectionId", row));
                                jsonArray.add(row);
                            }
                        }
                        // The deduplicated array is cached so onCreateView can show collections
                        // before the server replies.
                        tinyDB.putString("localMyCollections", jsonArray.toString());
                        showCollections(jsonArray);

                    } else if (errorInt == 1) {
                        albums_title_tv.setVisibility(View.VISIBLE);
                        no_items_to_display_albums_tv.setVisibility(View.VISIBLE);
                        // Clearing the cache stops onCreateView from showing collections that are
                        // no longer in the playlist.
                        tinyDB.remove("localMyCollections");
                        music_rcv.setVisibility(View.GONE);
                    }
                } catch (JsonSyntaxException e) {
                    // Malformed JSON is shown in an error dialog together with the raw response.
                    AppUtils.showErrorDialog(e.getMessage(), response, context);
                }
            });
    }

    private void showCollections(JsonArray jsonArray) {
        CollectionsAdapter rcvAdapter = new CollectionsAdapter(context, jsonArray);
        music_rcv.setAdapter(rcvAdapter);
        // Clicking a track inside a collection starts that collection through GenreAdapter.
        rcvAdapter.setSongClickListener((track, item) -> GenreAdapter.startCollection(track, item, context));
        albums_title_tv.setVisibility(View.VISIBLE);
    }

    /**
     * Called with the cached localMetadata list. Points each track at its local file name, mediaId
     * plus .mp3 (mediaId 42 gives 42.mp3), which is the same name loadSingles uses to check and
     * download, then shows the list. Nothing happens for an empty list or a signed-out user.
     */
    private void displaySongs(ArrayList<Object> list) {
        ArrayList<MediaTrack> tracks = new ArrayList<>();
        // The double cast reinterprets the list as MediaTrack without checking; both callers ask
        // TinyDB.getList for MediaTrack elements.
        for (MediaTrack tr : (ArrayList<MediaTrack>) (ArrayList) list) {
            tracks.add(tr);
        }

        if (!tracks.isEmpty()) {

            if (User.getCurrentUser().getObjectId() != null) {
                for (int i = 0; i < tracks.size(); i++) {
                    MediaTrack track = tracks.get(i);
                    track.setLocalPath(track.getMediaId() + ".mp3");
                    tracks.set(i, track);
                }

                try {
                    singles_tv.setVisibility(View.VISIBLE);
                    listMusic = tracks;
                    setMusicList(tracks);
                    restoreCurrentSong();
                } catch (NullPointerException ignored) {

                }
            }
        }
    }


    /**
     * Fetches the user's single tracks: playlist entries with a musicId whose music belongs to no
     * collection, newest musicId first. Results arrive through the TrackCallback.
     */
    public void loadSingles() {

        TrackFetcher.fetchTracks(TurnAppMusicApplication.getAppContext(), "SELECT PlayLists.* , Music.* , Users.username,Users.fullName,Users.profilePicture" +
                ",Users.bio FROM PlayLists LEFT OUTER JOIN Music ON PlayLists.musicId = Music.musicId LEFT OUTER JOIN Users ON " +
                "Users.userId = Music.ownerId  WHERE PlayLists.userId = '" + User.getCurrentUser().getObjectId() + "' AND Music.collectionID IS NULL AND PlayLists.musicId IS NOT NULL ORDER BY Music.musicId DESC", new TrackCallback() {
            @Override
            public void onFailure() {
                // Hides the spinner and shows the retry layout; tapping retry_tv calls loadSingles
                // again.
                spin_kit.setVisibility(View.GONE);
                connection_error_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNoTracks() {

                // Clearing the cache means the next onResume finds no cached tracks and queries
                // the server again.
                tinyDB.remove("localMetadata");
                spin_kit.setVisibility(View.GONE);
                singles_tv.setVisibility(View.VISIBLE);
                no_items_to_display_singles_tv.setVisibility(View.VISIBLE);
                musicListView.setVisibility(View.GONE);
            }

            @Override
            public void onTracksLoaded(List<MediaTrack> tracks) {
                singles_tv.setVisibility(View.VISIBLE);
                no_items_to_display_singles_tv.setVisibility(View.GONE);
                musicListView.setVisibility(View.VISIBLE);
                spin_kit.setVisibility(View.GONE);


                // listMusic must be set here so that a later click can queue these tracks in
                // MainActivity.
                listMusic = tracks;
                setMusicList(tracks);
                restoreCurrentSong();

                // Storage permissions gate only the local-copy check and download below; the list
                // is already shown by this point.
                Dexter.withActivity((Activity) context)
                        .withPermissions(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {

                            // download tracks that are not stored locally yet
                            for (MediaTrack track : tracks) {
                                String fileName = track.getMediaId() + ".mp3";
                                // One background job per track, so the checks and downloads for
                                // different tracks run independently.
                                AsyncJob.doInBackground(() -> {

                                    byte[] decFile = AudioCipher.decryptFile(context, fileName);
                                    // Null means the file is missing or could not be decrypted, so
                                    // the track is fetched from its media URL under the same file
                                    // name.
                                    if (decFile == null) {
                                        new AudioDownloader(context).downloadFile(track.getMediaUrl(), fileName);
                                    }
                                    AsyncJob.doOnMainThread(() -> {

                                    });

                                });
                            }

                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {

                    }
                }).check();


                ArrayList<Object> list = new ArrayList<>();
                list.addAll(tracks);

                // Once the tracks are cached here, onResume skips the server query for as long as
                // this cache is non-empty.
                tinyDB.putList("localMetadata", list);
            }
        });
    }


    /**
     * Without an adapter, builds one over listMusic, falling back to the activity for context;
     * this adapter is not attached to musicListView, and the one onResume sets is the one the user
     * sees.
     */
    public void showCurrentSong(MediaTrack track) {
        if (adapterMusic == null) {
            if (context == null) context = getActivity();
            adapterMusic = new PlaylistAdapter(context, listMusic, this);
            adapterMusic.updateTrack(track);
        } else {
            adapterMusic.updateTrack(track);
        }
    }

    /**
     * Requires adapterMusic, which onResume creates; calling this earlier throws.
     */
    public void setMusicList(List<MediaTrack> trackList) {
        spin_kit.setVisibility(View.GONE);
        adapterMusic.setTracks(trackList);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Retry reloads only the singles; collections are reloaded on resume or when the
            // fragment becomes visible.
            case R.id.retry_tv:
                spin_kit.setVisibility(View.VISIBLE);
                connection_error_layout.setVisibility(View.GONE);
                loadSingles();
                break;

            case R.id.sign_in_button:
                AppUtils.startActivity(context, SignUpDialog.class);
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_playlist, container, false);

        connection_error_layout = root.findViewById(R.id.connection_error_layout);
        albums_title_tv = root.findViewById(R.id.albums_title_tv);
        retry_tv = root.findViewById(R.id.retry_tv);
        music_rcv = root.findViewById(R.id.music_rcv);
        singles_tv = root.findViewById(R.id.singles_tv);
        no_items_to_display_singles_tv = root.findViewById(R.id.no_items_to_display_singles_tv);

        retry_tv.setOnClickListener(this);

        musicListView = root.findViewById(R.id.musicList);
        sign_up_layout = root.findViewById(R.id.sign_up_layout);
        sign_in_button = root.findViewById(R.id.sign_in_button);
        no_items_to_display_albums_tv = root.findViewById(R.id.no_items_to_display_albums_tv);
        sign_in_button.setOnClickListener(this);

        tinyDB = new TinyDB(TurnAppMusicApplication.getAppContext());
        // The host activity is kept as context; the later casts to MainActivity and Activity
        // depend on this.
        context = getActivity();

        spin_kit = root.findViewById(R.id.spin_kit);
        musicListView = root.findViewById(R.id.musicList);

        music_rcv.setLayoutManager(new LinearLayoutManager(context));

        String collections = tinyDB.getString("localMyCollections");

        // Cached collections are shown at once for a signed-in user; loadCollections later
        // replaces them with fresh server data.
        if (!collections.isEmpty() && User.getCurrentUser().getObjectId() != null) {
            JsonArray jsonArray = parser.parse(collections).getAsJsonArray();
            showCollections(jsonArray);
        }


        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh, empty adapter is built on every resume; displaySongs fills it from the cache
        // and loadSingles from the server.
        adapterMusic = new PlaylistAdapter(context, new ArrayList<MediaTrack>(), this);
        adapterMusic.setClickListener(
                track -> {
                    // The whole shown list becomes the player queue before the clicked track is
                    // played and marked.
                    MainActivity.songQueue = listMusic;
                    MainActivity.initPlayer();
                    ((MainActivity) context).playSong(track, 1);
                    showCurrentSong(track);
                }
        );
        musicListView.setAdapter(adapterMusic);

        // Must be set before displaySongs, because its call to restoreCurrentSong reads the
        // player.
        streamingManager = MainActivity.audioPlayer;

        ArrayList<Object> list = tinyDB.getList("localMetadata", MediaTrack.class);
        displaySongs(list);

        if (User.getCurrentUser().getObjectId() == null) {
            spin_kit.setVisibility(View.GONE);
            sign_up_layout.setVisibility(View.VISIBLE);
        } else {
            sign_up_layout.setVisibility(View.GONE);

            // The server is queried only when no tracks are cached; otherwise the cached list
            // stays until setMenuVisibility reloads it.
            if (list.isEmpty()) {
                loadCollections();
                loadSingles();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // On the first start onResume has not run yet, so streamingManager is still null and
            // no listener is set; later starts register the activity.
            if (streamingManager != null) {
                streamingManager.setPlaybackListener((MainActivity) context);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // Each time the fragment becomes visible to a signed-in user, the cached list is shown and
        // both lists are reloaded from the server.
        if (User.getCurrentUser().getObjectId() != null && visible) {
            // Uses a new TinyDB rather than the field, which is only set in onCreateView.
            displaySongs(new TinyDB(TurnAppMusicApplication.getAppContext()).getList("localMetadata", MediaTrack.class));
            loadCollections();
            loadSingles();
        }
    }
}
