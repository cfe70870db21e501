/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper, opening the
 * database through the SQLiteDatabase stand-in beside it. Only what SQLiteCipherDatabaseHelper
 * calls.
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

/**
 * Opens a named database under the app's database folder. The stand-in keeps no schema version:
 * onCreate and onUpgrade are declared for subclasses and never called.
 */
public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private SQLiteDatabase database;

    /**
     * @param factory not used; callers pass null.
     * @param version not used.
     */
    public SQLiteOpenHelper(Context context, String name, Object factory, int version) {
        this.context = context;
        this.name = name;
    }

    public abstract void onCreate(SQLiteDatabase database);

    public abstract void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

    /**
     * Opens the database with the key once and keeps it open. An empty or null name is an
     * in-memory database.
     *
     * @throws SQLiteException if the file can't be opened, for example with a wrong key.
     */
    public synchronized SQLiteDatabase getWritableDatabase(String key) {
        if (database == null) {
            String path = "";
            if (name != null && !name.isEmpty()) {
                File file = context.getDatabasePath(name);
                file.getParentFile().mkdirs();
                path = file.getAbsolutePath();
            }
            SQLiteDatabase openedDatabase = SQLiteDatabase.openDatabase(path, key);
            // The first read, where a wrong key fails.
            openedDatabase.rawQuery("SELECT count(*) FROM sqlite_master", null).close();
            database = openedDatabase;
        }
        return database;
    }
}
