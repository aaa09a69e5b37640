/*
 * Checks a list of permission names against the running device and throws
 * PermissionsNotGrantedException listing every one that is missing. Each name is judged by its own
 * rule, which can depend on the API level. The message lambda is only called when the exception is
 * thrown.
 */
package com.evsatro.cloudikecleaner.tool.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment

import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException

import javax.inject.Inject

class PermissionInspectorImpl @Inject constructor(
    private val context: Context,
) : PermissionInspector {

    override suspend fun check(permissionList: List<String>, message: () -> Any) {
        // filterNot keeps the names whose rule returns false. Names outside the listed cases
        // always count as not granted, and an empty list returns normally.
        val notGranted = permissionList.filterNot { permission ->
            when (permission) {
                Manifest.permission.READ_EXTERNAL_STORAGE -> isGranted(permission)
                // This permission counts as granted below Q if the app holds it. On Q it also
                // needs legacy storage. Above Q it never counts as granted.
                Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        isGranted(permission)
                    } else {
                        Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
                                && Environment.isExternalStorageLegacy()
                                && isGranted(permission)
                    }
                }
                Manifest.permission.INTERNET -> isGranted(permission)
                Manifest.permission.ACCESS_NETWORK_STATE -> isGranted(permission)
                Manifest.permission.MANAGE_EXTERNAL_STORAGE -> {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            && Environment.isExternalStorageManager()
                }
                else -> false
            }
        }
        if (notGranted.isNotEmpty()) throw PermissionsNotGrantedException(
            permissionList = notGranted,
            detail = message().toString()
        )
    }

    private fun isGranted(permission: String) =
        context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
