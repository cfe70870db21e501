package com.wellato.sdkcommons.CommonUtility;

/**
 * Class to store common constants which can be used through out sdkcommons.
 */
public class KNYCommonConstants {
    /**
     * Returned where a value is absent, for example in place of a null argument list in log
     * messages.
     */
    public static final String EMPTY_STRING = "";
    public static final String COLLATE_NOCASE = "COLLATE NOCASE";
    /**
     * Error text as summary then detail, for example "An error occurred while executing select
     * query: no such table".
     */
    public static final String ERR_MESSAGE_WITH_DETAILS_FORMAT = "%s: %s";
    /**
     * Starting capacity for the result list and for each row map built from a cursor.
     */
    public static final int COLLECTION_DEFAULT_CAPACITY = 32;
    public static final String DATATYPE = "dataType";

    /**
     * Key to pass the string used to encrypt the local database. This is an optional parameter. If no value is
     * provided, plain text will be used instead of encrypted text for the local database
     */
    public static final String DEVICE_DB_ENCRYPTION_KEY = "deviceDbEncryptionKey";
}
