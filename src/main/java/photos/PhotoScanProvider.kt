/*
 * Supplies the photo library's scan notification: a low-priority, ongoing notification with a
 * fixed id on the "photos_scan" channel. createChannels registers that channel with the system,
 * and it has to run before the library posts this notification.
 */
package photos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.evsatro.cloudikephotos.core.timeline.foreground.ScanNotificationProvider
import com.telkomsigma.mobilecloudbisnis.R

/**
 * The notification the photo library shows while it scans the gallery and the cloud.
 */
class PhotoScanProvider(private val context: Context) : ScanNotificationProvider {
    /**
     * This is a getter, so each read builds a fresh Notification. setOngoing keeps the user from
     * swiping it away while the scan runs.
     */
    override val notification: Notification
        get() = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.l_notification_scanningPhotos))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    /**
     * The id is fixed, so each post of the scan notification replaces the previous one instead of
     * stacking.
     */
    override val notificationId: Int = NOTIFICATION_ID

    companion object {
        private const val CHANNEL_ID = "photos_scan"
        private const val NOTIFICATION_ID = 301

        @JvmStatic
        fun createChannels(context: Context) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.l_notifications_channelPhotosScan),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
    }
}
