package com.brabenia.streampat.nononsenseapps;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Checks new folder names and turns the picker's result back into files. */
public class FilePickerUtils {

    public static boolean isValid(String name) {
        return name != null && !name.trim().isEmpty() && !name.contains("/") && !name.contains("\0")
                && !name.equals(".") && !name.equals("..");
    }

    /** The picked file's uri, as FilePickerActivity returns it. */
    public static List<Uri> getUrisFromIntent(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        if (intent != null && intent.getData() != null) uris.add(intent.getData());
        return uris;
    }

    /** A file uri, or a uri of the app's provider under its "external" root (res/xml/file_paths.xml). */
    public static File getFileFromUri(Uri uri) {
        if (!"content".equals(uri.getScheme())) return new File(uri.getPath());
        List<String> segments = uri.getPathSegments();
        return new File(Environment.getExternalStorageDirectory(), TextUtils.join("/", segments.subList(1, segments.size())));
    }
}
