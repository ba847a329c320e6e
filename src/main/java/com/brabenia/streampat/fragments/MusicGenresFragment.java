/*
 * Shows a grid of genre images and opens MusicGenreActivity for whichever genre is tapped.
 * onCreateView inflates the layout, makes this fragment the click listener of every image, and
 * fills two maps keyed by a short genre key. onClick turns the tapped view's id into that key,
 * looks up a title and a display name, and passes both to startGenreActivity as intent extras. The
 * maps are filled before onCreateView returns the view, so they are ready before any tap can be
 * handled.
 */
package com.brabenia.streampat.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.brabenia.streampat.R;
import com.brabenia.streampat.activity.MusicGenreActivity;

import java.util.HashMap;

/**
 * One listener serves all eighteen genre images, so each tap is routed by view id in onClick
 * rather than by separate listener objects.
 */
public class MusicGenresFragment extends Fragment implements View.OnClickListener{

    /**
     * Each image field is set in bindViews and is only used there to attach the click listener.
     */
    private ImageView gospelImageView;
    private ImageView gengeImageView;
    private ImageView hipHopImageView;
    private ImageView afroPopImageView;
    private ImageView kenyanImageView;
    private ImageView shrapImageView;
    private ImageView gengeToneImageView;
    private ImageView danceHallImageView;
    private ImageView kiafricaImageView;
    private ImageView alternativeImageView;
    private ImageView rapImageView;
    private ImageView kapukaImageView;
    private ImageView houseImageView;
    private ImageView rnbImageView;
    private ImageView oldSchoolImageView;
    private ImageView vintageImageView;
    private ImageView freeStylingImageView;
    private ImageView trapImageView;

    /**
     * Maps a genre key such as "hipHop" to the title sent as GENRE_TITLE.
     */
    public HashMap<String,String> genreTitles=new HashMap<>();
    /**
     * Uses the same keys as genreTitles but holds the value sent as GENRE_NAME, for example "Hip
     * Hop" here against "hip hop" in genreTitles.
     */
    public HashMap<String,String> genreNames=new HashMap<>();

    public MusicGenresFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself, while passing container still supplies layout params.
        View rootView= inflater.inflate(R.layout.fragment_music_genres, container, false);
        // Binding runs on the freshly inflated tree; a missing id gives null and the
        // setOnClickListener call on it would throw.
        bindViews(rootView);
        // The maps are refilled each time the view is recreated, and put replaces existing keys,
        // so each map keeps the same 18 entries.
        initGenreMaps();
        return rootView;
    }

    /**
     * Some field names differ from their ids, for example kiafricaImageView is bound to
     * kiafrikaImageView and freeStylingImageView to freeStyleImageView; onClick switches on the
     * ids, not the fields.
     */
    private void bindViews(View rootView) {
        gospelImageView=rootView.findViewById(R.id.gospelImageView);
        gengeImageView=rootView.findViewById(R.id.gengeImageView);
        hipHopImageView=rootView.findViewById(R.id.hipHopImageView);
        afroPopImageView=rootView.findViewById(R.id.afroPopImageView);
        kenyanImageView=rootView.findViewById(R.id.kenyanImageView);
        shrapImageView=rootView.findViewById(R.id.shrapImageView);
        gengeToneImageView=rootView.findViewById(R.id.gengeToneImageView);
        danceHallImageView=rootView.findViewById(R.id.danceHallImageView);
        kiafricaImageView=rootView.findViewById(R.id.kiafrikaImageView);
        alternativeImageView=rootView.findViewById(R.id.alternativeImageView);
        rapImageView=rootView.findViewById(R.id.rapImageView);
        kapukaImageView=rootView.findViewById(R.id.kapukaImageView);
        houseImageView=rootView.findViewById(R.id.houseImageView);
        rnbImageView=rootView.findViewById(R.id.rnbImageView);
        oldSchoolImageView=rootView.findViewById(R.id.oldSchoolImageView);
        vintageImageView=rootView.findViewById(R.id.vintageImageView);
        freeStylingImageView=rootView.findViewById(R.id.freeStyleImageView);
        trapImageView=rootView.findViewById(R.id.trapImageView);

        gospelImageView.setOnClickListener(this);
        gengeImageView.setOnClickListener(this);
        hipHopImageView.setOnClickListener(this);
        afroPopImageView.setOnClickListener(this);
        kenyanImageView.setOnClickListener(this);
        shrapImageView.setOnClickListener(this);
        gengeToneImageView.setOnClickListener(this);
        danceHallImageView.setOnClickListener(this);
        kiafricaImageView.setOnClickListener(this);
        alternativeImageView.setOnClickListener(this);
        rapImageView.setOnClickListener(this);
        kapukaImageView.setOnClickListener(this);
        houseImageView.setOnClickListener(this);
        rnbImageView.setOnClickListener(this);
        oldSchoolImageView.setOnClickListener(this);
        vintageImageView.setOnClickListener(this);
        freeStylingImageView.setOnClickListener(this);
        trapImageView.setOnClickListener(this);
    }

    /**
     * Both maps need the same key set, because onClick reads one key from each; a key missing from
     * either map sends null for that extra.
     */
    private void initGenreMaps() {
        genreTitles.put("afroPop","afropop");
        genreTitles.put("gospel","gospel");
        genreTitles.put("genge","Genge");
        genreTitles.put("gengeTone","gengetone");
        genreTitles.put("danceHall","dancehall");
        genreTitles.put("shrap","shrap");
        genreTitles.put("kenyan","kenyan");
        genreTitles.put("hipHop","hip hop");
        genreTitles.put("kiafrika","kiafrika");
        genreTitles.put("alternative","alternative");
        genreTitles.put("rap", "rap");
        genreTitles.put("kapuka", "kapuka");
        genreTitles.put("house", "house");
        genreTitles.put("vintage", "vintage");
        genreTitles.put("freeStyling", "freestyling");
        genreTitles.put("oldSchool", "old school");
        genreTitles.put("rnb", "rnb");
        genreTitles.put("trap","trap");

        genreNames.put("afroPop","Afropop");
        genreNames.put("gospel","Gospel");
        genreNames.put("genge","Genge");
        genreNames.put("gengeTone","Gengetone");
        genreNames.put("danceHall","Dancehall");
        genreNames.put("shrap","Shrap");
        genreNames.put("kenyan","Kenyan");
        genreNames.put("hipHop","Hip Hop");
        genreNames.put("kiafrika","kiafrika");
        genreNames.put("alternative","alternative");
        genreNames.put("rap", "rap");
        genreNames.put("kapuka", "kapuka");
        genreNames.put("house", "house");
        genreNames.put("vintage", "vintage");
        genreNames.put("freeStyling", "freestyling");
        genreNames.put("oldSchool", "old school");
        genreNames.put("rnb", "rnb");
        genreNames.put("trap","trap");
    }

    /**
     * Builds an explicit intent for MusicGenreActivity with both strings under GENRE_TITLE and
     * GENRE_NAME, then launches it through this fragment's host.
     */
    private void startGenreActivity(String genreTitle, String genreName) {
        Intent genreIntent=new Intent(this.getContext(), MusicGenreActivity.class);
        genreIntent.putExtra("GENRE_TITLE",genreTitle);
        genreIntent.putExtra("GENRE_NAME",genreName);

        startActivity(genreIntent);
    }

    @Override
    public void onClick(View clickedView) {
        // For example, a tap on hipHopImageView picks the key "hipHop", which gives the title "hip
        // hop" and the name "Hip Hop"; a view id with no case does nothing.
        switch (clickedView.getId()){
            case R.id.afroPopImageView:
                startGenreActivity(genreTitles.get("afroPop"), genreNames.get("afroPop"));
                break;
            case R.id.gospelImageView:
                startGenreActivity(genreTitles.get("gospel"), genreNames.get("gospel"));
                break;
            case R.id.gengeImageView:
                startGenreActivity(genreTitles.get("genge"), genreNames.get("genge"));
                break;
            case R.id.gengeToneImageView:
                startGenreActivity(genreTitles.get("gengeTone"), genreNames.get("gengeTone"));
                break;
            case R.id.danceHallImageView:
                startGenreActivity(genreTitles.get("danceHall"), genreNames.get("danceHall"));
                break;
            case R.id.shrapImageView:
                startGenreActivity(genreTitles.get("shrap"), genreNames.get("shrap"));
                break;
            case R.id.kiafrikaImageView:
                startGenreActivity(genreTitles.get("kiafrika"), genreNames.get("kiafrika"));
                break;
            case R.id.kenyanImageView:
                startGenreActivity(genreTitles.get("kenyan"), genreNames.get("kenyan"));
                break;
            case R.id.hipHopImageView:
                startGenreActivity(genreTitles.get("hipHop"), genreNames.get("hipHop"));
                break;
            case R.id.alternativeImageView:
                startGenreActivity(genreTitles.get("alternative"), genreNames.get("alternative"));
                break;
            case R.id.rapImageView:
                startGenreActivity(genreTitles.get("rap"), genreNames.get("rap"));
                break;
            case R.id.vintageImageView:
                startGenreActivity(genreTitles.get("vintage"), genreNames.get("vintage"));
                break;
            case R.id.houseImageView:
                startGenreActivity(genreTitles.get("house"), genreNames.get("house"));
                break;
            case R.id.kapukaImageView:
                startGenreActivity(genreTitles.get("kapuka"), genreNames.get("kapuka"));
                break;
            // Here the id freeStyleImageView maps to the key "freeStyling", so the id and the key
            // do not share the same stem.
            case R.id.freeStyleImageView:
                startGenreActivity(genreTitles.get("freeStyling"), genreNames.get("freeStyling"));
                break;
            case R.id.oldSchoolImageView:
                startGenreActivity(genreTitles.get("oldSchool"), genreNames.get("oldSchool"));
                break;
            case R.id.rnbImageView:
                startGenreActivity(genreTitles.get("rnb"), genreNames.get("rnb"));
                break;
            case R.id.trapImageView:
                startGenreActivity(genreTitles.get("trap"), genreNames.get("trap"));
                break;
        }
    }
}
