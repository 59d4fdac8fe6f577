// Replaces CWAC's LegacyCompatCursorWrapper, which no registry reached here serves; written from this
// project's callers: a client that expects the usual openable-file columns still finds them.
package com.commonsware.cwac.provider;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LegacyCompatCursorWrapper extends CursorWrapper {
    private static final String[] LEGACY_COLUMNS =
            {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.DATA};

    public LegacyCompatCursorWrapper(Cursor cursor) {
        super(withLegacyColumns(cursor));
    }

    /** A copy of the cursor with each legacy column that it lacks added, null. */
    private static Cursor withLegacyColumns(Cursor cursor) {
        List<String> columns = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
        for (String column : LEGACY_COLUMNS) {
            if (cursor.getColumnIndex(column) < 0) {
                columns.add(column);
            }
        }
        MatrixCursor copy = new MatrixCursor(columns.toArray(new String[0]), cursor.getCount());
        while (cursor.moveToNext()) {
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER: row[i] = cursor.getLong(i); break;
                    case Cursor.FIELD_TYPE_FLOAT: row[i] = cursor.getDouble(i); break;
                    case Cursor.FIELD_TYPE_BLOB: row[i] = cursor.getBlob(i); break;
                    case Cursor.FIELD_TYPE_STRING: row[i] = cursor.getString(i); break;
                    default: break;
                }
            }
            copy.addRow(row);
        }
        cursor.close();
        return copy;
    }
}
