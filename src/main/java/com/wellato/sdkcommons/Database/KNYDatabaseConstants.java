/*
 * Holds shared database settings: a query length limit, CPU architecture names and the file names
 * of native crypto libraries used with SQLCipher, kept together so the database classes refer to
 * one definition.
 */
package com.wellato.sdkcommons.Database;

/**
 * Class for holding constants used by databse classes
 */
public class KNYDatabaseConstants {
    public static final int MAX_SQL_QUERY_LENGTH = 500;
    public static final String SQLCIPHER_CONFIG_ARMEABI = "armeabi";
    public static final String SQLCIPHER_CONFIG_ARMEABI_V7A = "armeabi-v7a";
    public static final String SQLCIPHER_CONFIG_X86 = "x86";
    public static final String SQLCIPHER_CONFIG_ARM64_V8A = "arm64-v8a";
    public static final String SQLCIPHER_ASSET_LIB_CRYPTO_MP3 = "libcrypto.mp3";
    public static final String SQLCIPHER_ASSET_LIB_X_CRYPTO_MP3 = "libxcrypto.mp3";
    public static final String SQLCIPHER_LIB_CRYPTO_SO = "/libcrypto.so.1.0.0";
}
