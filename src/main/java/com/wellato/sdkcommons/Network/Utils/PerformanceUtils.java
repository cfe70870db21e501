package com.wellato.sdkcommons.Network.Utils;

/**
 * Time measurement for the performance entries of the log.
 */
public class PerformanceUtils {

    /**
     * @param startMillis a time taken from System.currentTimeMillis.
     * @return the milliseconds passed since startMillis.
     */
    public static long getElapsedTimeSince(long startMillis) {
        return System.currentTimeMillis() - startMillis;
    }
}
