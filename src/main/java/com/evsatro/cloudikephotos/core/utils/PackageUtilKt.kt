/*
 * Reports whether a package is installed by asking the package manager for its info and treating
 * NameNotFoundException as not installed.
 */
@file:JvmName("PackageUtilKt")

package com.evsatro.cloudikephotos.core.utils

import android.content.pm.PackageManager

fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
    return try {
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
