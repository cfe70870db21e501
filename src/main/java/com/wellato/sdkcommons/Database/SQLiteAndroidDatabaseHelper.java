/*
 * Backs the plain, unencrypted connection behind ISQLiteDatabaseHelper with Android's
 * SQLiteOpenHelper. getDBInstance builds a new helper on each call, opens the writable database
 * once and sets its statement cache, then returns it. Write methods run a whole list inside one
 * transaction, and with rollbackOnError off a failing item is logged and skipped so the rest still
 * commit. Select methods copy each cursor row into a HashMap keyed by column name. The version
 * callbacks are empty, so the schema comes only from the queries callers send.
 */
package com.wellato.sdkcommons.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import com.wellato.sdkcommons.CommonUtility.KNYCommonConstants;
import com.wellato.sdkcommons.CommonUtility.KNYCommonUtility;
import com.wellato.sdkcommons.Exceptions.KNYDatabaseException;
import com.wellato.sdkcommons.Logger.KNYLoggerUtility;
import com.wellato.sdkcommons.Network.Utils.PerformanceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SQLiteAndroidDatabaseHelper extends SQLiteOpenHelper implements ISQLiteDatabaseHelper {
    /**
     * Passed to SQLiteOpenHelper; because onUpgrade is empty, raising this value would run no
     * migration.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Android rejects cache sizes above 100, so this is the largest value setMaxSqlCacheSize
     * accepts.
     */
    private static final int MAX_SQL_CACHE_SIZE = 100;

    /**
     * Private so helpers are only made through getDBInstance; the null factory means default
     * cursors are used.
     */
    private SQLiteAndroidDatabaseHelper(Context androidContext, String dbName) {
        super(androidContext, dbName, null, DATABASE_VERSION);
    }

    public static ISQLiteDatabaseHelper getDBInstance(Context context,
                                                      String dbName) throws
            KNYDatabaseException {
        // Serializes creation across threads by locking on the class, though each call still
        // returns a new helper.
        synchronized (SQLiteAndroidDatabaseHelper.class) {
            return createDBConnection(context, dbName);
        }
    }

    private static ISQLiteDatabaseHelper createDBConnection(Context context,
                                                            String dbName) throws KNYDatabaseException {
        KNYLoggerUtility.getSharedInstance().logDebug("Instantiating SQLiteAndroidDatabaseHelper...");
        // This branch only picks what to log; SQLiteOpenHelper keeps a null-named database in
        // memory, where it has no file path.
        if (KNYCommonUtility.isNullOrEmptyString(dbName)) {
            KNYLoggerUtility.getSharedInstance().logDebug("DB is created in memory.");
        } else {
            KNYLoggerUtility.getSharedInstance().logDebug("DBPath: " +
                    context.getDatabasePath(dbName).getAbsolutePath());
        }
        SQLiteAndroidDatabaseHelper dbInstance = new SQLiteAndroidDatabaseHelper(context, dbName);
        // Opening the writable database here creates or opens the file at once, so open errors
        // show up during setup rather than on the first query, and it gives the handle needed for
        // the cache setting.
        SQLiteDatabase db = dbInstance.getWritableDatabase();
        //Enable sql cache of size 100 statements by default
        db.setMaxSqlCacheSize(MAX_SQL_CACHE_SIZE);
        KNYLoggerUtility.getSharedInstance().logDebug("Enabling cached statements with size: " +
                MAX_SQL_CACHE_SIZE);
        return dbInstance;
    }

    /**
     * Creates no tables for a new file; callers create them through executeQueries.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    /**
     * No migration runs when the stored version differs from DATABASE_VERSION.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * Runs all queries in one transaction. With rollbackOnError, a SQLiteException becomes code
     * 2003 and escapes before setTransactionSuccessful, so endTransaction rolls back every earlier
     * query in the list. Without it the failure is logged with code 2002 and the loop goes on.
     * Example: queries A, a failing B, then C with rollback off commit A and C.
     */
    @Override
    public void executeQueries(List<String> queries, boolean rollbackOnError) throws
            KNYDatabaseException {
        SQLiteDatabase db = getWritableDatabase();
        try {
            KNYLoggerUtility.getSharedInstance().logDebug("Executing queries:" + queries);
            long executeUpdateStartTime = System.currentTimeMillis();

            db.beginTransaction();
            String query = null;
            int len = queries.size();
            for (int i = 0; i < len; i++) {
                try {
                    query = queries.get(i);
                    db.execSQL(query);
                } catch (SQLiteException e) {
                    if (rollbackOnError) {
                        KNYLoggerUtility.getSharedInstance().logDebug("Failed to executeQuery in executeQueries " + e.getMessage());
                        throw new KNYDatabaseException(2003, "SDKCommonsDomain",
                                String.format(KNYCommonConstants.ERR_MESSAGE_WITH_DETAILS_FORMAT, "An error occurred while executing a SQL transaction with rollback on error enabled", e.getMessage()), e);
                    } else {
                        KNYLoggerUtility.getSharedInstance().logWarning(String.format(KNYCommonConstants.ERR_MESSAGE_WITH_DETAILS_FORMAT, "An error occurred while executing a SQL transaction with no rollback on error enabled", 2002) + " " + e.toString());
                    }
                }
            } // end processing query array
            // Reached only when nothing escaped the loop; this mark is what makes endTransaction
            // commit instead of roll back.
            db.setTransactionSuccessful();
            KNYLoggerUtility.getSharedInstance().logPerformance("KSDbPerf executeQueries " + PerformanceUtils.getElapsedTimeSince(executeUpdateStartTime));
        } finally {
            // Runs on both success and the thrown 2003 error, ending the transaction that was
            // begun inside the try.
            if (db != null) db.endTransaction();
        }
    }

    /**
     * Casts each item to KNYCUDPreparedStatement to read its typed values, then compiles it, binds
     * values by position and executes it, all in one transaction. Errors from the cast, parsing,
     * binding or execution follow the same rollbackOnError rule as executeQueries. A null list
     * skips setTransactionSuccessful, so the empty transaction is just ended.
     */
    @Override
    public void executePreparedStatements(List<KNYPreparedStatement> preparedStatements,
                                          boolean rollbackOnError)
            throws KNYDatabaseException {
        SQLiteDatabase db = getWritableDatabase();
        long executeUpdateStartTime = System.currentTimeMillis();
        // Begun before the try, so the finally block always ends a transaction that really
        // started.
        db.beginTransaction();
        try {
            KNYPreparedStatement preparedStatement = null;
            int len = 0;
            if (preparedStatements != null) {
                len = preparedStatements.size();
                for (int i = 0; i < len; i++) {
                    SQLiteStatement stmt = null;
                    try {
                        preparedStatement = preparedStatements.get(i);
                        // Null entries are skipped without error or log.
                        if (preparedStatement != null) {
                            String sql = preparedStatement.getQuery();
                            ArrayList<Pair<KNYSQLType, Object>> valuesToBind = ((KNYCUDPreparedStatement) preparedStatement).getValuesWithType();
                            stmt = db.compileStatement(sql);
                            KNYLoggerUtility.getSharedInstance().logDebug("Executing prepared statement: " + stmt.toString());
                            // When the value list is null the statement is compiled but not
                            // executed.
                            if (valuesToBind != null) {
                                Pair<KNYSQLType, Object> currentValue = null;
                                // SQLite bind positions start at 1, so index runs from 1 to size
                                // and reads list slot index - 1; with two values, slots 0 and 1
                                // bind to ?1 and ?2.
                                for (int index = 1; index <= valuesToBind.size(); index++) {
                                    currentValue = valuesToBind.get(index - 1);
                                    // Binding stops at the first null entry
                                    if (currentValue == null) {
                                        // Placeholders after this point keep no binding, which
                                        // SQLite treats as NULL, and the statement still executes.
                                        break;
                                    }
                                    KNYSQLType dataType = currentValue.first;
                                    switch (dataType) {
                                        case SQLTEXT:
                                            // Any object is stored as its String.valueOf text, so
                                            // a null value becomes the four-letter string null.
                                            stmt.bindString(index, String.valueOf(currentValue.second));
                                            break;
                                        case SQLINT:
                                            // Parsed from the value's string form as a long. A
                                            // parse failure goes to the catch below.
                                            stmt.bindLong(index, Long.valueOf(String.valueOf(currentValue.second)));
                                            break;
                                        case SQLREAL:
                                            // Parsed from the string form: "1.5" binds 1.5, while
                                            // non-numeric text throws NumberFormatException into
                                            // the catch below.
                                            stmt.bindDouble(index, Double.valueOf(String.valueOf(currentValue.second)));
                                            break;
                                        case SQLBLOB:
                                            // Stores the default-charset bytes of the value's
                                            // string form, which executeRawQuery decodes back to a
                                            // String.
                                            stmt.bindBlob(index, String.valueOf(currentValue.second).getBytes());
                                            break;
                                        default:
                                            // Any type outside the four handled cases binds NULL
                                            // at this position and logs the type name.
                                            stmt.bindNull(index);
                                            KNYLoggerUtility.getSharedInstance().logDebug("KNYSQLType: " + dataType.toString());
                                    }
                                }
                                stmt.execute();
                            }
                        }
                    } catch (Exception e) {
                        if (rollbackOnError) {
                            KNYLoggerUtility.getSharedInstance().logDebug("Failed to execute prepared statement. Error: " + e.getMessage());
                            throw new KNYDatabaseException(2003, "SDKCommonsDomain",
                                    String.format(KNYCommonConstants.ERR_MESSAGE_WITH_DETAILS_FORMAT, "An error occurred while executing a SQL transaction with rollback on error enabled", e.getMessage()), e);
                        } else {
                            KNYLoggerUtility.getSharedInstance().logWarning(String.format(KNYCommonConstants.ERR_MESSAGE_WITH_DETAILS_FORMAT, "An error occurred while executing a SQL transaction with no rollback on error enabled", 2002) + " " + e.toString());
                        }
                    } finally {
                        // Closes the compiled statement on every path, including a rethrown error,
                        // so each iteration frees its statement before the next compile.
                        if (stmt != null) stmt.close();
                    }
                } // End processing prepared statement array
                // Only reached when the loop finished without throwing, so with rollback off the
                // successful statements commit even if others failed.
                db.setTransactionSuccessful();
                KNYLoggerUtility.getSharedInstance().logPerformance("KSDbPerf executePreparedStatements " + PerformanceUtils.getElapsedTimeSince(executeUpdateStartTime));
            }
        } finally {
            db.endTransaction();
        }
    }


    @Override
    public List<HashMap<String, Object>> executeSelectQuery(String rawQuery) throws
            KNYDatabaseException {
        return executeRawQuery(this, rawQuery);
    }

    @Override
    public List<HashMap<String, Object>> executeSelectPreparedStatements(String query,
                                                                         String... arguments) throws
            KNYDatabaseException {
        return executeRawQuery(this, query, arguments);
    }

    /**
     * Shared by both select methods; executeSelectQuery passes no arguments, which arrive as an
     * empty array and bind nothing. Rows are collected in cursor order, each as a new map.
     */
    private static List<HashMap<String, Object>> executeRawQuery(SQLiteAndroidDatabaseHelper dbInstance,
                                                                 String query,
                                                                 String... arguments) throws KNYDatabaseException {
        List<HashMap<String, Object>> records = new ArrayList<>(KNYCommonConstants.COLLECTION_DEFAULT_CAPACITY);
        Cursor cursor = null;
        try {
            KNYLoggerUtility.getSharedInstance().logDebug("Executing raw select query: " + query +
                    ", with arguments: " + (arguments != null ?
                    Arrays.toString(arguments) : KNYCommonConstants.EMPTY_STRING));
            cursor = dbInstance.getReadableDatabase().rawQuery(query, arguments);
            // On an empty result isAfterLast is already true, so the loop never runs and an empty
            // list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                HashMap<String, Object> rowMap = new HashMap<>(KNYCommonConstants.COLLECTION_DEFAULT_CAPACITY);
                // A repeated column name, such as two joined id columns, resolves to a single
                // index and key, so only one value is kept in the map.
                for (String columnName : cursor.getColumnNames()) {
                    int columnIndex = cursor.getColumnIndex(columnName);
                    // Integers come back as Integer, or as Long beyond the int range, and reals as
                    // Double. Blobs are decoded to String with the default charset. Text and NULL
                    // go through getString, so NULL becomes a null map value.
                    switch (cursor.getType(columnIndex)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            long value = cursor.getLong(columnIndex);
                            // Example: 7 survives the int cast unchanged and is stored as Integer,
                            // while 3000000000 becomes a different int, so the Long is kept. The
                            // Object cast stops the ternary from widening both branches to long.
                            rowMap.put(columnName, value == (int) value ? (Object) (int) value : value);
                            break;

                        case Cursor.FIELD_TYPE_FLOAT:
                            rowMap.put(columnName, cursor.getDouble(columnIndex));
                            break;

                        case Cursor.FIELD_TYPE_BLOB:
                            rowMap.put(columnName, new String(cursor.getBlob(columnIndex)));
                            break;

                        default:
                            rowMap.put(columnName, cursor.getString(columnIndex));
                    }
                }
                records.add(rowMap);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLiteException e) {
            KNYLoggerUtility.getSharedInstance().logDebug("Failed to executeRawQuery. Error: " + e.getMessage());
            // Only SQLiteException is wrapped, as code 2001; other runtime errors pass through
            // unchanged.
            throw new KNYDatabaseException(2001, "SDKCommonsDomain",
                    String.format(KNYCommonConstants.ERR_MESSAGE_WITH_DETAILS_FORMAT, "An error occurred while executing select query", e.getMessage()), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }

    /**
     * Looks the name up in sqlite_master with a bound parameter, so the name needs no quoting, and
     * returns true when any row matches. The = comparison is case-sensitive by default, and a view
     * has its own row under its name, so a view name also returns true.
     */
    @Override
    public boolean isTableFound(String tableName) throws KNYDatabaseException {
        Cursor cursor = null;
        try {
            // If Table is found with provided name then cursor will not be null and will have the table name as value
            // If Table is not found with provided name then cursor will be empty
            cursor = this.getReadableDatabase().rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
            if (cursor == null) return false;
            if (cursor.getCount() <= 0) {
                cursor.close();
                return false;
            } else {
                cursor.close();
                return true;
            }
        } catch (SQLiteException e) {
            KNYLoggerUtility.getSharedInstance().logError("Cannot find " + tableName + " table::" + e.getMessage());
            // Query failures become code 2000 with the table name in the message, and the cursor
            // is still closed by the finally block.
            throw new KNYDatabaseException(2000, "SDKCommonsDomain",
                    "Cannot find " + tableName + " table::", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
