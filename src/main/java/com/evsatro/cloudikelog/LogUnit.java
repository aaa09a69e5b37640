package com.evsatro.cloudikelog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;


import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Buffers session log text in memory and appends it to a file in the logs dir at most every 5 s.
 * Files roll over to _partN names past 30MB.
 */
public class LogUnit {
  public static final String STR_LOG_FILE_EXT = ".sessionlogfull";
  /**
   * Static, so filters apply to every instance. The copy-on-write list lets filteredMessage
   * iterate while addFilter adds.
   */
  private static CopyOnWriteArrayList<String> blackList = new CopyOnWriteArrayList<>();
  /**
   * Checked only after a flush, so a file can exceed this by up to one flushed buffer.
   */
  private static final long MAX_FULLSESSION_LOG_SIZE = 30 * 1024 * 1024;              //30MB
  private static final long FLUSH_LOG_INTERVAL = 5000;
  /**
   * Counted in buffer chars, not bytes.
   */
  private static final int MAX_LOG_LENGTH = 512 * 1024;          //512KB
  private static final String LOG_HEADER = "Application Log {{{\n";
  private static final String LOG_FOOTER = "}}} Application log on ";
  private static final int MAX_FULLSESSION_LOG_FILES_COUNT = 10;
  private Logger.SystemLogController mSystemLogController;

  private Context mContext;
  private String mSessionLogPrefix;
  /**
   * Zero makes the first appended entry flush at once.
   */
  private long mLastFlushSessionLogTime = 0;
  private File mSessionLogFile = null;
  private boolean mDebugMode = false;
  private StringBuilder mSessionLog = new StringBuilder(LOG_HEADER);

  public LogUnit(Context context, String sessionLogPrefix, Logger.SystemLogController controller) {
    mContext = context;
    mSessionLogPrefix = sessionLogPrefix;
    mSystemLogController = controller;
  }

  public static void addFilter(String filter) {
    blackList.add(filter);
  }

  public void setDebugMode(boolean flag) {
    this.mDebugMode = flag;
  }

  /**
   * Returns the number of chars appended, or 0 when there is no logs dir or any step throws.
   * Newlines get a tab so continuation lines stay visibly within one entry.
   */
  private synchronized int appendToLog(String tag, String log) {
    if (getLogsDir() == null) return 0;
    try {
      log = log.replace("\n", "\n\t");
      String entry = new Date().toString() + '\t' + ":" + '\t' + tag + '\t' + ":" + '\t' + log + '\n';
      mSessionLog.append(entry);
      // Trimming on every append keeps the buffer bounded while flushes are throttled.
      truncateLog();
      if ((System.currentTimeMillis() - mLastFlushSessionLogTime) > FLUSH_LOG_INTERVAL) {
        flushSessionLog();
        mLastFlushSessionLogTime = System.currentTimeMillis();
      }
      return entry.length();
    } catch (Exception e) {
      e.printStackTrace();
      return 0;
    }
  }

  /**
   * With the sizes above, the buffer keeps at most 524288 - 20 - 23 = 524245 chars. The oldest
   * text is cut first, possibly mid-entry.
   */
  private void truncateLog() {
    // leaves room for the header and footer added by getSessionLog
    int len = mSessionLog.length() - (MAX_LOG_LENGTH - LOG_HEADER.length() - LOG_FOOTER.length());
    if (len > 0) {
      mSessionLog.delete(0, len);
    }
  }

  /**
   * Append is false, so the part file gets no device info header. A null part name falls back to a
   * new timestamped name.
   */
  private synchronized void checkLogFileSize() {
    if (mSessionLogFile != null && mSessionLogFile.length() > MAX_FULLSESSION_LOG_SIZE) {
      String fName = sessionLogPartName(mSessionLogFile.getName());
      mSessionLogFile = null;
      createSessionLogFile(fName, false);
    }
  }

  private synchronized void createSessionLogFile() {
    createSessionLogFile(null, true);
  }

  private String filteredMessage(String message) {
    for (String filter : blackList) {
      if (filter != null) {
        message = message.replace(filter, "");
      }
    }

    return message;
  }

  private synchronized void flushSessionLog() {
    synchronized (mSessionLog) {
      try {
        if (mSessionLogFile == null)
          createSessionLogFile();
        if (mSessionLogFile != null) {
          BufferedWriter out = null;
          try {
            // Opened in append mode so successive flushes add to the same file.
            out = new BufferedWriter(new FileWriter(mSessionLogFile, true));
            out.append(mSessionLog);
            out.flush();
          } catch (IOException e) {
            e.printStackTrace();
            throw e;
          } finally {
            if (out != null) out.close();
          }
          mSessionLog.delete(0, mSessionLog.length());
          checkLogFileSize();
        }
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        mSessionLogFile = null;
        createSessionLogFile();
        if (mSessionLogFile != null && mSessionLogFile.exists()) {
          flushSessionLog();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private synchronized String getDeviceInfo() {
    StringBuilder builder = new StringBuilder();
    try {
      PackageInfo pInfo;
      pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
      String appVersionName = pInfo.versionName;
      String appVersionCode = String.valueOf(pInfo.versionCode);
      String packageName = pInfo.packageName;
      String mobileModel = Build.MODEL;
      String androidVersion = Build.VERSION.RELEASE;

      builder
          .append("Version : ").append(appVersionName)
          .append("\nCode : ").append(appVersionCode)
          .append("\nPackage : ").append(packageName)
          .append("\nPhone Model : ").append(mobileModel)
          .append("\nAndroid Version : ").append(androidVersion)
          .append("\nUser : ").append(Build.USER)
          .append("\n");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return builder.toString();
  }

  /**
   * A null dir disables file logging: appendToLog, getSessionLog and forceFlushSessionLog return
   * early.
   */
  private synchronized File getLogsDir() {
    return Logger.getLogsDir();
  }

  /**
   * The body is written only when the file did not already exist, and null writes an empty file.
   * Returns the path either way, or null when there is no dir or an error occurs.
   */
  private synchronized String saveAsFile(String sBody, String sFileName) {
    try {
      File root = getLogsDir();
      if (root != null) {
        File newFile = new File(root, sFileName);
        if (newFile.createNewFile()) {
          FileOutputStream fOut = new FileOutputStream(newFile);
          if (sBody == null) sBody = "";
          byte[] buffer = sBody.getBytes();
          fOut.write(buffer);
          fOut.close();
        }
        return newFile.getAbsolutePath();
      }
    } catch (Exception e) {
    }

    return null;
  }

  /**
   * Example: "x.sessionlogfull" becomes "x_part2.sessionlogfull", and "x_part2.sessionlogfull"
   * becomes "x_part3.sessionlogfull". Returns null for a blank or unparsable name.
   */
  private String sessionLogPartName(String file) {
    try {
      if (file == null || file.trim().length() <= 0) return null;
      StringBuilder logNameBuilder = new StringBuilder();
      if (file.contains("part")) {
        int partIndex = file.indexOf("part");
        String partString = file.substring(partIndex, file.indexOf(STR_LOG_FILE_EXT));
        int partNumber = Integer.valueOf(partString.substring(4));
        logNameBuilder.append(file.substring(0, partIndex));
        logNameBuilder.append(partString.replace(String.valueOf(partNumber), String.valueOf(partNumber + 1)));
        logNameBuilder.append(STR_LOG_FILE_EXT);
      } else {
        logNameBuilder.append(file.substring(0, file.indexOf(STR_LOG_FILE_EXT))).append("_part2").append(STR_LOG_FILE_EXT);
      }
      return logNameBuilder.toString();
    } catch (Exception e) {
      return null;
    }
  }

  private synchronized boolean systemLog(int priority, String tag, String message) {
    if (mSystemLogController == null) return false;
    return mSystemLogController.log(priority, tag, message);
  }

  /**
   * With a prefix, this matches files starting with it. Without one, it matches names whose text
   * before the first "_" is all digits, as generated names are.
   */
  private synchronized void trimFullsessionLogFiles() {
    try {
      File dir = getLogsDir();
      if (dir == null) return;
      File[] files = dir.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
          if (filename.endsWith(STR_LOG_FILE_EXT)) {
            if (mSessionLogPrefix.length() > 0) {
              return filename.startsWith(mSessionLogPrefix);
            } else {
              int sepIndex = filename.indexOf("_");
              if (sepIndex > 0) {
                if (filename.substring(0, sepIndex).matches("^[0-9]+$"))
                  return true;
              }
            }
          }
          return false;
        }
      });
      if (files == null) return;
      // Does nothing until there are more than 10 matching files.
      if (files.length <= MAX_FULLSESSION_LOG_FILES_COUNT) return;
      // The TreeMap orders by lastModified, so iteration visits the oldest first.
      TreeMap<Long, File> map = new TreeMap<>();
      for (File file : files) {
        map.put(file.lastModified(), file);
      }
      Iterator<Long> iterator = map.keySet().iterator();
      int fCount = files.length;
      while (iterator.hasNext()) {
        long fKey = iterator.next();
        // Deletes while the count is at least 10. Example: 12 files lose their 3 oldest, leaving
        // 9, so the file created next makes 10.
        if (fCount >= MAX_FULLSESSION_LOG_FILES_COUNT) {
          map.get(fKey).delete();
        }
        --fCount;
      }
    } catch (Exception e) {
    }
  }

  private synchronized void createSessionLogFile(String existedFileName, boolean append) {
    String fileName;
    try {
      // Trimming first keeps the new file from being counted or deleted.
      trimFullsessionLogFiles();
      if (mSessionLogFile == null) {
        if (existedFileName != null && existedFileName.trim().length() > 0) {
          fileName = existedFileName;
        } else {
          Calendar c = Calendar.getInstance();
          StringBuilder nameBuilder = new StringBuilder();
          // Name format is prefix_ddMMyyyy_hMMSSh. Hours come from %tk (0-23) and %tl (1-12), both
          // unpadded. Without a prefix the name starts with digits, matching the trim filter.
          nameBuilder.append(mSessionLogPrefix).append(((mSessionLogPrefix.length() > 0) ? "_" : "")).append(String.format("%td%tm%tY_%tk%tM%tS%tl", c, c, c, c, c, c, c)).append(STR_LOG_FILE_EXT);
          fileName = nameBuilder.toString();
        }
        // If saveAsFile returns null, new File(null) throws and is caught, so mSessionLogFile
        // stays null and flushes write nothing.
        String filePath = saveAsFile(append ? getDeviceInfo() : null, fileName);
        mSessionLogFile = new File(filePath);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Logs a verbose message.
   *
   * @param tag Used to identify the source of a log message.  It usually identifies
   *            the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  public int v(String tag, String msg) {
    msg = filteredMessage(msg);
    // Falls back to android.util.Log when there is no controller or the controller returns false.
    if (!systemLog(android.util.Log.VERBOSE, tag, msg)) android.util.Log.v(tag, msg);
    return appendToLog("V: " + tag, msg);
  }

  /**
   * Logs a debug message.
   *
   * @param tag Used to identify the source of a log message.  It usually identifies
   *            the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  public int d(String tag, String msg) {
    // Debug output is dropped entirely, returning 0, unless debug mode is on.
    if (!mDebugMode) return 0;
    if (!systemLog(android.util.Log.DEBUG, tag, msg)) android.util.Log.d(tag, msg);
    return appendToLog("D: " + tag, msg);
  }


  /**
   * Logs an information message.
   *
   * @param tag Used to identify the source of a log message.  It usually identifies
   *            the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  public int i(String tag, String msg) {
    msg = filteredMessage(msg);
    if (!systemLog(android.util.Log.INFO, tag, msg)) android.util.Log.i(tag, msg);
    return appendToLog("I: " + tag, msg);
  }

  /**
   * Logs a warning message.
   *
   * @param tag Used to identify the source of a log message.  It usually identifies the
   *            class or activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  public int w(String tag, String msg) {
    msg = filteredMessage(msg);
    if (!systemLog(android.util.Log.WARN, tag, msg)) android.util.Log.w(tag, msg);
    return appendToLog("W: " + tag, msg);
  }

  /**
   * Logs an error message.
   *
   * @param tag Used to identify the source of a log message.  It usually identifies the
   *            class or activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  public int e(String tag, String msg) {
    msg = filteredMessage(msg);
    if (!systemLog(android.util.Log.ERROR, tag, msg)) android.util.Log.e(tag, msg);
    return appendToLog("E: " + tag, msg);
  }

  /**
   * Logs a debug exception.
   *
   * @param tag Used to identify the source of a log message.  It usually identifies
   *            the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  public int d(String tag, String msg, Throwable throwable) {
    if (!mDebugMode) return 0;
    msg = new StringBuilder(msg).append("\n").append(android.util.Log.getStackTraceString(throwable)).toString();
    if (!systemLog(android.util.Log.DEBUG, tag, msg)) android.util.Log.d(tag, msg);
    return appendToLog("D: " + tag, msg);
  }
  /**
   * Logs an information exception.
   *
   * @param tag Used to identify the source of a log message.  It usually identifies
   *            the class or activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  public int i(String tag, String msg, Throwable throwable) {
    msg = new StringBuilder(filteredMessage(msg)).append("\n").append(android.util.Log.getStackTraceString(throwable)).toString();
    if (!systemLog(android.util.Log.INFO, tag, msg)) android.util.Log.i(tag, msg);
    return appendToLog("I: " + tag, msg);
  }

  /**
   * Logs a warning exception.
   *
   * @param tag Used to identify the source of a log message.  It usually identifies the
   *            class or activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  public int w(String tag, String msg, Throwable throwable) {
    msg = new StringBuilder(filteredMessage(msg)).append("\n").append(android.util.Log.getStackTraceString(throwable)).toString();
    if (!systemLog(android.util.Log.WARN, tag, msg)) android.util.Log.w(tag, msg);
    return appendToLog("W: " + tag, msg);
  }

  /**
   * Logs an error exception.
   *
   * @param tag Used to identify the source of a log message.  It usually identifies the
   *            class or activity where the log call occurs.
   * @param msg The message you would like logged.
   */
  public int e(String tag, String msg, Throwable throwable) {
    msg = new StringBuilder(filteredMessage(msg)).append("\n").append(android.util.Log.getStackTraceString(throwable)).toString();
    if (!systemLog(android.util.Log.ERROR, tag, msg)) android.util.Log.e(tag, msg);
    return appendToLog("E: " + tag, msg);
  }

  /**
   * Returns "" with no logs dir. Truncating before adding header and footer keeps the result
   * within MAX_LOG_LENGTH chars.
   */
  public synchronized String getSessionLog() {
    if (getLogsDir() == null) return "";
    mSessionLog.append("\n");
    truncateLog();
    mSessionLog.insert(0, LOG_HEADER);
    mSessionLog.append(LOG_FOOTER);
    String result = mSessionLog.toString();
    mSessionLog.delete(mSessionLog.length() - LOG_FOOTER.length(), mSessionLog.length());
    mSessionLog.delete(0, LOG_HEADER.length());
    return result;
  }

  /**
   * Flushes regardless of the 5 s interval and restarts that interval.
   */
  public synchronized void forceFlushSessionLog() {
    if (getLogsDir() == null) return;
    flushSessionLog();
    mLastFlushSessionLogTime = System.currentTimeMillis();
  }
}
