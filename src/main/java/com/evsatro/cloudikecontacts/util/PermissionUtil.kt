/*
 * Returns true only when every listed permission is granted to the context, stopping at the first
 * denied one; an empty list gives true.
 */
package com.evsatro.cloudikecontacts.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

internal fun checkPermissions(context: Context, permissionList: List<String>): Boolean {
    permissionList.forEach {
        if (ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
    }
    return true
}
