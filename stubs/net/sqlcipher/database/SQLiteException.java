/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException. Every SQL error of
 * the stand-in surfaces as one.
 */
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
