/*
 * Helpers for runtime permission checks and for asking MediaStore for a media Uri's original
 * content, falling back to the given Uri whenever that cannot be done.
 */
package com.evsatro.cloudikefiles.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.evsatro.cloudikelog.Logger

/**
 * Returns false at the first permission that is not granted; an empty list gives true.
 */
fun checkPermissions(context: Context, permissionList: List<String>): Boolean {
    permissionList.forEach { permission ->
        if (ContextCompat.checkSelfPermission(
                context,
                permission
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
    }
    return true
}

/**
 * Returns the unchanged Uri below Android Q, when ACCESS_MEDIA_LOCATION is not granted, or when
 * MediaStore throws.
 */
fun Uri.setRequireOriginal(context: Context): Uri {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        if (checkPermissions(context, listOf(Manifest.permission.ACCESS_MEDIA_LOCATION))) {
            try {
                MediaStore.setRequireOriginal(this)
            } catch (e: Exception) {
                Logger.main().w(
                    "FsPermUtil",
                    "Error getting uri of original content: $this", e
                )
                this
            }
        } else {
            this
        }
    } else {
        this
    }
}
