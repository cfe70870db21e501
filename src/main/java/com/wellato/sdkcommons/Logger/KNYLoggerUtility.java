package com.wellato.sdkcommons.Logger;

import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Shared logger of sdkcommons, writing through android.util.Log. Messages below the current level
 * are dropped; the level is set by name, for example from the server's device log level.
 */
public class KNYLoggerUtility {
    private static final String TAG = "SDKCommons";
    /**
     * Level names from the most to the least verbose. "OFF" drops every message.
     */
    private static final List<String> LOG_LEVELS = Arrays.asList("DEBUG", "INFO", "WARN", "ERROR", "FATAL", "OFF");
    private static final KNYLoggerUtility sharedInstance = new KNYLoggerUtility();
    private static volatile int logLevel = 0;

    public static KNYLoggerUtility getSharedInstance() {
        return sharedInstance;
    }

    /**
     * Names are matched ignoring case. An unknown name keeps the current level.
     */
    public static void setLogLevel(String logLevelName) {
        int level = logLevelName == null ? -1 : LOG_LEVELS.indexOf(logLevelName.toUpperCase(Locale.US));
        if (level >= 0) {
            logLevel = level;
        }
    }

    public void logDebug(String message) {
        log(0, Log.DEBUG, message);
    }

    public void logInfo(String message) {
        log(1, Log.INFO, message);
    }

    public void logWarning(String message) {
        log(2, Log.WARN, message);
    }

    public void logError(String message) {
        log(3, Log.ERROR, message);
    }

    public void logFatal(String message) {
        log(4, Log.ASSERT, message);
    }

    /**
     * Performance entries are written at the debug level.
     */
    public void logPerformance(String message) {
        log(0, Log.DEBUG, "Performance: " + message);
    }

    public void logPerformance(long elapsedTimeInMs) {
        logPerformance("Elapsed time in ms: " + elapsedTimeInMs);
    }

    private static void log(int level, int priority, String message) {
        if (level >= logLevel) {
            Log.println(priority, TAG, String.valueOf(message));
        }
    }
}
