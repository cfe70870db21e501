/*
 * Checks the helpers under KNYDatabaseAPI with Robolectric. A plain database reports which of its
 * tables exist. An encrypted database's file does not begin with the plain SQLite header, and it
 * opens only with its own key. When the device reports an unsupported ABI, opening fails with
 * 2006, and the exception's cause carries 2005.
 */
package com.wellato.sdkcommons.Database;

import android.os.Build;

import com.wellato.sdkcommons.Exceptions.KNYDatabaseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The helpers behind KNYDatabaseAPI: table lookup, and what only the encrypted database does.
 */
@RunWith(RobolectricTestRunner.class)
public class SQLiteDatabaseHelperTest {

    @Test
    public void isTableFoundTellsExistingTables() throws KNYDatabaseException {
        String name = "plain-" + UUID.randomUUID();
        KNYDatabaseAPITest.open(name, null).executeQuery("CREATE TABLE t (s TEXT)");
        // The helper looked up by the same name sees the table created through KNYDatabaseAPI.
        ISQLiteDatabaseHelper helper = SQLiteAndroidDatabaseHelper.getDBInstance(RuntimeEnvironment.getApplication(), name);
        assertTrue(helper.isTableFound("t"));
        assertFalse(helper.isTableFound("missing"));
    }

    @Test
    public void encryptedFileOpensOnlyWithItsKey() throws KNYDatabaseException, IOException {
        String name = "cipher-" + UUID.randomUUID();
        KNYDatabaseAPI api = KNYDatabaseAPITest.open(name, "right");
        api.executeQuery("CREATE TABLE t (s TEXT)");
        api.executeQuery("INSERT INTO t VALUES ('kept')");

        // A plain SQLite file begins with the 15 ASCII characters "SQLite format 3", so an
        // encrypted file must not.
        byte[] header = new byte[15];
        try (FileInputStream file = new FileInputStream(RuntimeEnvironment.getApplication().getDatabasePath(name))) {
            assertEquals(15, file.read(header));
        }
        assertNotEquals("SQLite format 3", new String(header, StandardCharsets.US_ASCII));

        // The wrong key fails with 2006, and reopening with the right key still reads the stored
        // row.
        KNYDatabaseAPITest.assertCode(2006, () -> SQLiteCipherDatabaseHelper.setupDBWithEncryption(
                RuntimeEnvironment.getApplication(), name, "wrong"));
        assertEquals("kept", SQLiteCipherDatabaseHelper.setupDBWithEncryption(RuntimeEnvironment.getApplication(), name, "right")
                .executeSelectQuery("SELECT s FROM t").get(0).get("s"));
    }

    @Test
    public void unsupportedAbiFailsWith2005Cause() {
        String[] abis = Build.SUPPORTED_ABIS;
        // The device's ABI list is replaced with "mips" alone; the finally block restores it, so
        // later tests in the same run see the real list.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"mips"});
        try {
            KNYDatabaseException e = assertThrows(KNYDatabaseException.class,
                    () -> KNYDatabaseAPITest.open("abi-" + UUID.randomUUID(), "key"));
            assertEquals(2006, e.getErrorCode());
            // The outer 2006 error wraps a KNYDatabaseException whose own code is 2005.
            assertEquals(2005, ((KNYDatabaseException) e.getCause()).getErrorCode());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        }
    }
}
