/*
 * Contract for turning an upload status into an Android Notification.
 */
package com.evsatro.cloudikephotos.core.upload.data

import android.app.Notification

interface UploadNotificationAdapter {
    fun statusToNotification(status: UploadStatus): Notification
}
