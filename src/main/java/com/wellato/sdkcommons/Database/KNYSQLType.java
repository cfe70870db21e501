package com.wellato.sdkcommons.Database;

/**
 * SQL type a KNYCUDPreparedStatement value is bound as. SQLNULL binds NULL whatever the value.
 */
public enum KNYSQLType {
    SQLTEXT,
    SQLINT,
    SQLREAL,
    SQLBLOB,
    SQLNULL
}
