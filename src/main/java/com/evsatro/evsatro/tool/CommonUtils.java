/*
 * Static helpers for the client: a cached User-Agent string used by ApiClient, request ids built
 * from a stored user id and the current time, query strings, JSON to map conversion, relative time
 * text, main-thread dispatch, and reading of files and streams. Some state is shared statically:
 * cachedUserAgent and userId are filled on first successful use and reused afterwards.
 * BatteryWaitThread and BatteryReceiver work as a pair around the static batteryReceiver, which
 * must be assigned before the thread runs, otherwise run does nothing.
 */
package com.evsatro.evsatro.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Patterns;

import com.telkomsigma.mobilecloudbisnis.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public final class CommonUtils {

    /**
     * Handler bound to the main looper, used by runOnMainThread to queue work from other threads.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Filled by createRequestId once preferences hold a positive id; while it is null, every call
     * reads preferences again.
     */
    public static Long userId = null;

    public static String cachedUserAgent = null;

    /**
     * Built once as "android-client (<release>; <model>)" plus " v<versionName>" when the package
     * version can be read; a failed lookup just leaves the version out.
     */
    public static String getUserAgent() {
        if (cachedUserAgent == null) {
            String version = null;
            try {
                version = KUtilsKt.getAppContext().getPackageManager().getPackageInfo(KUtilsKt.getAppContext().getPackageName(), 0).versionName;
            } catch (Exception e) {
                // The version is left out of the User-Agent
            }
            StringBuilder result = new StringBuilder("android-client (");
            result.append(Build.VERSION.RELEASE).append("; ").append(Build.MODEL).append(")");
            if (version != null) {
                result.append(" v").append(version);
            }
            cachedUserAgent = result.toString();
        }
        // Removes every character outside printable ASCII 0x20 to 0x7E, because OkHttp rejects
        // such characters in header values and a localized model name would otherwise make
        // ApiClient.buildRequest throw. This runs on every call and stores the result back.
        return cachedUserAgent = cachedUserAgent.replaceAll("[^\\x20-\\x7e]", "");
    }

    public static String boolToString(boolean b) {
        return b ? "1" : "0";
    }

    /**
     * A null object gives an empty map. Each value becomes its toString form, so nested objects
     * turn into JSON text and JSONObject.NULL becomes "null"; a key whose value cannot be read is
     * skipped.
     */
    public static HashMap<String, String> jsonToMap(JSONObject j) {
        HashMap<String, String> map = new HashMap<>();
        if (j == null) {
            return map;
        }
        final Iterator<String> keys = j.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            try {
                final String value = j.get(key).toString();
                map.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    // The digest is computed but not returned
    public static void md5(String toEncrypt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            byte[] msgWahai = digest.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < msgWahai.length; i++) {
                sb.append(Integer.toHexString(msgWahai[i] & 0xFF));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public static boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isNullOrBlank(String text) {
        // Whitespace-only text also counts as blank, since it is trimmed before the length check.
        return (text == null) || (text.trim().length() == 0);
    }

    public static String buildQueryString(HashMap<String, ?> params) {
        // Null or empty params give "" rather than null.
        if (params == null || params.size() == 0) {
            return "";
        }
        try {
            StringBuilder query = new StringBuilder();
            // Values are URL-encoded as UTF-8, keys are not, and null or empty keys are skipped. A
            // collection repeats the key, so {"a":[1,2]} gives "a=1&a=2". Pair order follows
            // HashMap iteration.
            for (String key : params.keySet()) {
                if (key == null || key.length() == 0) {
                    continue;
                }
                Object v = params.get(key);
                if (v instanceof Collection) {
                    for (Object d : (Collection) v) {
                        String value = d == null ? "" : d.toString();
                        value = value == null ? "" : value.toString();
                        query.append(key).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&");
                    }
                    continue;
                }
                // A null value is written as an empty string.
                String value = v == null ? "" : v.toString();
                value = value == null ? "" : value;
                query.append(key).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&");
            }
            // Removes the trailing "&" left by the last pair.
            if (query.length() > 0) {
                query.deleteCharAt(query.length() - 1);
            }
            return query.toString();
        } catch (Exception e) {
            params.toString();
        }
        return null;
    }

    public static byte[] readFileBytes(File file) {
        // The array is sized from File.length() at call time and filled with a single read call. A
        // missing file or an I/O error returns null, and the stream is always closed.
        byte[] bytes = new byte[(int) file.length()];

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.read(bytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    /**
     * Future times return a fixed string. Past times choose a resolution by age: under 1 minute
     * uses seconds, under 1 hour minutes, under 1 day hours, under 7 days days, and anything older
     * uses year resolution. For example, 3 hours ago gives diff 10,800,000 ms, which is past the
     * minute limit and under the day limit, so hour resolution is used.
     */
    public static String getRelativeTime(long date) {
        long now = System.currentTimeMillis();
        long diff = Math.abs(now - date);
        if (date > now) {
            return KUtilsKt.getFormattedString(R.string.l_files_relativeTime);
        }
        return (diff < 60L * 1000L
                ? DateUtils.getRelativeTimeSpanString(
                        date,
                        now,
                        DateUtils.SECOND_IN_MILLIS,
                        0) :
                (diff < 60L * 60L * 1000L
                        ? DateUtils.getRelativeTimeSpanString(
                            date,
                            now,
                            DateUtils.MINUTE_IN_MILLIS,
                            0) :
                        (diff < 24L * 60L * 60L * 1000L
                                ? DateUtils.getRelativeTimeSpanString(
                            date,
                            now,
                            DateUtils.HOUR_IN_MILLIS,
                            0) :
                                (diff < 7L * 24L * 60L * 60L * 1000L
                                        ? DateUtils.getRelativeTimeSpanString(
                            date,
                            now,
                            DateUtils.DAY_IN_MILLIS,
                            0) :
                                        (diff > 52L * 7L * 24L * 60L * 60L * 1000L
                                                ? DateUtils.getRelativeTimeSpanString(
                                date,
                                now,
                                DateUtils.YEAR_IN_MILLIS,
                                0) :
                                                DateUtils.getRelativeTimeSpanString(
                                        date,
                                        now,
                                        DateUtils.YEAR_IN_MILLIS,
                                        0) ))))).toString();
    }

    /**
     * On the main thread the runnable runs at once, before this method returns; from any other
     * thread it is only queued, and the caller continues before it runs.
     */
    public static void runOnMainThread(Runnable runnable) {
        final boolean isUi = Looper.getMainLooper().getThread() == Thread.currentThread();
        if (isUi) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static String readStream(InputStream inputStream) {
        String result = "";
        try {
            // The "\\A" delimiter matches only at the start of input, so the whole stream becomes
            // one token; an empty stream gives "". The stream is not closed here.
            Scanner s = new Scanner(inputStream).useDelimiter("\\A");
            result = s.hasNext() ? s.next() : "";
        } catch (NoSuchElementException noEl) {
        }
        return result;
    }

    /**
     * With a stored user id 42 this returns "andr42r" followed by the current milliseconds.
     * Without a positive id it returns only the millisecond string.
     */
    public static String createRequestId() {
        final String format = "andr%sr%s";
        final String timestamp = String.valueOf(System.currentTimeMillis());
        if (userId == null) {
            final Context context = KUtilsKt.getAppContext();
            final SharedPreferences shp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
            final Long userId = shp.getLong("profile_user_id", -1);
            // The default of -1, and any stored 0, leave userId null, so the next call checks
            // preferences again.
            if (userId > 0) {
                CommonUtils.userId = userId;
            }
        }
        return CommonUtils.userId != null ? String.format(format, CommonUtils.userId.toString(), timestamp) : timestamp;
    }

    /**
     * Must be assigned before a BatteryWaitThread starts; run reads it once and does nothing if it
     * is null.
     */
    public static BatteryReceiver batteryReceiver = null;

    /**
     * Registers the shared receiver for ACTION_BATTERY_CHANGED and blocks until its first
     * broadcast. Because that broadcast is sticky, the current battery state is delivered soon
     * after registration.
     */
    public static final class BatteryWaitThread extends Thread {

        public Context context = null;

        public BatteryWaitThread(Context context) {
            this.context = context;
        }

        @Override
        public final void run() {
            final BatteryReceiver sbBatteryReceiver = batteryReceiver;
            if (sbBatteryReceiver != null) {
                // The latch is created before registration so that onReceive, which counts it
                // down, never sees a null latch for this wait.
                sbBatteryReceiver.latch = new CountDownLatch(1);

                final IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);

                context.registerReceiver(sbBatteryReceiver, filter);

                try {
                    sbBatteryReceiver.latch.await();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                // Sets this thread's interrupt flag after the wait ends, whether it ended normally
                // or by interruption.
                interrupt();
            }
        }
    }

    public static final class BatteryReceiver extends BroadcastReceiver {

        public CountDownLatch latch = null;

        public BatteryReceiver() {
        }

        @Override
        public final synchronized void onReceive(Context context, Intent intent) {
            // Counting down first releases the waiting thread before the extras are read; the
            // broadcast is handled under the receiver's lock.
            latch.countDown();

            // Status, level and scale default to -1 when the broadcast lacks those extras.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
    }
}
