/*
 * Static helpers that send error and info messages to the main Logger, with or without an
 * exception.
 */
package com.evsatro.evsatro.tool;

import com.evsatro.cloudikelog.Logger;

public final class AppLog {
    public static void logError(String tag, String message) {
        Logger.main().e(tag, message);
    }

    public static void logException(String tag, String message, Exception exc) {
        Logger.main().e(tag, message, exc);
    }

    public static void logInfo(String tag, String message) {
        Logger.main().i(tag, message);
    }
}
