package com.brabenia.streampat.helpers;

import com.brabenia.streampat.audiostreamer.MediaTrack;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * A row of the home list: a collection (its JSON) or a genre with its tracks. Two groups are
 * equal when they have the same type and the same collectionId or genre.
 */
public class MusicGroup {

    private String genre;
    private ArrayList<MediaTrack> musicOfThisGenre;
    private JsonObject collectionObject;
    private final int type;

    public MusicGroup(String genre, ArrayList<MediaTrack> musicOfThisGenre, int type) {
        this.genre = genre;
        this.musicOfThisGenre = musicOfThisGenre;
        this.type = type;
    }

    public MusicGroup(JsonObject collectionObject, int type) {
        this.collectionObject = collectionObject;
        this.type = type;
    }

    public String getGenre() {
        return genre;
    }

    public ArrayList<MediaTrack> getMusicOfThisGenre() {
        return musicOfThisGenre;
    }

    public JsonObject getCollectionObject() {
        return collectionObject;
    }

    public int getType() {
        return type;
    }

    private String key() {
        return collectionObject != null ? AppUtils.getJsonString("collectionId", collectionObject) : genre;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MusicGroup && ((MusicGroup) o).type == type && String.valueOf(key()).equals(String.valueOf(((MusicGroup) o).key()));
    }

    @Override
    public int hashCode() {
        return type * 31 + String.valueOf(key()).hashCode();
    }
}
