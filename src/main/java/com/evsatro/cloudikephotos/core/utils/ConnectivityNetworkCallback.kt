/*
 * Feeds the same NetworkState subject from ConnectivityManager's default-network callbacks,
 * building the state from NetworkCapabilities rather than NetworkInfo. register attaches the
 * callback and emits a first state from the active network. After that, each capability change
 * emits a freshly derived state and a lost network emits all flags false. onAvailable only logs,
 * because the capabilities a state needs arrive through onCapabilitiesChanged.
 */
package com.evsatro.cloudikephotos.core.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.evsatro.cloudikelog.Logger
import io.reactivex.subjects.Subject

internal class ConnectivityNetworkCallback(
    private val subj: Subject<NetworkMonitor.NetworkState>
) : ConnectivityManager.NetworkCallback() {

    fun register(context: Context) {
        val connMan = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connMan.registerDefaultNetworkCallback(this)
        Logger.main().i(TAG, "Network callback registered")
        subj.onNext(
            connMan.activeNetwork?.let { network ->
                getNetworkStateApi28(connMan.getNetworkCapabilities(network))
            } ?: {
                Logger.main().w(TAG, "Active network is null")
                NetworkMonitor.NetworkState(false, false, false)
            }()
        )
    }

    override fun onAvailable(network: Network) {
        Logger.main().v(TAG, "onAvailable received. Network: $network")
        super.onAvailable(network)
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        Logger.main().v(TAG, "onCapabilitiesChanged received. Network: $network; caps: $networkCapabilities")
        super.onCapabilitiesChanged(network, networkCapabilities)
        subj.onNext(getNetworkStateApi28(networkCapabilities))
    }

    override fun onLost(network: Network) {
        Logger.main().v(TAG, "onLost received. Network: $network")
        super.onLost(network)
        // Loss of the default network maps straight to disconnected, not Wi-Fi and not roaming,
        // without reading any capabilities.
        subj.onNext(NetworkMonitor.NetworkState(false, false, false))
    }

    private fun getNetworkStateApi28(capabilities: NetworkCapabilities?): NetworkMonitor.NetworkState {
        // Null capabilities, which register can pass in from getNetworkCapabilities, map to all
        // flags false.
        if (capabilities == null) {
            Logger.main().w(TAG, "capabilities is null")
            return NetworkMonitor.NetworkState(false, false, false)
        }
        Logger.main().v(
            TAG,
            "internet: ${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}, " +
                    "validated: ${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}, " +
                    "wi-fi: ${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}, " +
                    "not metered: ${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)}, " +
                    "cellular: ${capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}, " +
                    "not roaming: ${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)}"
        )
        return NetworkMonitor.NetworkState(
            connected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            roaming = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
        ).also { Logger.main().v(TAG, "Network state: $it") }
    }

    companion object {
        private const val TAG = "PhNetMon"
    }

}
