/*
 * Gives the notification, and its id, that the scan worker shows while it scans.
 */
package com.evsatro.cloudikephotos.core.timeline.foreground

import android.app.Notification

interface ScanNotificationProvider {
    val notification: Notification
    val notificationId: Int
}
