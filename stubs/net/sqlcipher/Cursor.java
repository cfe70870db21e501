/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor, whose native libraries can't load on
 * this JVM. Only what SQLiteCipherDatabaseHelper calls; the FIELD_TYPE_* constants and the
 * cursor methods come from android.database.MatrixCursor.
 */
package net.sqlcipher;

import android.database.MatrixCursor;

/**
 * The rows of a query result, filled by SQLiteDatabase.rawQuery.
 */
public class Cursor extends MatrixCursor {

    public Cursor(String[] columnNames) {
        super(columnNames);
    }
}
