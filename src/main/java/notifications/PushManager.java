/*
 * Decides when the push token must be registered again and starts that registration.
 * refreshRegistration compares the app version, Android release and preferred-language string
 * saved at the last successful registration with current values. It clears the stored device id on
 * any difference and calls fetchToken when no id is left. fetchToken gets a token from Firebase
 * Messaging and hands it to a PushRegistrationTask on a one-thread executor; once the server
 * accepts it, the task calls saveRegistration, which writes the id and the three values back. A
 * locale change broadcast reruns the check.
 */
package notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.evsatro.evsatro.tool.AppLog;
import com.evsatro.evsatro.tool.KUtilsKt;
import com.evsatro.evsatro.work.Prefs;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telkomsigma.mobilecloudbisnis.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class PushManager {
    /**
     * Set on the first getInstance call and reused after that.
     */
    public static PushManager instance;

    /**
     * Created on the first successful token fetch; one thread means registration tasks run one at
     * a time in submission order.
     */
    public ExecutorService executor;

    public final DeviceIdStore prefsStore;

    public PushManager() {
        BroadcastReceiver localeChangedReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                PushManager.this.refreshRegistration(context);
            }
        };
        this.prefsStore = new DeviceIdStore();
        Context context = KUtilsKt.getAppContext();
        // Registered on the app context, so the receiver is tied to the process rather than to any
        // activity.
        context.registerReceiver(localeChangedReceiver, new IntentFilter("android.intent.action.LOCALE_CHANGED"));
    }

    /**
     * Returns the package's versionName, or null when the lookup fails, which refreshRegistration
     * treats as a version mismatch.
     */
    public static String getAppVersion() {
        String version = null;
        try {
            Context context = KUtilsKt.getAppContext();
            version = context.getPackageManager().getPackageInfo(KUtilsKt.getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static PushManager getInstance() {
        if (instance == null)
            instance = new PushManager();
        return instance;
    }

    public final void fetchToken(Context context) {
        // Only a checkAvailability result of SUCCESS counts as available; a null context skips token
        // fetching entirely.
        boolean isGmsAvailable = (context != null && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
        Log.i("ServiceUtil", "isGmsAvailable: " + isGmsAvailable);
        if (isGmsAvailable) {
            Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
            tokenTask.addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public final void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        String token = task.getResult().toString();
                        // The executor is made here, inside the completion callback, so nothing is
                        // allocated when Play services are missing or the token request fails.
                        if (PushManager.this.executor == null)
                            PushManager.this.executor = Executors.newFixedThreadPool(1);
                        PushManager.this.executor.submit(new PushRegistrationTask(token));
                    } else {
                        AppLog.logException("PushManager", "getInstanceId> failed: ", task.getException());
                    }
                }
            });
        }
    }

    /**
     * Does nothing until a session token exists. Each check that finds a missing or differing
     * value clears the device id; for example, a stored app version of 1.2 against a current 1.3
     * clears it, the id read at the end is then null, and fetchToken runs. The three checks must
     * come before that read so a cleared id is seen.
     */
    public final void refreshRegistration(Context context) {
        String registeredAndroidVersion, registeredLocalization;
        String registeredAppVersion;
        if (Prefs.getToken() == null)
            return;
        DeviceIdStore deviceIdStore = this.prefsStore;
        synchronized (deviceIdStore) {
            registeredAppVersion = deviceIdStore.prefs.getString("fcm_register_app_version", null);
        }
        String appVersion = getAppVersion();
        if (registeredAppVersion == null || appVersion == null || !registeredAppVersion.equalsIgnoreCase(appVersion))
            this.prefsStore.setDeviceId(null);
        DeviceIdStore androidVersionStore = this.prefsStore;
        synchronized (androidVersionStore) {
            registeredAndroidVersion = androidVersionStore.prefs.getString("fcm_register_android_version", null);
        }
        String appVersionAndroid = Build.VERSION.RELEASE;
        if (registeredAndroidVersion == null || appVersionAndroid == null || !registeredAndroidVersion.equalsIgnoreCase(appVersionAndroid))
            this.prefsStore.setDeviceId(null);
        DeviceIdStore localizationStore = this.prefsStore;
        synchronized (localizationStore) {
            registeredLocalization = localizationStore.prefs.getString("fcm_register_localization", null);
        }
        String appLocalization = KUtilsKt.getFormattedString(R.string.l_common_preferredLanguage);
        // No null check is needed here, because equalsIgnoreCase returns false for a null
        // argument, which also clears the id.
        if (registeredLocalization == null || !registeredLocalization.equalsIgnoreCase(appLocalization))
            this.prefsStore.setDeviceId(null);
        DeviceIdStore deviceIdOwner = this.prefsStore;
        String deviceId;
        synchronized (deviceIdOwner) {
            deviceId = deviceIdOwner.prefs.getString("fcm_device_id", null);
        }
        // A blank id counts as missing too.
        if (deviceId == null || deviceId.trim().length() == 0)
            fetchToken(context);
    }

    /**
     * Called after the server accepted the token. Writes the id and the three values
     * refreshRegistration compares, so the next refresh finds a match and skips fetching.
     */
    public final void saveRegistration(String deviceId) {
        this.prefsStore.setDeviceId(deviceId);
        String value = Build.VERSION.RELEASE;
        DeviceIdStore androidVersionStore = this.prefsStore;
        synchronized (androidVersionStore) {
            androidVersionStore.prefs.edit().putString("fcm_register_android_version", value).apply();
        }
        value = getAppVersion();
        // When the version is unknown nothing is written, so the next refresh finds no stored
        // version and clears the id again.
        if (value != null) {
            DeviceIdStore appVersionStore = this.prefsStore;
            synchronized (appVersionStore) {
                appVersionStore.prefs.edit().putString("fcm_register_app_version", value).apply();
            }
        }
        value = KUtilsKt.getFormattedString(R.string.l_common_preferredLanguage);
        DeviceIdStore localizationStore = this.prefsStore;
        synchronized (localizationStore) {
            localizationStore.prefs.edit().putString("fcm_register_localization", value).apply();
        }
    }
}
