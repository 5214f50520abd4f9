package com.dravavo.Raxiom;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File helpers for the send paths.
 */
public class Util {

    private final Context context;

    public Util(Context context) {
        this.context = context;
    }

    /** The file path behind a file: or content: URI, or null when there is none. */
    public String getRealPathFromURI(Uri uri) {
        // A file: URI already holds the path, so no query is needed. A null uri throws here.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        // A null cursor means the resolver could not answer.
        if (cursor == null) {
            return null;
        }
        try {
            // An empty result gives null. The finally closes the cursor on every path, including a
            // failing getString.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
