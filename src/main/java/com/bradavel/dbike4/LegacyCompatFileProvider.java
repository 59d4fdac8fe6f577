/*
 * Behaves as FileProvider, except that every query result cursor is wrapped in
 * LegacyCompatCursorWrapper before it reaches the client app.
 */
package com.bradavel.dbike4;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.commonsware.cwac.provider.LegacyCompatCursorWrapper;

public class LegacyCompatFileProvider extends FileProvider {
    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs,
                        String sortOrder) {
        return(new LegacyCompatCursorWrapper(super.query(uri, projection,
                selection, selectionArgs, sortOrder)));
    }
}
