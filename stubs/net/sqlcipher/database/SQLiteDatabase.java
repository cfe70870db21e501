/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase, whose native
 * libraries can't load on this JVM. The work is handed to io.github.willena:sqlite-jdbc, SQLite
 * with SQLCipher-compatible encryption. Only what SQLiteCipherDatabaseHelper calls.
 */
package net.sqlcipher.database;

import android.content.Context;

import net.sqlcipher.Cursor;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteJDBCLoader;
import org.sqlite.mc.SQLiteMCSqlCipherConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One open database connection.
 */
public class SQLiteDatabase {
    private final Connection connection;
    private boolean transactionSuccessful;

    private SQLiteDatabase(Connection connection) {
        this.connection = connection;
    }

    /**
     * Loads the native SQLite library.
     */
    public static void loadLibs(Context context) {
        try {
            SQLiteJDBCLoader.initialize();
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /**
     * Opens the file at path, or an in-memory database for an empty path. A null or empty key opens
     * it unencrypted. A wrong key is only found on the first read.
     */
    static SQLiteDatabase openDatabase(String path, String key) {
        String url = "jdbc:sqlite:" + path;
        try {
            SQLiteConfig config = key == null || key.isEmpty() ? new SQLiteConfig()
                    : SQLiteMCSqlCipherConfig.getDefault().withKey(key).build();
            return new SQLiteDatabase(config.createConnection(url));
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void beginTransaction() {
        try {
            connection.setAutoCommit(false);
            transactionSuccessful = false;
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void setTransactionSuccessful() {
        transactionSuccessful = true;
    }

    /**
     * Commits when setTransactionSuccessful was called since beginTransaction, else rolls back.
     */
    public void endTransaction() {
        try {
            if (transactionSuccessful) {
                connection.commit();
            } else {
                connection.rollback();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void execSQL(String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(connection.prepareStatement(sql));
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /**
     * Runs a select with its arguments bound as text, and returns all of its rows.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; selectionArgs != null && i < selectionArgs.length; i++) {
                statement.setString(i + 1, selectionArgs[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                int columnCount = resultSet.getMetaData().getColumnCount();
                String[] columnNames = new String[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    columnNames[i] = resultSet.getMetaData().getColumnLabel(i + 1);
                }
                Cursor cursor = new Cursor(columnNames);
                while (resultSet.next()) {
                    Object[] row = new Object[columnCount];
                    for (int i = 0; i < columnCount; i++) {
                        row[i] = resultSet.getObject(i + 1);
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }
}
