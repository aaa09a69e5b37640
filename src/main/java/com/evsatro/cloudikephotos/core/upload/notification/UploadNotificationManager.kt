/*
 * Contract for upload-progress notifications: an adapter renders status, start/stop toggle live
 * updates, and getForegroundInfo supplies WorkManager's foreground notification.
 */
package com.evsatro.cloudikephotos.core.upload.notification

import androidx.work.ForegroundInfo
import com.evsatro.cloudikephotos.core.upload.data.UploadNotificationAdapter

interface UploadNotificationManager {
    fun setNotificationAdapter(adapter: UploadNotificationAdapter)
    fun getForegroundInfo(): ForegroundInfo
    fun start()
    fun stop()
}
