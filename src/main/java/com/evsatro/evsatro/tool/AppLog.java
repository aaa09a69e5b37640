package com.evsatro.evsatro.tool;

import com.evsatro.cloudikelog.Logger;

/**
 * Static wrappers that forward tags and messages to Logger.main().
 */
public final class AppLog {
    public static void logError(String str, String str2) {
        Logger.main().e(str, str2);
    }

    public static void logException(String str, String str2, Exception exc) {
        Logger.main().e(str, str2, exc);
    }

    public static void logInfo(String str, String str2) {
        Logger.main().i(str, str2);
    }
}
