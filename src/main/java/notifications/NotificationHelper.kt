/*
 * Registers the app's notification channels and posts notifications to them.
 * createNotificationChannels must run before showNotification uses a channel id, because on
 * Android 8 and later a notification sent to a channel that does not exist is not shown.
 * showNotification builds with the global appContext, not a passed context. It posts only when
 * POST_NOTIFICATIONS is granted and otherwise drops the notification without telling the caller.
 */
package notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.evsatro.evsatro.tool.appContext
import com.telkomsigma.mobilecloudbisnis.R

object NotificationHelper {
    
    fun createNotificationChannels(context: Context) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        
        // Delete the cleaner channel if it exists
        notificationManager.deleteNotificationChannel("cleaner")
        
        // These five ids are the channelId values showNotification can use. Creating a channel
        // whose id already exists does not create a duplicate.
        val channels = listOf(
            NotificationChannel(
                "files",
                context.getString(R.string.l_notifications_channelFiles),
                NotificationManager.IMPORTANCE_DEFAULT
            ),
            NotificationChannel(
                "backup",
                context.getString(R.string.l_notifications_channelBackup),
                NotificationManager.IMPORTANCE_DEFAULT
            ),
            NotificationChannel(
                "alerts",
                context.getString(R.string.l_notifications_channelAlerts),
                NotificationManager.IMPORTANCE_DEFAULT
            ),
            NotificationChannel(
                "family",
                context.getString(R.string.l_notifications_channelFamily),
                NotificationManager.IMPORTANCE_DEFAULT
            ),
            NotificationChannel(
                "family_albums",
                context.getString(R.string.l_notifications_channelFamilyAlbums),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        
        channels.forEach { channel ->
            notificationManager.createNotificationChannel(channel)
        }
    }
    
    @JvmStatic
    fun showNotification(
        notificationId: Int,
        channelId: String,
        title: String?,
        message: String?,
        contentIntent: PendingIntent?,
        largeIcon: Bitmap?
    ) {
        val builder = NotificationCompat.Builder(appContext, channelId).apply {
            setContentTitle(title)
            setContentText(message)
            // When expanded, BigTextStyle shows the whole message; when collapsed, the
            // setContentText line is used.
            setStyle(NotificationCompat.BigTextStyle().bigText(message))
            setSmallIcon(R.drawable.ic_notification)
            setLargeIcon(largeIcon)
            // Auto-cancel removes the notification once the user taps it.
            setAutoCancel(true)
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            setColor(appContext.resources.getColor(R.color.main_color_blue))
            // A tap action is attached only when an intent is given.
            contentIntent?.let { setContentIntent(it) }
        }
        
        NotificationManagerCompat.from(appContext).apply {
            if (ContextCompat.checkSelfPermission(
                    appContext,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Posting again with the same notificationId replaces the earlier notification
                // instead of adding a new one.
                notify(notificationId, builder.build())
            }
        }
    }
}
