/*
 * Exercises KNYDatabaseAPI under Robolectric. The parameterized runner runs every test twice, once
 * with a null key and once with "s3cret". Each test gets a fresh, randomly named database holding
 * one table t of five columns. The helpers open a database by name with the key in its options,
 * assert the code of the thrown KNYDatabaseException, count the rows of t and build single-value
 * inserts. The codes checked are 2000 for blank SQL, 2001 for a failing select and 2003 for a
 * failing write.
 */
package com.wellato.sdkcommons.Database;

import android.util.Pair;

import com.wellato.sdkcommons.CommonUtility.KNYCommonConstants;
import com.wellato.sdkcommons.Exceptions.KNYDatabaseException;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

/**
 * The database calls of KNYDatabaseAPI, run once on a plain database and once on an encrypted one.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class KNYDatabaseAPITest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "key={0}")
    public static Collection<Object[]> keys() {
        // A null key leaves the options invalid for KNYDatabaseUtility, so the plain database is
        // opened; "s3cret" opens the encrypted one.
        return Arrays.asList(new Object[][]{{null}, {"s3cret"}});
    }

    private final String key;
    private KNYDatabaseAPI api;

    public KNYDatabaseAPITest(String key) {
        this.key = key;
    }

    static KNYDatabaseAPI open(String name, String key) throws KNYDatabaseException {
        HashMap<String, Object> options = new HashMap<>();
        // The key is put even when null, which a map lookup sees the same as an absent key.
        options.put(KNYCommonConstants.DEVICE_DB_ENCRYPTION_KEY, key);
        return KNYDatabaseAPI.initializeDatabase(RuntimeEnvironment.getApplication(), name, options);
    }

    static void assertCode(int code, ThrowingRunnable call) {
        assertEquals(code, assertThrows(KNYDatabaseException.class, call).getErrorCode());
    }

    private int count() throws KNYDatabaseException {
        return (Integer) api.executeSelectQuery("SELECT count(*) AS c FROM t").get(0).get("c");
    }

    private static List<String> inserts(String... values) {
        List<String> queries = new ArrayList<>();
        for (String value : values) {
            // A null entry becomes an insert into a table that does not exist, so the statement at
            // that position fails.
            queries.add(value == null ? "INSERT INTO missing VALUES (1)" : "INSERT INTO t (s) VALUES ('" + value + "')");
        }
        return queries;
    }

    private static KNYCUDPreparedStatement insert(KNYSQLType type, Object value) {
        return new KNYCUDPreparedStatement("INSERT INTO t (s) VALUES (?)",
                new ArrayList<>(Collections.singletonList(new Pair<>(type, value))));
    }

    @Before
    public void setUp() throws KNYDatabaseException {
        // The random name matters because instances are shared per name, so rows would otherwise
        // carry over between tests.
        api = open("db-" + UUID.randomUUID(), key);
        api.executeQuery("CREATE TABLE t (i INTEGER, r REAL, b BLOB, s TEXT, n TEXT)");
    }

    @Test
    public void initializeDatabaseSharesOneInstancePerName() throws KNYDatabaseException {
        String name = "shared-" + UUID.randomUUID();
        // Opening the same name twice returns the same object, not just an equal one.
        assertSame(open(name, key), open(name, key));
    }

    @Test
    public void selectQueryMapsColumnTypesAndRejectsBadSql() throws KNYDatabaseException {
        api.executeQuery("INSERT INTO t VALUES (7, 2.5, X'6869', 'x', NULL)");
        HashMap<String, Object> row = api.executeSelectQuery("SELECT * FROM t").get(0);
        assertEquals(7, row.get("i"));
        assertEquals(2.5, row.get("r"));
        // A BLOB column is read back as a String, as this assertion shows.
        assertEquals("hi", row.get("b"));
        assertEquals("x", row.get("s"));
        assertNull(row.get("n"));
        // 1700000000000 exceeds the int range, so it comes back as Long, while 7 above came back
        // as Integer.
        assertEquals(1700000000000L, api.executeSelectQuery("SELECT 1700000000000 AS big").get(0).get("big"));
        // Blank SQL fails with 2000; valid SQL on a missing table fails with 2001.
        assertCode(2000, () -> api.executeSelectQuery(" "));
        assertCode(2001, () -> api.executeSelectQuery("SELECT * FROM missing"));
    }

    @Test
    public void selectPreparedStatementBindsValues() throws KNYDatabaseException {
        api.executeQueries(inserts("a", "b"));
        List<HashMap<String, Object>> rows = api.executeSelectPreparedStatement(
                new KNYPreparedStatement("SELECT s FROM t WHERE s = ?", new ArrayList<>(Collections.singletonList("b"))));
        assertEquals(1, rows.size());
        assertEquals("b", rows.get(0).get("s"));
    }

    @Test
    public void executeQueryWritesAndOnlyLogsFailingSql() throws KNYDatabaseException {
        api.executeQuery("INSERT INTO t (s) VALUES ('a')");
        // The failing insert is only logged and throws nothing, so one row remains.
        api.executeQuery("INSERT INTO missing VALUES (1)");
        assertEquals(1, count());
        assertCode(2000, () -> api.executeQuery(""));
    }

    @Test
    public void executeQueriesRollsBackOnlyTheFailingBatch() throws KNYDatabaseException {
        assertCode(2003, () -> api.executeQueries(inserts("a", "b", "c", null), true, 2));
        assertEquals(2, count());
        api.executeQueries(inserts("d", null, "e"));
        assertEquals(4, count());
    }

    @Test
    public void executeQueriesAsTransactionRevertsTheWholeList() throws KNYDatabaseException {
        // The failure reverts all four inserts, leaving 0 rows; an empty list is rejected with
        // 2000.
        assertCode(2003, () -> api.executeQueriesAsTransaction(inserts("a", "b", "c", null)));
        assertEquals(0, count());
        assertCode(2000, () -> api.executeQueriesAsTransaction(new ArrayList<String>()));
    }

    @Test
    public void preparedStatementBindsEachTypeAndRejectsANonInt() throws KNYDatabaseException {
        ArrayList<Pair<KNYSQLType, Object>> values = new ArrayList<>();
        values.add(new Pair<>(KNYSQLType.SQLINT, 7));
        // Values are converted to their declared type: "2.5" as SQLREAL reads back as 2.5, and 3
        // as SQLTEXT reads back as "3". SQLNULL stores NULL whatever it is given. The BLOB is
        // stored with type blob.
        values.add(new Pair<>(KNYSQLType.SQLREAL, "2.5"));
        values.add(new Pair<>(KNYSQLType.SQLBLOB, "hi"));
        values.add(new Pair<>(KNYSQLType.SQLTEXT, 3));
        values.add(new Pair<>(KNYSQLType.SQLNULL, "ignored"));
        api.executePreparedStatement(new KNYCUDPreparedStatement("INSERT INTO t VALUES (?, ?, ?, ?, ?)", values));
        HashMap<String, Object> row = api.executeSelectQuery("SELECT i, r, b, s, typeof(b) AS bt, n FROM t").get(0);
        assertEquals(7, row.get("i"));
        assertEquals(2.5, row.get("r"));
        assertEquals("hi", row.get("b"));
        assertEquals("blob", row.get("bt"));
        assertEquals("3", row.get("s"));
        assertNull(row.get("n"));
        api.executePreparedStatement(new KNYCUDPreparedStatement("INSERT INTO t (i) VALUES (?)",
                new ArrayList<>(Collections.singletonList(new Pair<>(KNYSQLType.SQLINT, 1700000000000L)))));
        assertEquals(1700000000000L, api.executeSelectQuery("SELECT max(i) AS i FROM t").get(0).get("i"));
        // "1.5" cannot be bound as SQLINT, so the write fails with 2003.
        assertCode(2003, () -> api.executePreparedStatement(insert(KNYSQLType.SQLINT, "1.5")));
    }

    @Test
    public void preparedStatementsFollowTheRollbackRules() throws KNYDatabaseException {
        KNYCUDPreparedStatement bad = insert(KNYSQLType.SQLINT, "x");
        // With the defaults, the bad statement is skipped and nothing is thrown, so "a" alone is
        // added.
        api.executePreparedStatements(new ArrayList<KNYPreparedStatement>(Arrays.asList(insert(KNYSQLType.SQLTEXT, "a"), bad)));
        assertEquals(1, count());
        // In batches of 2, ("b","c") commits and the batch holding bad is rolled back and throws,
        // so the count is 1 + 2 = 3.
        assertCode(2003, () -> api.executePreparedStatements(new ArrayList<KNYPreparedStatement>(Arrays.asList(
                insert(KNYSQLType.SQLTEXT, "b"), insert(KNYSQLType.SQLTEXT, "c"), bad)), true, 2));
        assertEquals(3, count());
        // As a transaction, "d" is reverted along with the failure, so the count stays 3.
        assertCode(2003, () -> api.executePreparedStatementsAsTransaction(new ArrayList<KNYPreparedStatement>(Arrays.asList(
                insert(KNYSQLType.SQLTEXT, "d"), bad))));
        assertEquals(3, count());
    }
}
