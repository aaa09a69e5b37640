/*
 * Answers two connectivity questions from the system ConnectivityManager: whether the active
 * network is cellular and roaming, and whether a network is connected. Both functions use
 * NetworkCapabilities on Android P and later and the older NetworkInfo API below it. isInRoaming
 * takes its context from ContactManager and logs what it sees, while isNetworkConnected takes the
 * context as an argument.
 */
package com.evsatro.cloudikecontacts.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikelog.Logger

internal fun isInRoaming(): Boolean {
    val manager = ContactManager.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // With no active network or no capabilities for it, the device is treated as not roaming.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: run {
            Logger.main().w("NetworkUtil", "capabilities not found")
            return false
        }
        Logger.main().v(
            "NetworkUtil",
            "cellular: ${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}, " +
                    "roaming: ${!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)}"
        )
        // Roaming is reported only on a validated, internet-capable cellular network that lacks
        // NOT_ROAMING; roaming while on Wi-Fi, for example, gives false.
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        ) {
            return true
        }
    } else {
        val info = manager.activeNetworkInfo ?: run {
            Logger.main().w("NetworkUtil", "networkInfo not found")
            return false
        }
        Logger.main().v(
            "NetworkUtil",
            "cellular: ${info.type == ConnectivityManager.TYPE_MOBILE}, roaming: ${info.isRoaming}"
        )
        // Below P, only a mobile-type network whose info reports roaming counts.
        if (info.type == ConnectivityManager.TYPE_MOBILE && info.isRoaming) return true
    }
    return false
}

fun isNetworkConnected(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        // Connected means the network offers internet and has been validated; below P, a network
        // that is still connecting already counts.
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED
                )
        ) return true
    } else {
        val info = manager.activeNetworkInfo ?: return false
        if (info.isConnectedOrConnecting) return true
    }
    return false
}
