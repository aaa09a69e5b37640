/*
 * Reports whether the device's active connection is a roaming cellular one. From API 28 (P) it
 * reads NetworkCapabilities, and below that it reads the older NetworkInfo. If the system returns
 * no data for the active network, each path logs a warning and returns false. Otherwise it logs a
 * verbose summary first.
 */
package com.evsatro.cloudikecleaner.tool.roaming

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build

import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper

import javax.inject.Inject

class RoamingInspectorImpl @Inject constructor(
    private val context: Context,
    private val logger: LoggerWrapper,
) : RoamingInspector {
    companion object {
        private const val TAG = "RoamingInspector"
    }

    override fun isInRoaming(): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // On P and later, a connection counts as roaming only on a cellular network that has
        // internet, is validated and lacks NET_CAPABILITY_NOT_ROAMING. For example, an active
        // Wi-Fi network fails the cellular check and gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val capabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                    ?: kotlin.run {
                        logger.logW(TAG, "Capabilities not found!")
                        return false
                    }
            // Roaming is logged as the negation of NOT_ROAMING, which matches the test below.
            logger.logV(
                TAG,
                "Cellular info:" +
                        "\n   cellular - ${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}" +
                        "\n   roaming - ${!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)}" +
                        "\n "
            )

            // These read internet, validated, cellular transport and the not-roaming flag.
            val hasInternet =
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val isValidated =
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            val isUsingSimNetwork =
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            val isNotRoaming = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)

            if (hasInternet && isValidated && isUsingSimNetwork && !isNotRoaming) return true
        } else {

            // Before P, a mobile network flagged as roaming is enough; internet access and
            // validation are not checked.
            val networkInfo = connectivityManager.getActiveNetworkInfo()
                ?: kotlin.run {
                    logger.logW(TAG, "NetworkInfo not found!")
                    return false
                }
            logger.logV(
                TAG, "Cellular info:" +
                        "\n   cellular - ${networkInfo.type == ConnectivityManager.TYPE_MOBILE}" +
                        "\n   roaming - ${networkInfo.isRoaming}" +
                        "\n ")

            return (networkInfo.type == ConnectivityManager.TYPE_MOBILE && networkInfo.isRoaming)
        }
        // Reached only on the P-and-later path, when one of the four conditions fails.
        return false
    }
}
