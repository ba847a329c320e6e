/*
 * Resolves a uri to a path by trying, in order, this app's own provider through FilePickerUtils,
 * the DATA column of a content uri, and the uri's own path.
 */
package com.brabenia.streampat.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.brabenia.streampat.nononsenseapps.FilePickerUtils;

public class FileUtils {

    /** The file system path behind a file, media or this app's file provider uri (null for none). */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) return null;
        if ((context.getPackageName() + ".provider").equals(uri.getAuthority())) return FilePickerUtils.getFileFromUri(uri).getPath();
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            }
        }
        // Reached for non-content uris and for content queries that return no row or a null DATA
        // value.
        return uri.getPath();
    }
}
