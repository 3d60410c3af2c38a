/*
 * Turns a picked Uri into a filesystem path for callers that need a path, not a stream.
 */
package com.quamefen.quamefen.Presentation.ui.utilities;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File paths of picked content.
 */
public class FilePath {

    /**
     * The path of a file: URI, or the MediaStore DATA column of a content: URI; null when there is
     * none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        // A file: Uri already holds the path, so no query runs; any scheme other than file or
        // content, such as http, gives null.
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme())) return null;
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor on every return. Only the first row is read, and
        // when the column is missing getColumnIndex returns -1, which leads to null.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (IllegalArgumentException | SecurityException e) {
            // The provider has no DATA column or refuses the query.
        }
        return null;
    }
}
