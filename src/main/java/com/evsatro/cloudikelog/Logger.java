package com.evsatro.cloudikelog;

import android.content.Context;

import java.io.File;

/**
 * Entry point of the session log: {@link #main()} gives the LogUnit that every class logs through.
 * Until {@link #init} runs there is no logs dir, so messages go to android.util.Log only.
 */
public final class Logger {
  private static final String LOGS_DIR = "logs";
  private static Context sContext;
  private static LogUnit sMain = new LogUnit(null, "", null);

  /** Takes a message before android.util.Log does; returns true when it was handled. */
  public interface SystemLogController {
    boolean log(int priority, String tag, String message);
  }

  private Logger() {}

  public static synchronized void init(Context context, SystemLogController controller) {
    sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    sMain = new LogUnit(sContext, "", controller);
  }

  public static synchronized LogUnit main() {
    return sMain;
  }

  public static void setDebugMode(boolean debugMode) {
    main().setDebugMode(debugMode);
  }

  /** The folder of the session log files, made on demand; null before init. */
  public static synchronized File getLogsDir() {
    if (sContext == null) return null;
    File dir = new File(sContext.getFilesDir(), LOGS_DIR);
    if (!dir.exists() && !dir.mkdirs()) return null;
    return dir;
  }

  /** The session log files written so far, after the buffered text has been flushed to them. */
  public static File[] getSessionLogFiles() {
    File dir = getLogsDir();
    if (dir == null) return null;
    main().forceFlushSessionLog();
    return dir.listFiles((d, name) -> name.endsWith(LogUnit.STR_LOG_FILE_EXT));
  }
}
