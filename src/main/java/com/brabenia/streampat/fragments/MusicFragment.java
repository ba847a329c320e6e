/*
 * Builds the home music screen: genre-grouped tracks, a horizontal artists row, a prerelease entry
 * and collections, each filled from a TinyDB cache first and then from a network query.
 * onCreateView wires the views, starts the artists, home music and prerelease requests, and adds a
 * scroll listener. The home music response reaches setupMusicList through TrackFetcher and
 * MusicLoadCallback. setupMusicList regroups tracks, records their ids in seenIds and feeds a
 * HomeAdapter. Scrolling to the bottom calls loadMoreMusic, which excludes those ids and appends a
 * new list. Playback state is shared through static fields of MainActivity.
 */
package com.brabenia.streampat.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.MainActivity;
import com.brabenia.streampat.adapters.HomeAdapter;
import com.brabenia.streampat.adapters.PreReleaseAdapter;
import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.brabenia.streampat.audiostreamer.StreamingManager;
import com.brabenia.streampat.helpers.AppUtils;
import com.brabenia.streampat.helpers.TinyDB;
import com.brabenia.streampat.helpers.TlsConnections;
import com.brabenia.streampat.helpers.User;
import com.brabenia.streampat.d3.remote.DatabaseRequests;
import com.brabenia.streampat.query.TrackCallback;
import com.brabenia.streampat.query.TrackFetcher;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class MusicFragment extends Fragment implements View.OnClickListener {
    LinearLayout connection_error_layout;
    Context context;
    SpinKitView spin_kit;
    TextView no_items_to_display_tv;
    List<MediaTrack> listMusic;
    TinyDB tinyDB;
    public RecyclerView musicRecyclerView;
    /**
     * Taken from MainActivity.audioPlayer in onCreateView; null before that.
     */
    private StreamingManager streamingManager;
    private RecyclerView artists_rcv;
    private RecyclerView prerelease_rcv;
    private JsonParser parser = new JsonParser();
    private NestedScrollView nested_scrollview;
    private RecyclerView additional_rcv;
    /**
     * Media ids of every track passed through setupMusicList; loadMoreMusic sends them as its
     * exclusion list, so later pages skip tracks already shown.
     */
    private ArrayList<String> seenIds;
    private TextView retry_tv;
    /**
     * The empty HomeAdapter installed in onCreateView; setupMusicList appends to it and
     * updateNowPlaying marks the playing track on it.
     */
    private HomeAdapter homeMusicAdapter;
    private SpinKitView load_more_spin_kit;
    private LinearLayout parent_layout;

    /**
     * Does nothing unless the player reports playing. In that case it copies the current track
     * into MainActivity.currentSong with the player's play state, passes it to the activity and
     * highlights it in the home list; a null track is skipped.
     */
    private void updatePlayerState() {
        if (streamingManager.isPlaying()) {
            MainActivity.currentSong = streamingManager.getCurrentTrack();

            if (MainActivity.currentSong != null) {
                MainActivity.currentSong.setPlayState(streamingManager.playState);

                ((MainActivity) context).setCurrentSong(MainActivity.currentSong);
                updateNowPlaying(MainActivity.currentSong);
            }
        }
    }

    /**
     * Shows collections in two steps: first the cached JSON under "localHomeCollections", then the
     * query result, which also replaces the cache.
     */
    private void loadHomeCollections() {
        String collections = tinyDB.getString("localHomeCollections");

        if (!collections.isEmpty())
            updateCollections(parser.parse(collections).getAsJsonArray());


        // Each row joins a genre to its collection, music and owner. Priority is 4 for a release
        // within the last month, 3 for a verified owner, 2 for an owner who has uploaded, and 1
        // otherwise; rows are shuffled within each priority.
        DatabaseRequests.query(context, "SELECT Genres.*, Collections.*, Users.username, Users.fullName, " +
                "Users.profilePicture, Users.bio, Users.verified, Music.*, " +
                "CASE\n" +
                "                 WHEN releaseDate > date_sub(now(), interval 1 month) THEN 4 \n" +
                "                 WHEN Users.verified = 1 THEN 3 \n" +
                "                 WHEN Users.hasUploaded = 1 THEN 2 \n" +
                "                ELSE 1\n" +
                "               END AS priority " +
                "FROM Genres LEFT OUTER JOIN `Collections` ON Genres.collectionId = Collections.collectionId " +
                "LEFT OUTER JOIN Music ON Music.collectionId = Collections.collectionId " +
                "  LEFT OUTER JOIN Users ON Users.userId = Music.ownerId  " +
                " WHERE Genres.musicId IS NULL  AND (releaseDate IS NULL OR NOW() > releaseDate) ORDER BY priority DESC, RAND() ", (String response, int code) -> {
            try {
                JsonObject jObject = parser.parse(response).getAsJsonObject();
                int error = jObject.get("error").getAsInt();

                if (error == 0) {
                    JsonArray jArray = jObject.getAsJsonArray("object");
                    JsonArray uniqueArray = new JsonArray();
                    ArrayList<String> seenCollectionIds = new ArrayList<>();

                    // A collection comes back once per track, so only the first row for each
                    // collectionId is kept. Given the ordering, that is its highest-priority row;
                    // for example, ids 7, 7, 9 give 7 and 9.
                    for (int i = 0; i < jArray.size(); i++) {
                        JsonObject currentObject = jArray.get(i).getAsJsonObject();
                        if (!seenCollectionIds.contains(AppUtils.getJsonString("collectionId", currentObject))) {
                            seenCollectionIds.add(AppUtils.getJsonString("collectionId", currentObject));
                            uniqueArray.add(currentObject);
                        }
                    }

                    tinyDB.putString("localHomeCollections", uniqueArray.toString());
                    updateCollections(uniqueArray);
                }
            } catch (JsonSyntaxException e) {
                AppUtils.showErrorDialog(e.getMessage(), response, context);
            }
        });
    }

    /**
     * Requests another page of standalone tracks (status 0 or 1, no collection) in random order,
     * skipping every id in seenIds, and appends them as a new RecyclerView under parent_layout.
     */
    private void loadMoreMusic() {
        String excludedIds = "";
        if (this.seenIds.isEmpty()) {
            excludedIds = "0";
        } else {
            // Builds a comma-led list and then drops the first character: ids "12" and "40" become
            // ",12,40" and then "12,40", the form FIND_IN_SET takes.
            for (String seenId : this.seenIds) {
                excludedIds += "," + seenId;
            }
        }
        excludedIds = excludedIds.substring(1);


        TrackFetcher.fetchTracks(context, "SELECT Music.*, Users.username,Users.popularity, Users.fullName, Users.profilePicture, Users.verified , Users.bio, Genres.genreName " +
                "FROM Music LEFT OUTER JOIN Genres ON Music.musicId = Genres.musicId " +
                "LEFT OUTER JOIN Users ON Users.userId = Music.ownerId  " +
                "WHERE (  ((status = 0 OR status = 1) AND Music.collectionId IS NULL ) ) AND FIND_IN_SET(Music.musicId, ?) = 0 GROUP BY Genres.musicId  ORDER BY   RAND()", new TrackCallback() {
            @Override
            public void onTracksLoaded(List<MediaTrack> mediaTrackList) {
                load_more_spin_kit.setVisibility(View.GONE);

                listMusic.addAll(mediaTrackList);

                // Each page gets its own RecyclerView with no adapter, so setupMusicList installs
                // a fresh HomeAdapter on it instead of appending to the main list.
                RecyclerView newItems = new RecyclerView(context);
                newItems.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                newItems.setLayoutManager(new LinearLayoutManager(getContext()));
                parent_layout.addView(newItems);
                setupMusicList(mediaTrackList, newItems);
            }

            // On failure or an empty page, only the loading spinner is hidden and nothing is
            // appended.
            @Override
            public void onFailure() {
                load_more_spin_kit.setVisibility(View.GONE);
            }

            @Override
            public void onNoTracks() {
                load_more_spin_kit.setVisibility(View.GONE);
            }
        }, excludedIds);
    }

    /**
     * Posts the playing track's id ("0" when nothing plays) to the home music endpoint. A response
     * with error 0 goes to TrackFetcher.parseTracks, which reports through MusicLoadCallback. This
     * method also starts the collections load.
     */
    private void fetchHomeMusic() {
        MediaTrack currentTrack = MainActivity.currentSong;
        String currentlyPlaying;

        if (currentTrack != null)
            currentlyPlaying = currentTrack.getMediaId();
        else
            currentlyPlaying = "0";


        Request<String> stringRequest = new StringRequest(Request.Method.POST, "https://backend.example/app_reloaded/load_music2.php",
                response -> {


                    try {
                        JsonObject json = parser.parse(response).getAsJsonObject();
                        int error = json.get("error").getAsInt();

                        if (error == 0) {
                            // Inside this lambda, this is the fragment itself, so the callback is
                            // bound to this MusicFragment.
                            TrackFetcher.parseTracks(response, context, new MusicLoadCallback(this));
                        }
                    } catch (Exception e) {
                        AppUtils.showErrorDialog(e.getMessage(), response, context);
                    }
                }, error ->
        {
            AppUtils.showErrorDialog("An error occurred", "Please ensure you have internet connection", context);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("currentPlaying", currentlyPlaying);
                return params;
            }
        };

        // Each attempt times out after 40 seconds, using Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // A new request queue is built on every call. Its HurlStack opens connections through
        // TlsConnections with a certificate from the raw resources and returns null if that
        // throws.
        Volley.newRequestQueue(context, new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) {
                HttpsURLConnection httpsURLConnection = null;
                try {
                    httpsURLConnection = TlsConnections.openConnection("https://backend.example/app_reloaded/load_music2.php", context, R.raw.infosylum_cert, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return httpsURLConnection;
            }
        }).add(stringRequest);

        // With no cached collections the query waits 5 seconds; with a cache it runs at once,
        // right after the cached copy is shown.
        if (tinyDB.getString("localHomeCollections").isEmpty()) {
            new Handler().postDelayed(this::loadHomeCollections, 5000);
        } else {
            loadHomeCollections();
        }
    }

    /**
     * Fetches at most one prerelease that is not yet uploaded and whose release date is still
     * ahead, joined with its user, and shows it through PreReleaseAdapter.
     */
    private void loadPrereleases() {
        DatabaseRequests.query(context, "SELECT Prereleases.*, Users.* FROM Prereleases " +
                "LEFT OUTER JOIN Users ON Users.userId = Prereleases.userId WHERE NOW() < releaseDate AND uploaded = 0 LIMIT 1 ", (String response, int errorCode) -> {
            try {
                JsonObject jObject = parser.parse(response).getAsJsonObject();
                int error = jObject.get("error").getAsInt();

                if (error == 0) {
                    JsonArray jsonArray = jObject.getAsJsonArray("object");
                    prerelease_rcv.setAdapter(new PreReleaseAdapter(context, jsonArray));
                }
            } catch (JsonSyntaxException e) {
                AppUtils.showErrorDialog(e.getMessage(), response, context);
            }
        });
    }

    /**
     * Regroups tracks so that only genres with two or more tracks keep their own heading; every
     * other track is renamed to genre "Listen". Example: Pop, Pop, Jazz give genres [Pop, Jazz]
     * and duplicates [Pop]. The second pass renames the Jazz track, removes Jazz and adds Listen,
     * leaving [Pop, Listen]. The tracks in the passed list are changed in place.
     */
    final void setupMusicList(List<MediaTrack> mediaTrackList, RecyclerView musicRecyclerView) {
        spin_kit.setVisibility(View.GONE);
        ArrayList<String> genres = new ArrayList<>();
        ArrayList<String> duplicates = new ArrayList<>();

        for (MediaTrack mediaTrack : mediaTrackList) {
            if (!genres.contains(mediaTrack.getGenre())) {
                genres.add(mediaTrack.getGenre());
            } else {
                duplicates.add(mediaTrack.getGenre());
            }
        }

        // tracks whose genre occurs only once are grouped under "Listen"
        for (MediaTrack mediaTrack : mediaTrackList) {
            if (!duplicates.contains(mediaTrack.getGenre())) {
                if (!genres.contains("Listen"))
                    genres.add("Listen");

                genres.remove(mediaTrack.getGenre());
                mediaTrack.setGenre("Listen");
                mediaTrackList.set(mediaTrackList.indexOf(mediaTrack), mediaTrack);
            }

            // Every track id is recorded, renamed or not, for loadMoreMusic's exclusion list.
            seenIds.add(mediaTrack.getMediaId());
        }

        // A list with no adapter gets a new HomeAdapter, an existing HomeAdapter is appended to,
        // and an adapter of any other type is replaced.
        if (musicRecyclerView.getAdapter() == null) {
            musicRecyclerView.setAdapter(new HomeAdapter(context, genres, mediaTrackList));
        } else {
            try {
                ((HomeAdapter) musicRecyclerView.getAdapter()).addHomeItems(genres, mediaTrackList);
            } catch (ClassCastException e) {
                musicRecyclerView.setAdapter(new HomeAdapter(context, genres, mediaTrackList));
            }
        }


        updatePlayerState();
    }

    /**
     * Passes collections to the home list's HomeAdapter. If there is no adapter, or one of another
     * type, the collections are dropped.
     */
    private void updateCollections(JsonArray jsonArray) {
        if (musicRecyclerView.getAdapter() != null) {
            try {
                ((HomeAdapter) musicRecyclerView.getAdapter()).updateHomeItems(jsonArray);
            } catch (ClassCastException e) {
            }
        }
    }

    /**
     * MusicLoadCallback calls this before the list is set up.
     */
    public void onMusicLoaded(List<MediaTrack> mediaTrackList) {
        // do nothing
    }

    /**
     * After 3 seconds, shows the introduction at most once. The "tut_introduction" flag is set
     * before the size check, so with two or fewer tracks the tutorial is marked done without
     * showing. The attached listener chains a second showcase.
     */
    final void showTutorial(List<MediaTrack> mediaTracks) {
        new Handler().postDelayed(() -> {
            if (!tinyDB.getBoolean("tut_introduction")) {
                tinyDB.putBoolean("tut_introduction", true);

                if (mediaTracks.size() > 2) {
                    try {
                        com.github.amlcurran.showcaseview.ShowcaseView showcaseView = new com.github.amlcurran.showcaseview.ShowcaseView.Builder((Activity) context)
                                .setTarget(com.github.amlcurran.showcaseview.targets.Target.NONE)
                                .setStyle(R.style.CustomShowcaseTheme)
                                .build();

                        showcaseView.setOnShowcaseEventListener(new TutorialShowcaseListener(this));
                        showcaseView.setContentTitle("Thanks for joining Riverbeat");
                        showcaseView.setContentText("Listen to a song's 50 second preview before adding it to your playlist");
                        showcaseView.show();
                    } catch (NullPointerException e) {
                        //do nothing
                    }
                }
            }
        }, 3000);
    }

    public void updateNowPlaying(MediaTrack mediaTrack) {
        if (homeMusicAdapter != null)
            homeMusicAdapter.setPlayingMedia(mediaTrack);
    }

    @Override
    public void onClick(View v) {
        // Retry hides the error panel, shows the spinner and repeats the home request, which also
        // reloads collections.
        if (v.getId() == R.id.retry_tv) {
            spin_kit.setVisibility(View.VISIBLE);
            connection_error_layout.setVisibility(View.GONE);
            fetchHomeMusic();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music, container, false);
        connection_error_layout = view.findViewById(R.id.connection_error_layout);
        parent_layout = view.findViewById(R.id.parent_layout);
        no_items_to_display_tv = view.findViewById(R.id.no_items_to_display_tv);
        additional_rcv = view.findViewById(R.id.additional_rcv);
        artists_rcv = view.findViewById(R.id.artists_rcv);
        artists_rcv.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));

        prerelease_rcv = view.findViewById(R.id.prerelease_rcv);
        prerelease_rcv.setLayoutManager(new LinearLayoutManager(context));

        additional_rcv.setLayoutManager(new LinearLayoutManager(context));
        retry_tv = view.findViewById(R.id.retry_tv);
        nested_scrollview = view.findViewById(R.id.nested_scrollview);
        load_more_spin_kit = view.findViewById(R.id.load_more_spin_kit);

        seenIds = new ArrayList<>();
        musicRecyclerView = view.findViewById(R.id.musicList);
        musicRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        tinyDB = new TinyDB(getActivity());
        retry_tv.setOnClickListener(this);
        context = getActivity();
        spin_kit = view.findViewById(R.id.spin_kit);
        streamingManager = MainActivity.audioPlayer;
        // Cached artists from the last successful query are shown first; the query below replaces
        // them.
        String artists = tinyDB.getString("artists");

        if (!artists.isEmpty()) {
            JsonArray artistsArray = parser.parse(artists).getAsJsonArray();
            artists_rcv.setAdapter(new ArtistsAdapter(context, artistsArray));
        }


        TinyDB tiny = new TinyDB(context);
        String phoneNumber = tiny.getString("localPhoneNumbers");

        // With no stored numbers, the single value "null" keeps the IN list from being empty.
        if (phoneNumber.isEmpty())
            phoneNumber = "null";
        List<Object> values = new ArrayList<>(Arrays.asList(phoneNumber.split(",")));
        // One "?" per number: for "a,b" the values are [a, b] and marks is "?,?". The current
        // user's id is appended last to fill the userId <> ? placeholder, keeping values in
        // placeholder order.
        String marks = TextUtils.join(",", Collections.nCopies(values.size(), "?"));
        values.add(User.getCurrentUser().getObjectId());

        // Selects up to 6 users who have uploaded or whose phone number is in the stored list,
        // excluding the current user, with verified users first. The split "O" and "RDER" literals
        // join to ORDER BY.
        DatabaseRequests.query(context, "SELECT Users.*, " +
                "CASE\n" +
                "                 WHEN Users.verified = 1 THEN 3 \n" +
                "                 WHEN Users.hasUploaded = 1 THEN 2 \n" +
                "                ELSE 1\n" +
                "               END AS priority " +
                "FROM Users WHERE (hasUploaded = 1 OR Users.phoneNumber  IN (" + marks + ")) AND userId <> ? O" +
                "RDER BY priority DESC, RAND() LIMIT 6", (String response, int code) -> {
            try {
                JsonObject jObject = parser.parse(response).getAsJsonObject();
                int error = jObject.get("error").getAsInt();


                if (error == 0) {
                    artists_rcv.setVisibility(View.VISIBLE);
                    JsonArray jsonArray = jObject.getAsJsonArray("object");
                    artists_rcv.setAdapter(new ArtistsAdapter(context, jsonArray));

                    tiny.putString("artists", jsonArray.toString());
                } else if (error == 1) {
                    artists_rcv.setVisibility(View.GONE);
                }

            } catch (JsonSyntaxException e) {
                AppUtils.showErrorDialog(e.getMessage(), response, context);
            }
        }, values.toArray());


        // Installing this adapter before any request means setupMusicList appends to it, the same
        // adapter updateNowPlaying marks, rather than creating a separate one.
        homeMusicAdapter = new HomeAdapter(context, new ArrayList<>(), new ArrayList<>());
        musicRecyclerView.setAdapter(homeMusicAdapter);

        fetchHomeMusic();

        loadPrereleases();
        nested_scrollview.getViewTreeObserver()
                .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        View view = nested_scrollview.getChildAt(nested_scrollview.getChildCount() - 1);

                        // diff is the distance from the last child's bottom to the visible bottom
                        // edge, and 0 means fully scrolled. Example: bottom 2400, height 800 and
                        // scrollY 1600 give 0.
                        int diff = (view.getBottom() - (nested_scrollview.getHeight() + nested_scrollview
                                .getScrollY()));


                        // reached the bottom of the scroll view
                        if (diff == 0) {
                            load_more_spin_kit.setVisibility(View.VISIBLE);
                            loadMoreMusic();
                        }
                    }
                });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the tracks MusicLoadCallback saved under "localMetadataHome" and sets them up
        // again on every resume.
        ArrayList<Object> metadata = tinyDB.getList("localMetadataHome", MediaTrack.class);

        ArrayList<MediaTrack> savedTracks = new ArrayList<>();
        for (Object o : metadata) {
            savedTracks.add((MediaTrack) o);
        }


        if (!savedTracks.isEmpty()) {
            listMusic = savedTracks;
            setupMusicList(savedTracks, musicRecyclerView);
            updatePlayerState();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            if (streamingManager != null) {
                // Registers MainActivity as the player's playback listener each time the fragment
                // starts; a failed cast or any other exception is only printed.
                streamingManager.setPlaybackListener((MainActivity) context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
