/*
 * Base exception that logs its message as soon as it is created. printStackTrace(PrintWriter) logs
 * the message and writes nothing to the writer.
 */
package com.evsatro.evsatro.tool;

import java.io.PrintWriter;

public class BaseException extends Exception {
    public BaseException(String message) {
        super(message);
        AppLog.logError("BaseException", message + "\n");
    }

    public final void printStackTrace(PrintWriter printWriter) {
        AppLog.logError("ERROR", "" + getMessage());
    }

    public BaseException(String message, Exception cause) {
        super(message, cause);
        try {
            // If cause is null, getMessage throws; the catch keeps construction from failing.
            AppLog.logError("BaseException", message + "\n" + cause.getMessage());
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
