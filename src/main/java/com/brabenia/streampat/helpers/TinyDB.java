/*
 * Every value lives in the single default SharedPreferences file, so keys are shared with anything
 * else using that file. Strings default to "", ints to 0 and booleans to false when absent.
 * Objects and lists are written as Gson JSON strings under their key and parsed back with the
 * class the caller passes.
 */
package com.brabenia.streampat.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;

/**
 * Key-value store over the app's default SharedPreferences. Objects and lists are kept as Gson
 * JSON; files, descriptors, bitmaps and uris held by an object are not stored.
 */
public class TinyDB {

    private final SharedPreferences preferences;
    private final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // No field is skipped by name; exclusion is by class alone.
            return false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> c) {
            // Values whose class is one of these four are left out of the JSON and come back as
            // null.
            return c == File.class || c == FileDescriptor.class || c == Bitmap.class || c == Uri.class;
        }
    }).create();

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply() updates memory at once and writes to disk in the background.
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /** Throws NullPointerException when nothing is stored under the key. */
    public Object getObject(String key, Class<?> classOfT) {
        // Gson returns null for the empty string stored under a missing key, which becomes the
        // exception here.
        Object value = gson.fromJson(getString(key), classOfT);
        if (value == null) {
            throw new NullPointerException("no object under " + key);
        }
        return value;
    }

    public void putObject(String key, Object value) {
        putString(key, gson.toJson(value));
    }

    /** Empty when nothing is stored under the key. */
    public ArrayList<Object> getList(String key, Class<?> classOfT) {
        ArrayList<Object> list = new ArrayList<>();
        String json = getString(key);
        if (!json.isEmpty()) {
            // Each element is converted to classOfT on its own; stored text that is not a JSON
            // array makes getAsJsonArray throw IllegalStateException.
            for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
                list.add(gson.fromJson(element, classOfT));
            }
        }
        return list;
    }

    public void putList(String key, ArrayList<?> list) {
        putString(key, gson.toJson(list));
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public void clear() {
        // Removes every key in the default preferences file, not only those written through this
        // class.
        preferences.edit().clear().apply();
    }
}
