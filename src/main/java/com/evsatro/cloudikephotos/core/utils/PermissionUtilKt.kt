/*
 * Checks runtime permissions and, on Android 10 and above, marks a media URI so that reading it
 * returns the original content. checkPermissions is true only when every listed permission is
 * granted, so an empty list gives true.
 */
@file:JvmName("PermissionUtilKt")

package com.evsatro.cloudikephotos.core.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.evsatro.cloudikelog.Logger

fun checkPermissions(context: Context, permissionList: List<String>): Boolean =
    permissionList.all {
        ContextCompat.checkSelfPermission(context, it) == PERMISSION_GRANTED
    }

fun Uri.setRequireOriginal(context: Context): Uri {
    var result = this
    // Below API 29, without ACCESS_MEDIA_LOCATION, or when the call throws (which is logged), the
    // URI comes back unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        if (checkPermissions(context, listOf(Manifest.permission.ACCESS_MEDIA_LOCATION))) {
            try {
                result = MediaStore.setRequireOriginal(result)
            } catch (e: Exception) {
                Logger.main().w("FsPermUtil", "Error getting uri of original content: $result", e)
            }
        }
    }
    return result
}
