package com.evsatro.evsatro.tool;

import java.io.PrintWriter;

/**
 * Every instance is logged when it is constructed, even if it is never thrown.
 */
public class BaseException extends Exception {
    public BaseException(String str) {
        super(str);
        AppLog.logError("BaseException", str + "\n");
    }

    /**
     * Only logs the message and writes nothing to printWriter, so crash reports show no frames for
     * these exceptions.
     */
    public final void printStackTrace(PrintWriter printWriter) {
        AppLog.logError("ERROR", "" + getMessage());
    }

    public BaseException(String str, Exception exc) {
        super(str, exc);
        try {
            AppLog.logError("BaseException", str + "\n" + exc.getMessage());
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
