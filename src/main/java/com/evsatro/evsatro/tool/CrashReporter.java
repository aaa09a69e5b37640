/*
 * Sets itself as the default uncaught-exception handler. On a crash it writes a plain-text report
 * to a "traces" cache folder, then passes the crash to the handler it replaced. The constructor
 * creates the internal and external traces folders, and install, pruning and report writing all
 * find their folder through getTracesDir, so install does nothing when neither folder exists.
 * install must run before a crash, because it stores the context the report reads package data
 * from, saves the previous handler and prunes old reports. Each report holds build and storage
 * figures, customInfo lines, heap figures, the Logger session log and the stack traces of the
 * throwable and its causes.
 */
package com.evsatro.evsatro.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.evsatro.cloudikelog.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeMap;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public static CrashReporter instance = null;
    /**
     * Prefix of every report file name, set by install. It stays empty if the package lookup there
     * fails.
     */
    public static String appVersionLabel = "";
    public String androidRelease;
    public String board;
    public File cacheDir = null;
    public String deviceModel;
    public String display;
    public Context context = null;
    public String fingerprint;
    public File externalCacheDir = null;
    public String host;
    /**
     * Lines copied into the report's custom section, one per line. install clears them.
     */
    public final ArrayList<String> customInfo = new ArrayList<>();
    /**
     * The handler that was in place before install. uncaughtException forwards every crash to it.
     */
    public Thread.UncaughtExceptionHandler defaultHandler = null;
    public String buildId;
    public long buildTime;
    public String brand;
    public String device;
    public String model;
    public String packageName;
    public String product;
    public String tags;
    public String type;
    public String user;
    public String versionCode;
    public String versionName;
    /**
     * These are filled only when uncaughtException can read external storage; otherwise the report
     * shows 0.
     */
    public long totalExternalBytes = 0;
    public long availableExternalBytes = 0;
    public final ArrayList<String> pendingLogs = new ArrayList<>();

    /**
     * Each field stays null when the context has no such cache folder. mkdirs may fail without
     * notice, so getTracesDir checks exists() rather than trusting these fields.
     */
    public CrashReporter(Context context) {
        File cacheDir2 = context.getCacheDir();
        this.cacheDir = cacheDir2;
        if (cacheDir2 != null) {
            this.cacheDir = new File(this.cacheDir, "traces");
            this.cacheDir.mkdirs();
        }
        File externalCacheDir2 = context.getExternalCacheDir();
        this.externalCacheDir = externalCacheDir2;
        if (externalCacheDir2 != null) {
            this.externalCacheDir = new File(this.externalCacheDir, "traces");
            this.externalCacheDir.mkdirs();
        }
    }

    // Prefers the external traces folder over the internal one.
    public final File getTracesDir() {
        if (this.externalCacheDir != null && this.externalCacheDir.exists()) {
            return this.externalCacheDir;
        }
        // This returns null only when neither folder exists, which makes install a no-op and stops
        // reports from being written.
        if (this.cacheDir == null || !this.cacheDir.exists()) {
            return null;
        }
        return this.cacheDir;
    }

    public final void install(Context context) {
        if (getTracesDir() != null) {
            // Only the first call saves the previous handler. A later call would otherwise find
            // this reporter already installed and store it as its own default.
            if (this.defaultHandler == null) {
                this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            }
            Thread.setDefaultUncaughtExceptionHandler(this);
            this.context = context;
            this.customInfo.clear();
            this.pendingLogs.clear();
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // The label becomes the app name, then " v", versionName, "." and versionCode
                // padded to four digits. For example, versionName 1.2 with code 42 gives "<app
                // name> v1.2.0042".
                appVersionLabel = context.getString(packageInfo.applicationInfo.labelRes);
                appVersionLabel += " v" + packageInfo.versionName + "." + String.format("%04d", new Object[]{Integer.valueOf(packageInfo.versionCode)});
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            synchronized (this) {
                try {
                    // Only names ending in ".stacktrace" are counted, which matches the names
                    // uncaughtException writes.
                    File[] listFiles = new File(getTracesDir(), "").listFiles(new StacktraceFileFilter());
                    // Pruning starts only above five files. Five or fewer are kept as they are.
                    if (listFiles != null && listFiles.length > 5) {
                        // Deletes the oldest reports so that only four remain.
                        TreeMap treeMap = new TreeMap();
                        // The TreeMap sorts the files by lastModified, so the loop below visits
                        // the oldest first. Files with the same timestamp share one map entry.
                        for (File file : listFiles) {
                            treeMap.put(Long.valueOf(file.lastModified()), file);
                        }
                        int length = listFiles.length;
                        for (Object next : treeMap.keySet()) {
                            // For example, with 7 files, length runs 7, 6, 5, so the three oldest
                            // are deleted and the rest are kept.
                            if (length >= 5) {
                                ((File) treeMap.get(next)).delete();
                            }
                            length--;
                        }
                    }
                } catch (Exception e3) {
                }
            }
        }
    }

    /**
     * This runs on the crashing thread. It builds the whole report in memory, writes it to a file,
     * and then forwards the crash.
     */
    public final void uncaughtException(Thread thread, Throwable th) {
        String sessionLog;
        System.gc();
        th.printStackTrace();
        StringBuilder sb = new StringBuilder();
        sb.append("Error Report collected on : ");
        sb.append(new Date(System.currentTimeMillis()).toString());
        sb.append("\n");
        sb.append("\n");
        sb.append("Informations :");
        sb.append("\n");
        sb.append("==============");
        sb.append("\n");
        sb.append("\n");
        // This is the context stored by install. If install never ran, the lookup below throws
        // inside the try and the device fields keep their earlier values, which are null on a
        // first crash.
        Context context = this.context;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.versionName = packageInfo.versionName;
            this.versionCode = String.valueOf(packageInfo.versionCode);
            this.packageName = packageInfo.packageName;
            this.deviceModel = Build.MODEL;
            this.androidRelease = Build.VERSION.RELEASE;
            this.board = Build.BOARD;
            this.brand = Build.BRAND;
            this.device = Build.DEVICE;
            this.display = Build.DISPLAY;
            this.fingerprint = Build.FINGERPRINT;
            this.host = Build.HOST;
            this.buildId = Build.ID;
            this.model = Build.MODEL;
            this.product = Build.PRODUCT;
            this.tags = Build.TAGS;
            this.buildTime = Build.TIME;
            this.type = Build.TYPE;
            this.user = Build.USER;
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            if (externalStorageDirectory != null) {
                StatFs statFs = new StatFs(externalStorageDirectory.getAbsolutePath());
                // Casting to long before multiplying keeps large storage sizes from overflowing
                // int; for example, 1,000,000 blocks of 4096 bytes is over 4 billion.
                this.totalExternalBytes = ((long) statFs.getBlockCount()) * statFs.getBlockSize();
                this.availableExternalBytes = ((long) statFs.getAvailableBlocks()) * statFs.getBlockSize();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        sb.append("Version : ");
        sb.append(this.versionName);
        sb.append("\n");
        sb.append("Code : ");
        sb.append(this.versionCode);
        sb.append("\n");
        sb.append("Package : ");
        sb.append(this.packageName);
        sb.append("\n");
        sb.append("FilePath : null");
        sb.append("\n");
        sb.append("Phone Model");
        sb.append(this.deviceModel);
        sb.append("\n");
        sb.append("Android Version : ");
        sb.append(this.androidRelease);
        sb.append("\n");
        sb.append("Board : ");
        sb.append(this.board);
        sb.append("\n");
        sb.append("Brand : ");
        sb.append(this.brand);
        sb.append("\n");
        sb.append("Device : ");
        sb.append(this.device);
        sb.append("\n");
        sb.append("Display : ");
        sb.append(this.display);
        sb.append("\n");
        sb.append("Finger Print : ");
        sb.append(this.fingerprint);
        sb.append("\n");
        sb.append("Host : ");
        sb.append(this.host);
        sb.append("\n");
        sb.append("ID : ");
        sb.append(this.buildId);
        sb.append("\n");
        sb.append("Model : ");
        sb.append(this.model);
        sb.append("\n");
        sb.append("Product : ");
        sb.append(this.product);
        sb.append("\n");
        sb.append("Tags : ");
        sb.append(this.tags);
        sb.append("\n");
        sb.append("Time : ");
        sb.append(this.buildTime);
        sb.append("\n");
        sb.append("Type : ");
        sb.append(this.type);
        sb.append("\n");
        sb.append("User : ");
        sb.append(this.user);
        sb.append("\n");
        sb.append("Total Internal memory : ");
        StatFs internalStatFs = new StatFs(Environment.getDataDirectory().getPath());
        long internalBlockSize = internalStatFs.getBlockSize();
        // getBlockCount() is an int, but multiplying it by the long block size widens the product
        // to long.
        sb.append(internalStatFs.getBlockCount() * internalBlockSize);
        sb.append("\n");
        sb.append("Available Internal memory : ");
        StatFs internalStatFs2 = new StatFs(Environment.getDataDirectory().getPath());
        long internalBlockSize2 = internalStatFs2.getBlockSize();
        sb.append(internalStatFs2.getAvailableBlocks() * internalBlockSize2);
        sb.append("\n");
        sb.append("Total External memory : ");
        sb.append(this.totalExternalBytes);
        sb.append("\n");
        sb.append("Available External memory : ");
        sb.append(this.availableExternalBytes);
        sb.append("\n");
        sb.append("\n");
        sb.append("Custom Informations :\n");
        sb.append("=====================\n");
        String customInfoText = "";
        // Each custom line is followed by a newline, so an empty list adds nothing between the two
        // separator rows.
        for (int i = 0; i < this.customInfo.size(); i++) {
            customInfoText = ((customInfoText + this.customInfo.get(i)) + "\n");
        }
        sb.append(customInfoText);
        sb.append("=====================\n");
        sb.append("Free memory: ");
        sb.append(Runtime.getRuntime().freeMemory());
        sb.append("\n");
        sb.append("Max memory");
        sb.append(Runtime.getRuntime().maxMemory());
        sb.append("\n");
        sb.append("Total memory");
        sb.append(Runtime.getRuntime().totalMemory());
        sb.append("\n");
        sb.append("=====================\n");
        sb.append("\n\n");
        // Locking AppLog.class keeps the session log read from running at the same time as other
        // code that holds that lock.
        synchronized (AppLog.class) {
            sessionLog = Logger.main().getSessionLog();
        }
        sb.append(sessionLog);
        sb.append("Stack : \n");
        sb.append("======= \n");
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        th.printStackTrace(printWriter);
        printWriter.append("\nCause : \n======= \n");
        Throwable cause = th.getCause();
        // The loop walks the whole cause chain and prints each cause's own trace after the "Cause"
        // heading.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        sb.append(stringWriter.toString());
        String sb2 = sb.toString();
        printWriter.close();
        String report = sb2 + "****  End of current Report ***";
        Calendar now = Calendar.getInstance();
        // The stamp is the day, the month and the four-digit year, then an underscore, then the
        // 24-hour hour, minutes, seconds and the 12-hour hour.
        String timestamp = String.format("%1$td%1$tm%1$tY_%1$tk%1$tM%1$tS%1$tl", new Object[]{now});
        // The ".stacktrace" suffix lets install count and prune this file later.
        String fileName = appVersionLabel + "_" + timestamp + ".stacktrace";
        try {
            File tracesDir = getTracesDir();
            if (tracesDir != null) {
                File file = new File(tracesDir, fileName);
                // createNewFile returns false if the name already exists, so a second crash in the
                // same second does not overwrite the earlier report and is not saved.
                if (file.createNewFile()) {
                    // Each file starts with a "#" header that holds its own absolute path.
                    String fileText = "##\n#\n# " + file.getAbsolutePath() + "\n#\n#\n\n" + report;
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    fileOutputStream.write(fileText.getBytes());
                    fileOutputStream.close();
                }
                file.getAbsolutePath();
            }
        } catch (Exception e3) {
        }
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultHandler;
        // The check against this stops the reporter from calling itself in a loop. Afterwards the
        // old handler becomes the default again.
        if (this != uncaughtExceptionHandler) {
            uncaughtExceptionHandler.uncaughtException(thread, th);
            Thread.setDefaultUncaughtExceptionHandler(this.defaultHandler);
        }
    }
}
