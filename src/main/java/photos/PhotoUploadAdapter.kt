/*
 * Builds the photo upload notification from each UploadStatus the library reports, on the
 * low-importance "photos_upload" channel. That channel must be registered through createChannels
 * before the first post.
 */
package photos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.evsatro.cloudikephotos.core.upload.data.UploadNotificationAdapter
import com.evsatro.cloudikephotos.core.upload.data.UploadStatus
import com.telkomsigma.mobilecloudbisnis.R

/**
 * Turns the photo library's upload status into the notification shown while photos upload: the
 * count still to go while uploading, the pause otherwise.
 */
class PhotoUploadAdapter(private val context: Context) : UploadNotificationAdapter {
    override fun statusToNotification(status: UploadStatus): Notification {
        // setOnlyAlertOnce keeps later progress updates of a notification that is already shown
        // from sounding or vibrating again.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
        if (status.status == UploadStatus.Status.UPLOADING) {
            // Counts the photos already sent. With 10 in total and 3 left, done is 7, and the bar
            // below shows 7 of 10.
            val done = status.totalPhotos - status.photosLeft
            // When totalPhotos is 0, the bar is indeterminate instead of showing 0 of 0. Only this
            // branch marks the notification ongoing.
            builder.setContentTitle(context.getString(R.string.l_notification_uploadingPhotos))
                .setContentText(context.getString(R.string.l_notification_photosLeft, status.photosLeft))
                .setProgress(status.totalPhotos, done, status.totalPhotos == 0)
                .setOngoing(true)
        } else {
            // Every status other than UPLOADING gets the paused title with no count, no progress
            // bar and no ongoing flag, so the user can dismiss it.
            builder.setContentTitle(context.getString(R.string.l_notification_uploadPaused))
        }
        return builder.build()
    }

    companion object {
        private const val CHANNEL_ID = "photos_upload"

        @JvmStatic
        fun createChannels(context: Context) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.l_notifications_channelPhotosUpload),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
    }
}
