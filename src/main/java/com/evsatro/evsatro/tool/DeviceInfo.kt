package com.evsatro.evsatro.tool

import android.os.Build

/**
 * Describes this device to the backend when a session is opened, for the account's device list.
 */
object DeviceInfo {
    val description: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"
}
