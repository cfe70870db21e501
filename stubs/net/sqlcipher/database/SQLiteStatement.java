/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteStatement, on a JDBC prepared
 * statement of io.github.willena:sqlite-jdbc.
 */
package net.sqlcipher.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A compiled statement. Bind positions start at 1.
 */
public class SQLiteStatement {
    private final PreparedStatement statement;

    SQLiteStatement(PreparedStatement statement) {
        this.statement = statement;
    }

    /**
     * A null value goes to JDBC setString with no check, unlike SQLCipher for Android, which
     * throws IllegalArgumentException for a null bind value.
     */
    public void bindString(int index, String value) {
        try {
            statement.setString(index, value);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void bindLong(int index, long value) {
        try {
            statement.setLong(index, value);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void bindDouble(int index, double value) {
        try {
            statement.setDouble(index, value);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void bindBlob(int index, byte[] value) {
        try {
            statement.setBytes(index, value);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void bindNull(int index) {
        try {
            statement.setNull(index, Types.NULL);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void execute() {
        try {
            statement.execute();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void close() {
        try {
            statement.close();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }
}
