/*
 * Turns a broadcast's "requestCode" extra into one of two notifications on the "alerts" channel.
 * Code 0 shows the automatic-upload prompt (id 141), which opens NavActivity with
 * "extra_settings". Code 1 shows the backup prompt (id 142), which opens NavActivity with
 * "extra_contacts". Any other code shows nothing.
 */
package com.evsatro.evsatro.notifications.backup;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evsatro.evsatro.tool.KUtilsKt;
import com.evsatro.evsatro.ui.NavActivity;
import com.telkomsigma.mobilecloudbisnis.R;

import notifications.NotificationHelper;

public class BackupNotificationReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The extras must hold an Integer under "requestCode"; any other type makes the cast
        // throw, and a missing key makes the unboxing throw.
        int requestCode = ((Integer) intent.getExtras().get("requestCode")).intValue();
        if (requestCode == 0) {
            String title = KUtilsKt.getString(R.string.l_settings_autoUpload, null);
            String message = KUtilsKt.getString(R.string.l_notification_logbookEnableUploadMediaMessage, null);
            Intent openIntent = new Intent(KUtilsKt.getAppContext(), NavActivity.class);
            // CLEAR_TOP reuses an existing NavActivity and clears what is above it, and
            // EXCLUDE_FROM_RECENTS keeps the launched task out of the recents list.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            openIntent.putExtra("extra_settings", true);
            openIntent.putExtra("extra_notification_id", 141);
            // The same number, 141, serves as the notification id, the PendingIntent request code
            // and the "extra_notification_id" value. FLAG_UPDATE_CURRENT replaces the extras of an
            // existing matching PendingIntent, and FLAG_IMMUTABLE keeps them fixed afterwards.
            NotificationHelper.showNotification(141, "alerts", title, message, PendingIntent.getActivity(KUtilsKt.getAppContext(), 141, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT), null);
            // Returning here keeps code 0 from also reaching the code 1 check.
            return;
        }
        if (requestCode == 1) {
            String title = KUtilsKt.getString(R.string.l_common_enableBackup, null);
            String message = KUtilsKt.getString(R.string.l_notification_logbookEnableBackupMessage, null);
            Intent openIntent = new Intent(KUtilsKt.getAppContext(), NavActivity.class);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            openIntent.putExtra("extra_contacts", true);
            openIntent.putExtra("extra_notification_id", 142);
            // This mirrors the code 0 branch, using 142 as the id and the request code so that
            // both PendingIntents can exist side by side.
            NotificationHelper.showNotification(
                    142,
                    "alerts",
                    title,
                    message,
                    PendingIntent.getActivity(
                            KUtilsKt.getAppContext(),
                            142, openIntent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    ),
                    null
            );
        }
    }
}
