/*
 * Keeps the push device id in a private preferences file that PushManager shares for its
 * registration keys.
 */
package notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsatro.evsatro.tool.KUtilsKt;

public final class DeviceIdStore {
    public final SharedPreferences prefs = KUtilsKt.getAppContext().getSharedPreferences("preferences_fcm", Context.MODE_PRIVATE);

    public final synchronized void setDeviceId(String deviceId) {
        // Null deletes the key, so later reads get their default.
        if (deviceId == null) {
            this.prefs.edit().remove("fcm_device_id").apply();
        } else {
            this.prefs.edit().putString("fcm_device_id", deviceId).apply();
        }
    }
}
