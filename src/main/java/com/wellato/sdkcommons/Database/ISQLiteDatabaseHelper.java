package com.wellato.sdkcommons.Database;

import com.wellato.sdkcommons.Exceptions.KNYDatabaseException;

import java.util.HashMap;
import java.util.List;

/**
 * Backend contract behind KNYDatabaseAPI, implemented by the plain Android helper and the
 * SQLCipher helper. In the Android helper, each executeQueries or executePreparedStatements call
 * is one transaction. rollbackOnError decides whether the first failing statement aborts it or is
 * only logged and skipped.
 */
interface ISQLiteDatabaseHelper {

    /**
     * @throws KNYDatabaseException if any error occurred while executing select query.
     */
    List<HashMap<String, Object>> executeSelectQuery(String rawQuery) throws KNYDatabaseException;

    /**
     * @throws KNYDatabaseException if any error occurred while executing select query. The error code
     *                              and error message will be stored in the error object.
     */
    List<HashMap<String, Object>> executeSelectPreparedStatements(String query,
                                                                 String... selectionArgs)
            throws KNYDatabaseException;

    /**
     * @throws KNYDatabaseException if any error occurred while executing insert/delete/update query.
     */
    void executeQueries(List<String> list, boolean rollbackOnError) throws KNYDatabaseException;

    /**
     * @throws KNYDatabaseException if any error occurred while executing insert/delete/update query.
     */
    void executePreparedStatements(List<KNYPreparedStatement> preparedStatements,
                                   boolean rollbackOnError)
            throws KNYDatabaseException;

    /**
     * @throws KNYDatabaseException if any error occurred while checking for table name.
     */
    boolean isTableFound(String tableName) throws KNYDatabaseException;
}
