package com.wellato.sdkcommons.Database;

import com.wellato.sdkcommons.CommonUtility.KNYCommonConstants;
import com.wellato.sdkcommons.CommonUtility.KNYCommonUtility;

import java.util.HashMap;

/**
 * Checks on the options passed to KNYDatabaseAPI.
 */
public class KNYDatabaseUtility {

    /**
     * True when the options hold an encryption key whose string form is not blank, so the
     * database is opened encrypted.
     */
    public static boolean areConnectionOptionsValid(HashMap<String, Object> connectionOptions) {
        if (connectionOptions == null) {
            return false;
        }
        Object encryptionKey = connectionOptions.get(KNYCommonConstants.DEVICE_DB_ENCRYPTION_KEY);
        return encryptionKey != null && !KNYCommonUtility.isNullOrEmptyString(String.valueOf(encryptionKey));
    }
}
