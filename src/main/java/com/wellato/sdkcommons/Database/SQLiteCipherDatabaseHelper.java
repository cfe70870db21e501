package com.wellato.sdkcommons.Database;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Pair;

import com.wellato.sdkcommons.CommonUtility.KNYCommonConstants;
import com.wellato.sdkcommons.CommonUtility.KNYCommonUtility;
import com.wellato.sdkcommons.Exceptions.KNYDatabaseException;
import com.wellato.sdkcommons.Logger.KNYLoggerUtility;
import com.wellato.sdkcommons.Network.Utils.PerformanceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

/***
 * This class provides methods to perform database operations
 * on a SQLCipher encrypted sqlite database.
 */
public class SQLiteCipherDatabaseHelper extends SQLiteOpenHelper implements ISQLiteDatabaseHelper {

    /**
     * onCreate and onUpgrade are empty, so version 1 creates no schema. Tables exist only through
     * queries run by callers.
     */
    private static final int DATABASE_VERSION = 1;
    private static final int MAX_SQL_CACHE_SIZE = 100;
    private SQLiteDatabase sqliteDatabase = null;

    private SQLiteCipherDatabaseHelper(Context androidContext, String dbName) {
        super(androidContext, dbName, null, DATABASE_VERSION);
    }

    /***
     * API to retrieve an instance of the database helper
     * @param context - application context
     * @param dbName - database name
     * @param encryptionKey - encryption key for encrypting the database
     * @return - the initialized instance for the database helper
     * @throws KNYDatabaseException - if the database could not be initialized or opened.
     */
    public static ISQLiteDatabaseHelper setupDBWithEncryption(Context context, final String dbName, final String encryptionKey) throws KNYDatabaseException
    {
        // No instance is cached. Each call builds a new helper and opens a new connection.
        // The class lock serialises construction, the native library copy and load, and opening.
        // Without it, two threads could both find the library file missing and write it at once.
        synchronized (SQLiteCipherDatabaseHelper.class) {
            return getDBInstance(context, dbName, encryptionKey);
        }
    }


    private static ISQLiteDatabaseHelper getDBInstance(Context context, final String dbName, String encryptionKey) throws KNYDatabaseException
    {
        return createDBConnection(context, dbName, encryptionKey);
    }


    /**
     * Same as setupDBWithEncryption, but the key passed to getWritableDatabase is null.
     */
    public static ISQLiteDatabaseHelper getDBInstance(Context context, final String dbName) throws KNYDatabaseException {
        synchronized (SQLiteCipherDatabaseHelper.class) {
            return getDBInstance(context, dbName, null);
        }
    }

    /**
     * API to create a new database connection
     *
     * @param context  - application context
     * @param dbName   - database name
     * @param password - database password to use
     */

    private static ISQLiteDatabaseHelper createDBConnection(Context context, final String dbName, String password) throws KNYDatabaseException
    {
        KNYLoggerUtility.getSharedInstance().logDebug("Instantiating SQLiteCipherDatabaseHelper...");
        SQLiteCipherDatabaseHelper dbInstance;

        try {
            dbInstance = new SQLiteCipherDatabaseHelper(context, dbName);
        }
        catch (RuntimeException e) {
            throw new KNYDatabaseException(2000, "SDKCommonsDomain", "Error in initializing SQLiteCipherDatabaseHelper..", e);
        }

        // With no name, the key the caller passed is replaced by an empty string.
        if (KNYCommonUtility.isNullOrEmptyString(dbName)) {
            KNYLoggerUtility.getSharedInstance().logWarning("DB is created in memory.defaulting connection options.");
            password = "";
        }
        else {
            // The resolved path is only logged. The helper opens the database by name.
            File file = context.getDatabasePath(dbName);
            KNYLoggerUtility.getSharedInstance().logDebug("DBPath: " + file.getAbsolutePath());
        }

        setDatabaseWithDBEncryption(dbInstance, password, context);

        return dbInstance;
    }

    private static void setDatabaseWithDBEncryption(SQLiteCipherDatabaseHelper dbInstance, String encryptionKey, Context context) throws KNYDatabaseException {

        loadSQLCipherLibs(context);
        try {
            // The open handle is kept for all later queries. A wrong key surfaces here as a
            // RuntimeException and is reported as 2006.
            dbInstance.sqliteDatabase = dbInstance.getWritableDatabase(encryptionKey);
        }
        catch (RuntimeException e)
        {
            KNYLoggerUtility.getSharedInstance().logFatal("Failed to open or create database. Please provide a valid encryption key");
            throw new KNYDatabaseException(2006, "SDKCommonsDomain", String.format(KNYCommonConstants.ERR_MESSAGE_WITH_DETAILS_FORMAT, "Failed to open or create database", e.getMessage()), e);
        }
    }

    private static void loadSQLCipherLibs(Context context) throws KNYDatabaseException {
        KNYLoggerUtility.getSharedInstance().logDebug("Loading the SQL Cipher libraries..");
        // The crypto library is copied and loaded with System.load before SQLiteDatabase.loadLibs
        // runs, so it is already in the process when the SQLCipher libraries load.
        copySQLCipherFIPSSharedFiles(context);
        try {
            SQLiteDatabase.loadLibs(context);
        }
        catch (RuntimeException ex)
        {
            throw new KNYDatabaseException(2007, "SDKCommonsDomain", String.format(KNYCommonConstants.ERR_MESSAGE_WITH_DETAILS_FORMAT, "Failed to load the SQLCipher libraries", ex.getMessage()), ex);
        }
    }

    private static void copySQLCipherFIPSSharedFiles(Context context) throws KNYDatabaseException {
        String androidCPUABI;
        // Build.SUPPORTED_ABIS exists only from API 21; older devices report Build.CPU_ABI. The
        // first entry is the device's preferred ABI.
        if (Build.VERSION.SDK_INT >= 21)
        {
            String[] listOfSupportedABI = Build.SUPPORTED_ABIS;
            // Get the primary CPU ABI
            androidCPUABI = listOfSupportedABI[0];
        }
        else
        {
            androidCPUABI = Build.CPU_ABI;
        }

        // A null ABI skips the copy without an error, and loadLibs still runs afterwards.
        if (androidCPUABI != null) {
            // Every ARM variant uses one asset, and any ABI containing "x86" (x86, x86_64) uses
            // the other. Any other ABI fails with 2005 before anything is opened.
            if (androidCPUABI.equals(KNYDatabaseConstants.SQLCIPHER_CONFIG_ARMEABI) ||
                    androidCPUABI.equals(KNYDatabaseConstants.SQLCIPHER_CONFIG_ARMEABI_V7A) ||
                    androidCPUABI.equals(KNYDatabaseConstants.SQLCIPHER_CONFIG_ARM64_V8A)) {
                KNYLoggerUtility.getSharedInstance().logDebug("The CPU config of the device is ARM.");
                // Both branches write the same target file name. Because copyData skips existing
                // files, whichever asset was copied first is the one loaded on later calls.
                copyData(context, KNYDatabaseConstants.SQLCIPHER_ASSET_LIB_CRYPTO_MP3, context.getFilesDir().getAbsolutePath() + KNYDatabaseConstants.SQLCIPHER_LIB_CRYPTO_SO);
            } else if (androidCPUABI.contains(KNYDatabaseConstants.SQLCIPHER_CONFIG_X86)) {
                KNYLoggerUtility.getSharedInstance().logDebug("The CPU config of the device is x86/x86_64.");
                copyData(context, KNYDatabaseConstants.SQLCIPHER_ASSET_LIB_X_CRYPTO_MP3, context.getFilesDir().getAbsolutePath() + KNYDatabaseConstants.SQLCIPHER_LIB_CRYPTO_SO);
            } else {
                throw new KNYDatabaseException(2005, "SDKCommonsDomain", "Failed to find and load the supported assets for SQLite database encryption");
            }
        }
    }

    private static void copyData(Context context, String inputAssetFileName, String outputDataFolderFilePath) throws KNYDatabaseException {
        InputStream inputFile = null;
        OutputStream outputFile = null;
        try{
            KNYLoggerUtility.getSharedInstance().logDebug("The input asset file name - " + inputAssetFileName);
            KNYLoggerUtility.getSharedInstance().logDebug("The output data folder file path - " + outputDataFolderFilePath);
            File fOut = new File(outputDataFolderFilePath);
            // The copy happens once, while the target file is absent. Later calls only load the
            // existing file.
            if (!fOut.exists()) {
                // create new asset manager to read assets.
                AssetManager asset = context.getAssets();
                //copy the input file in BYTES
                inputFile = asset.open(inputAssetFileName);
                outputFile = new FileOutputStream(outputDataFolderFilePath);
                //internal buffer size of bytes
                byte[] buffer = new byte[1024];
                int length;
                //Reading from input file and writing to output file
                while ((length = inputFile.read(buffer)) > 0) {
                    outputFile.write(buffer, 0, length);
                }
                outputFile.flush();
            }
            // after copying the data from the directory in the asset into the data folder of the application of the android system,
            // need to load the file.
            System.load(outputDataFolderFilePath);
        }
        catch (IOException | RuntimeException e)
        {
            throw new KNYDatabaseException(2008, "SDKCommonsDomain", "Error copying SQLCipher asset files to device", e);
        }
        finally {
            // A close failure is also reported as 2008. An exception thrown from this finally
            // block replaces any exception already thrown in the try.
            try {

                if (outputFile != null)
                    outputFile.close();

                if (inputFile != null) {
                    inputFile.close();
                }
            }
            catch (IOException e)
            {
                KNYLoggerUtility.getSharedInstance().logError("Failed to the close the input/output files.");
                throw new KNYDatabaseException(2008, "SDKCommonsDomain",
                        String.format(KNYCommonConstants.ERR_MESSAGE_WITH_DETAILS_FORMAT, "Error copying SQLCipher asset files to device", e.getMessage()), e);
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

    /***
     * API to execute a given array of sql query and commit to DB
     *
     * @param sqlStrings        - string array of sql queries.
     * @param rollbackOnFailure - rollback transaction in case of failure.
     */
    @Override
    public void executeQueries(List<String> sqlStrings, boolean rollbackOnFailure) throws KNYDatabaseException {

        try {
            KNYLoggerUtility.getSharedInstance().logDebug("Executing queries:" + sqlStrings);
            long executeUpdateStartTime = System.currentTimeMillis();
            // All queries share one transaction. With rollbackOnFailure, the first SQLiteException
            // skips setTransactionSuccessful, so endTransaction rolls back every earlier query.
            // Without it, the failing query is logged and skipped, and the rest commit. Other
            // exceptions are not caught here and also roll back.
            sqliteDatabase.beginTransaction();

            for (int currentIndex = 0, queryCount = sqlStrings.size(); currentIndex < queryCount; ++currentIndex) {

                String query = sqlStrings.get(currentIndex);
                try {

                    sqliteDatabase.execSQL(query);
                } catch (SQLiteException ex) {
                    if (rollbackOnFailure) {
                        KNYLoggerUtility.getSharedInstance().logDebug("Failed to executeQuery in executeQueries " + ex.getMessage());
                        throw new KNYDatabaseException(2003, "SDKCommonsDomain", String.format(KNYCommonConstants.ERR_MESSAGE_WITH_DETAILS_FORMAT, "An error occurred while executing a SQL transaction with rollback on error enabled", ex.getMessage()), ex);
                    } else {
                        KNYLoggerUtility.getSharedInstance().logWarning("An error occurred while executing a SQL transaction with no rollback on error enabled 2002 " + ex.toString());
                    }
                }
            }

            sqliteDatabase.setTransactionSuccessful();
            KNYLoggerUtility.getSharedInstance().logPerformance("KSDbPerf executeQueries " + PerformanceUtils.getElapsedTimeSince(executeUpdateStartTime));
        }finally {
            // endTransaction always runs, and either commits or rolls back depending on whether
            // setTransactionSuccessful was reached.
            if (sqliteDatabase != null) {
                sqliteDatabase.endTransaction();
            }
        }
    }

    /***
     * API to execute a given array of KNYPreparedStatement instances and commit to DB
     *
     * @param statements        - array of KNYPreparedStatement.
     * @param rollbackOnFailure - rollback transaction in case of failure.
     */
    @Override
    public  void executePreparedStatements(List<KNYPreparedStatement> statements, boolean rollbackOnFailure) throws KNYDatabaseException {
        long executeUpdateStartTime = System.currentTimeMillis();
        // beginTransaction is called outside the try, so if it throws, no endTransaction follows.
        sqliteDatabase.beginTransaction();
        try {
            if (statements != null) {
                for (int currentIndex = 0, statementsCount = statements.size(); currentIndex < statementsCount; ++currentIndex) {
                    KNYPreparedStatement statement = statements.get(currentIndex);
                    SQLiteStatement preparedStatement = null;
                    try {
                        if (statement != null) {
                            String sql = statement.getQuery();
                            // Every statement must be a KNYCUDPreparedStatement. Any other subtype
                            // throws ClassCastException, and the catch below treats it like a
                            // failed statement.
                            ArrayList<Pair<KNYSQLType, Object>> values = ((KNYCUDPreparedStatement) statement).getValuesWithType();
                            preparedStatement = sqliteDatabase.compileStatement(sql);
                            KNYLoggerUtility.getSharedInstance().logDebug("Executing prepared statement: " + sql);
                            Pair<KNYSQLType, Object> value;
                            KNYSQLType dataType;
                            if (values != null) {
                                // SQLite bind positions start at 1 while the list starts at 0. For
                                // values [a, b], a binds to position 1 and b to position 2.
                                for (int index = 1; index <= values.size(); ++index) {

                                    // binding stops at the first null value
                                    if ((value = values.get(index - 1)) == null)
                                        break;
                                    dataType = value.first;
                                    switch (dataType) {
                                        case SQLTEXT:
                                            preparedStatement.bindString(index, String.valueOf(value.second));
                                            break;
                                        case SQLINT:
                                            // The value goes through its string form and
                                            // Long.valueOf: "42" binds 42, but "1.5" throws
                                            // NumberFormatException, which the catch below handles
                                            // by the rollbackOnFailure rule.
                                            preparedStatement.bindLong(index, Long.valueOf(String.valueOf(value.second)));
                                            break;
                                        case SQLREAL:
                                            preparedStatement.bindDouble(index, Double.valueOf(String.valueOf(value.second)));
                                            break;
                                        case SQLBLOB:
                                            // The blob is the string form encoded with the
                                            // platform default charset. executeRawQuery decodes
                                            // blobs with the same default, so values written here
                                            // read back as equal strings.
                                            preparedStatement.bindBlob(index, String.valueOf(value.second).getBytes());
                                            break;
                                        default:
                                            preparedStatement.bindNull(index);
                                            KNYLoggerUtility.getSharedInstance().logDebug("KNYSQLType: " + dataType.toString());
                                            break;
                                    }
                                }
                                preparedStatement.execute();
                            }
                        }
                    } catch (Exception e) {

                        if (rollbackOnFailure)
                        {
                            KNYLoggerUtility.getSharedInstance().logDebug("Failed to execute prepared statement. Error: " + e.getMessage());
                            throw new KNYDatabaseException(2003, "SDKCommonsDomain", String.format(KNYCommonConstants.ERR_MESSAGE_WITH_DETAILS_FORMAT, "An error occurred while executing a SQL transaction with rollback on error enabled", e.getMessage()), e);
                        }
                        else
                        {
                            KNYLoggerUtility.getSharedInstance().logWarning(String.format(KNYCommonConstants.ERR_MESSAGE_WITH_DETAILS_FORMAT, "An error occurred while executing a SQL transaction with no rollback on error enabled", 2002) + ' ' + e.toString());
                        }
                    }
                    finally {
                        if (preparedStatement != null)
                            preparedStatement.close();
                    }
                }
                sqliteDatabase.setTransactionSuccessful();
                KNYLoggerUtility.getSharedInstance().logPerformance("KSDbPerf executePreparedStatements " + PerformanceUtils.getElapsedTimeSince(executeUpdateStartTime));
            }
        }finally {
            if (sqliteDatabase != null) {
                sqliteDatabase.endTransaction();
            }
        }
    }

    /**
     * Each row becomes a map from column name to value: INTEGER to Integer (Long beyond the int
     * range), FLOAT to Double, BLOB to a String, and everything else through getString. A repeated
     * column name keeps a single map entry.
     */
    private static List<HashMap<String, Object>> executeRawQuery( SQLiteDatabase sqliteDatabase, String sql, String... selectionArgs ) throws KNYDatabaseException
    {
        Cursor cursor = null;

        // COLLECTION_DEFAULT_CAPACITY is only an initial capacity; the lists and maps grow past it.
        List<HashMap<String, Object>> records = new ArrayList<>( KNYCommonConstants.COLLECTION_DEFAULT_CAPACITY );

        try
        {
            KNYLoggerUtility.getSharedInstance().logDebug("Executing raw select query: " + sql + ", with arguments: " + ( selectionArgs != null ? Arrays.toString( selectionArgs ) : KNYCommonConstants.EMPTY_STRING ));
            cursor = sqliteDatabase.rawQuery( sql, selectionArgs );
            // On an empty result the cursor is already after last, so an empty list is returned.
            cursor.moveToFirst();

            while ( !cursor.isAfterLast() )
            {
                HashMap<String, Object> record = new HashMap<>( KNYCommonConstants.COLLECTION_DEFAULT_CAPACITY );

                for ( String columnName : cursor.getColumnNames() )
                {
                    int columnIndex = cursor.getColumnIndex( columnName );
                    switch ( cursor.getType( columnIndex ) )
                    {
                        default:
                        {
                            record.put( columnName, cursor.getString( columnIndex ) );
                            break;
                        }

                        case Cursor.FIELD_TYPE_INTEGER:
                        {
                            long value = cursor.getLong( columnIndex );
                            record.put( columnName, value == (int) value ? (Object) (int) value : value );
                            break;
                        }

                        case Cursor.FIELD_TYPE_FLOAT:
                        {
                            record.put( columnName, cursor.getDouble( columnIndex ) );
                            break;
                        }

                        case Cursor.FIELD_TYPE_BLOB:
                        {
                            record.put( columnName, new String( cursor.getBlob( columnIndex ) ) );
                            break;
                        }
                    }
                }

                records.add( record );
                cursor.moveToNext();
            }

            cursor.close();
        }
        catch ( SQLiteException ex )
        {
            KNYLoggerUtility.getSharedInstance().logDebug("Failed to executeRawQuery. Error: " + ex.getMessage());
            throw new KNYDatabaseException( 2001, "SDKCommonsDomain", String.format( KNYCommonConstants.ERR_MESSAGE_WITH_DETAILS_FORMAT, "An error occurred while executing select query", ex.getMessage() ), ex );
        }
        finally {
            if ( cursor != null )
                cursor.close();
        }


        return records;
    }

    /**
     * API to execute a given sql select query and get result as HashMap
     *
     * @param psSelect - the select query string.
     */
    @Override
    public List<HashMap<String, Object>> executeSelectQuery(String psSelect) throws KNYDatabaseException {
        return executeRawQuery(sqliteDatabase, psSelect);
    }

    /**
     * API to execute a given select statement string and get result as HashMap
     *
     * @param psSelect      - the statement string to be prepared against a database.
     * @param selectionArgs - the select arguments to be bound with the given statement.
     */
    @Override
    public List<HashMap<String, Object>> executeSelectPreparedStatements(String psSelect, String... selectionArgs) throws KNYDatabaseException {
        return executeRawQuery(sqliteDatabase, psSelect, selectionArgs);
    }

    /***
     * API to check for a given table in the database.
     * @param tableName - the table name to check for.
     * @return - true if the table name is found in the database else false.
     * @throws KNYDatabaseException - exception occurred.
     */
    @Override
    public boolean isTableFound(String tableName) throws KNYDatabaseException
    {
        Cursor oCursor = null;
        try
        {
            // The name is bound as an argument rather than spliced into the SQL. The match is on
            // tbl_name in sqlite_master, so any schema entry with that tbl_name counts. DISTINCT
            // collapses duplicates to one row.
            oCursor =  sqliteDatabase.rawQuery( "select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tableName } );

            // A null cursor is reported as table not found.
            if ( oCursor == null )
                return false;

            if ( oCursor.getCount() > 0 )
            {
                oCursor.close();
                return true;
            }
            oCursor.close();
        }
        catch ( SQLiteException ex )
        {
            KNYLoggerUtility.getSharedInstance().logError("Cannot find " + tableName + " table::" + ex.getMessage());
            throw new KNYDatabaseException( 2000, "SDKCommonsDomain", "Cannot find " + tableName + " table::", ex );
        }
        finally {
            if ( oCursor != null )
            {
                oCursor.close();
            }
        }

        return false;
    }

}
