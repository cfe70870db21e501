package com.wellato.sdkcommons.Database;

import android.content.Context;

import com.wellato.sdkcommons.CommonUtility.KNYCommonConstants;
import com.wellato.sdkcommons.CommonUtility.KNYCommonUtility;
import com.wellato.sdkcommons.Exceptions.KNYDatabaseException;
import com.wellato.sdkcommons.Logger.KNYLoggerUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Class implements all the API to execute Database queries and to log Database queries
 */
public class KNYDatabaseAPI {
    private ISQLiteDatabaseHelper databaseConnection;
    private boolean isCipherLoaded = false;
    /**
     * Instances keyed by database name. initializeDatabase reads and fills this under the class
     * lock, so repeated calls for one name share one connection.
     */
    static HashMap<String, KNYDatabaseAPI> databaseAPIPool = new HashMap<>();
    /**
     * Used when a caller passes a batch size below 1 or calls an overload without one.
     */
    private static final int DEFAULT_BATCHSIZE = 5000;

    /**
     * Initialize the database.
     *
     * @param context  Android Context used to access database.
     * @param dbName   Name of the database.
     * @param keyValue Connection options, optionally holding the key used to encrypt the database.
     * @throws KNYDatabaseException if the database could not be opened or created.
     */
    public static KNYDatabaseAPI initializeDatabase(Context context, String dbName, HashMap<String, Object> keyValue)
            throws KNYDatabaseException {
        // The lock makes lookup and insert one step, so two threads opening the same name cannot
        // build two connections. If construction throws, nothing is cached and the next call tries
        // again.
        synchronized (KNYDatabaseAPI.class) {
            KNYDatabaseAPI databaseAPI = databaseAPIPool.get(dbName);
            if (databaseAPI == null) {
                databaseAPI = new KNYDatabaseAPI(context, dbName, keyValue);
                databaseAPIPool.put(dbName, databaseAPI);
            }
            return databaseAPI;
        }
    }

    private KNYDatabaseAPI(Context context, String dbName, HashMap<String, Object> keyValue) throws KNYDatabaseException {
        // Encryption is attempted only when the options pass validation. Otherwise the plain
        // Android helper below is used.
        if (KNYDatabaseUtility.areConnectionOptionsValid(keyValue)) {
            //Verify if sqlcipher lib are present.
            try {
                // Looking the class up by name keeps SQLCipher an optional dependency. If it is
                // absent, ClassNotFoundException is reported as error 2006.
                Class abstractSQLcipherClass =
                        Class.forName("net.sqlcipher.database.SQLiteOpenHelper");
                if (abstractSQLcipherClass != null) {
                    // The key passes through String.valueOf, so a non-String option value is used
                    // in its string form.
                    databaseConnection = SQLiteCipherDatabaseHelper.setupDBWithEncryption(context,
                            dbName, String.valueOf(keyValue.get(KNYCommonConstants.DEVICE_DB_ENCRYPTION_KEY)));
                    // Set only once the encrypted helper exists. The plain fallback below runs
                    // only when encryption was not requested.
                    isCipherLoaded = true;
                } else {
                    KNYLoggerUtility.getSharedInstance().logError("Failed to load the SQLCipher library.");
                    throw new KNYDatabaseException(2007,
                            "SDKCommonsDomain", "Failed to load the SQLCipher libraries");
                }
            } catch (KNYDatabaseException knyDBException) {
                // Any failure, including the 2007 thrown above, is rethrown as 2006 with the cause
                // kept. A requested encrypted database never falls back to an unencrypted one.
                KNYLoggerUtility.getSharedInstance().logError("Failed to initialize database.");
                throw new KNYDatabaseException(2006, "SDKCommonsDomain",
                        "Failed to open or create database", knyDBException);
            } catch (ClassNotFoundException | RuntimeException otherException) {
                KNYLoggerUtility.getSharedInstance().logError("Failed to initialize database.");
                throw new KNYDatabaseException(2006, "SDKCommonsDomain",
                        "Failed to open or create database", otherException);
            }
        }
        if (!isCipherLoaded) {
            databaseConnection = SQLiteAndroidDatabaseHelper.getDBInstance(context,
                    dbName);
        }
    }


    /**
     * Removes the pooled instance and clears its connection reference. The next initializeDatabase
     * for this name builds a new connection.
     */
    private static void closeConnection(String dbName) {
        if (databaseAPIPool.size() > 0) {
            KNYDatabaseAPI apiInstance = databaseAPIPool.get(dbName);
            apiInstance.databaseConnection = null;
            databaseAPIPool.remove(dbName);
        }
    }

    /**
     * Executes a raw query in the underlying data store.
     *
     * @param rawQuery Native SQL select query.
     * @return A recordset for a given query
     * @throws KNYDatabaseException if any error occurred while executing select query.
     */
    public List<HashMap<String, Object>> executeSelectQuery(String rawQuery) throws KNYDatabaseException {
        // Null, empty and whitespace-only SQL is rejected with 2000 before the connection is used.
        if (KNYCommonUtility.isNullOrEmptyString(rawQuery)) {
            KNYLoggerUtility.getSharedInstance().logError("Raw query sent is either null or empty.");
            throw new KNYDatabaseException(2000, "SDKCommonsDomain", "Raw query sent is either null or empty.");
        } else {
            return databaseConnection.executeSelectQuery(rawQuery);
        }
    }

    /**
     * Executes a prepared statement in the underlying data store.
     *
     * @param preparedStatement prepared statement with query and values for placeholder
     * @return A recordset for a given query
     * @throws KNYDatabaseException if any error occurred while executing select query.
     */
    public List<HashMap<String, Object>> executeSelectPreparedStatement(KNYPreparedStatement preparedStatement)
            throws KNYDatabaseException {
        // Placeholder values are handed over as strings, and rawQuery binds them as text.
        return databaseConnection.executeSelectPreparedStatements(preparedStatement.getQuery(),
                preparedStatement.getStringValuesArray());
    }

    /**
     * Executes a raw query in the underlying data store.
     *
     * @param rawQuery Native SQL query.
     * @throws KNYDatabaseException if any error occurred while executing query.
     */
    public void executeQuery(String rawQuery) throws KNYDatabaseException {
        // A lone query runs with rollbackOnError false. With the Android helper, a SQL error is
        // logged as a warning rather than thrown.
        if (KNYCommonUtility.isNullOrEmptyString(rawQuery)) {
            KNYLoggerUtility.getSharedInstance().logError("Raw query sent is either null or empty.");
            throw new KNYDatabaseException(2000, "SDKCommonsDomain", "Raw query sent is either null or empty.");
        } else
            databaseConnection.executeQueries(Collections.singletonList(rawQuery), false);
    }


    /**
     * Executes set of raw queries in the underlying data store in batches, without rollback on error.
     *
     * @param rawQueries string array of native SQL queries to execute.
     * @throws KNYDatabaseException if any error occurred while executing query.
     */
    public void executeQueries(List<String> rawQueries) throws KNYDatabaseException {
        // No rollback, 5000 queries per batch. Failing queries are skipped and the rest still
        // commit.
        executeQueries(rawQueries, false, DEFAULT_BATCHSIZE);
    }


    /**
     * Executes set of raw queries in the underlying data store. All queries are
     * executed in the scope of a single SQL transaction.
     *
     * @param rawQueries string array of native SQL queries to execute.
     * @throws KNYDatabaseException if the queries are null or empty, or if any error occurred while executing query.
     */
    public void executeQueriesAsTransaction(List<String> rawQueries) throws KNYDatabaseException {
        // Unlike the batched overload, an empty list is error 2000. The whole list is one
        // transaction with rollback, so any failure reverts all of it.
        if (rawQueries == null || rawQueries.size() <= 0) {
            KNYLoggerUtility.getSharedInstance().logError("Raw queries sent is either null or empty.");
            throw new KNYDatabaseException(2000, "SDKCommonsDomain", "Raw queries sent is either null or empty.");
        } else {
            databaseConnection.executeQueries(rawQueries, true);
        }
    }

    /**
     * Execute all queries in the underlying data store. Allows specifying
     * whether to abort if an error occurs. Queries may be batched depending on
     * the size of the queryset.
     *
     * @param rawQueries      set of native SQL queries to execute.
     * @param rollbackOnError if true, abort and revert all operations on any
     *                        errors, otherwise still apply successful queries. Queries will
     *                        be executed as part of a SQL transaction either way.
     * @param batchSize       the maximum amount of queries to execute in a single
     *                        transaction. Each batch is an additional SQL transaction. However
     *                        note that all queries are still subject to the rollbackOnError
     *                        value. Values below 1 fall back to the default batch size.
     * @throws KNYDatabaseException if any error occurred while executing query, for the batch that
     *                              encountered the error.
     */
    public void executeQueries(List<String> rawQueries, boolean rollbackOnError, int batchSize) throws KNYDatabaseException {
        // A null list throws NullPointerException. An empty list runs no batch and returns.
        int len = rawQueries.size();
        int maxBatchSize = (batchSize < 1) ? DEFAULT_BATCHSIZE : batchSize;
        int i = 0;
        try {
            for (; i < len; ) {
                // The last batch takes only what is left. For 12 queries with batchSize 5 the
                // batches are [0,5), [5,10) and [10,12).
                int remaining = (maxBatchSize > len - i) ? len - i : maxBatchSize;
                // subList is a view of the caller's list, which must not be structurally changed
                // while batches run.
                List<String> subSet = rawQueries.subList(i, (i + remaining));
                // Each batch commits on its own. With rollbackOnError true, a failure reverts only
                // the failing batch, and earlier batches stay committed.
                databaseConnection.executeQueries(subSet, rollbackOnError);
                i += maxBatchSize;
            }
        } catch (KNYDatabaseException e) {
            // The throw skips the increment, so i still points at the failing batch. For len 12,
            // batch 5 and a failure at i=5, this logs "2 of 3".
            String logMessage = String.format(Locale.getDefault(),
                    "%d of %d batch encountered an error %s",
                    (i / maxBatchSize) + 1, ((len - 1) / maxBatchSize) + 1, e.toString());
            KNYLoggerUtility.getSharedInstance().logDebug(logMessage);
            throw e;
        }
    }

    /**
     * Execute prepared statement in the underlying data store.
     *
     * @param preparedStatement prepared statement with query and values for placeholder
     * @throws KNYDatabaseException if any error occurred while executing insert query.
     */
    public void executePreparedStatement(KNYPreparedStatement preparedStatement) throws KNYDatabaseException {
        // Always runs with rollback on. Unlike executeQuery, a bind or execution error is thrown
        // as 2003.
        databaseConnection.executePreparedStatements(Collections.singletonList(preparedStatement), true);
    }

    /**
     * Executes set of prepared statements in the underlying data store in batches, without
     * rollback on error.
     *
     * @param preparedStatements set of native insert statement to execute.
     * @throws KNYDatabaseException if any error occurred while executing insert query.
     */
    public void executePreparedStatements(ArrayList<KNYPreparedStatement> preparedStatements) throws KNYDatabaseException {
        // No rollback, 5000 statements per batch. Failing statements are logged and skipped.
        executePreparedStatements(preparedStatements, false, DEFAULT_BATCHSIZE);
    }

    /**
     * Executes set of prepared statements in the underlying data store. All statements are
     * executed in the scope of a single SQL transaction.
     *
     * @param preparedStatements set of prepared statements. Data values should be in the format of
     *                           an arraylist.
     * @throws KNYDatabaseException if any error occurred while executing insert query.
     */
    public void executePreparedStatementsAsTransaction(ArrayList<KNYPreparedStatement> preparedStatements)
            throws KNYDatabaseException {

        // One transaction with rollback and no batching. An empty list is not rejected and commits
        // an empty transaction.
        databaseConnection.executePreparedStatements(preparedStatements, true);
    }

    /**
     * Executes set of prepared statements in the underlying data store. Statements may be batched
     * depending on the size of the set; each batch is executed in its own SQL transaction.
     *
     * @param preparedStatements set of insert statements. Data values should be in the format of an
     *                           arraylist.
     * @param rollbackOnError    If true, all operation will be reverted in case of an error.
     * @param batchSize          the maximum amount of statements to execute in a single
     *                           transaction. Each batch is an additional SQL transaction. However
     *                           note that all statements are still subject to the rollbackOnError
     *                           value. Values below 1 fall back to the default batch size.
     * @throws KNYDatabaseException if any error occurred while executing insert query.
     */
    public void executePreparedStatements(ArrayList<KNYPreparedStatement> preparedStatements,
                                          boolean rollbackOnError,
                                          int batchSize) throws KNYDatabaseException {
        // A null list throws NullPointerException. An empty list runs no batch.
        int len = preparedStatements.size();
        int maxBatchSize = (batchSize < 1) ? DEFAULT_BATCHSIZE : batchSize;
        int i = 0;
        try {
            for (; i < len; ) {
                int remaining = (maxBatchSize > len - i) ? len - i : maxBatchSize;
                // A view over the caller's list; same batching as executeQueries, for example 12
                // statements at size 5 run as 5, 5 and 2.
                List<KNYPreparedStatement> subSet = preparedStatements.subList(i, (i + remaining));
                databaseConnection.executePreparedStatements(subSet, rollbackOnError);
                i += maxBatchSize;
            }
        } catch (KNYDatabaseException e) {
            // Same batch-number arithmetic as executeQueries. i is still the start of the failing
            // batch.
            String logMessage = String.format(Locale.getDefault(),
                    "%d of %d batch encountered an error %s",
                    (i / maxBatchSize) + 1, ((len - 1) / maxBatchSize) + 1, e.toString());
            KNYLoggerUtility.getSharedInstance().logDebug(logMessage);
            throw e;
        }
    }

}
