/*
 * Reports network state into a shared RxJava subject by listening for the legacy connectivity
 * broadcast. register must be called first: it subscribes the receiver and then pushes the current
 * state, so subscribers get a value before any broadcast arrives. Each later broadcast makes
 * onReceive read the active network again. The intent extras are only logged and never decide the
 * state.
 */
package com.evsatro.cloudikephotos.core.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.evsatro.cloudikelog.Logger
import io.reactivex.subjects.Subject

internal class ConnectivityBroadcastReceiver(
    private val subj: Subject<NetworkMonitor.NetworkState>
) : BroadcastReceiver() {

    fun register(context: Context) {
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(this, filter)
        Logger.main().i(TAG, "Broadcast receiver registered")
        // Emits a starting state at once, computed the same way onReceive computes it.
        subj.onNext(getNetworkStateApi3(context))
    }

    override fun onReceive(ctx: Context, intent: Intent?) {
        val noConnectivity = intent?.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) ?: false
        val info = intent?.getParcelableExtra<NetworkInfo>(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO)
        Logger.main().v(TAG, "Connectivity broadcast received. no-connectivity: $noConnectivity, other-network: $info")
        subj.onNext(getNetworkStateApi3(ctx))
    }

    @Suppress("DEPRECATION")
    private fun getNetworkStateApi3(context: Context): NetworkMonitor.NetworkState {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connManager.activeNetworkInfo
        Logger.main().v(TAG, "Active network info: $networkInfo")
        // Wi-Fi is never reported as roaming. Any other active type passes on its own connected
        // and roaming flags. No active network yields all three flags false.
        return if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI) {
            NetworkMonitor.NetworkState(
                connected = networkInfo.isConnected,
                wifi = true,
                roaming = false
            )
        } else if (networkInfo != null) {
            NetworkMonitor.NetworkState(
                connected = networkInfo.isConnected,
                wifi = false,
                roaming = networkInfo.isRoaming
            )
        } else {
            NetworkMonitor.NetworkState(false, false, false)
        }.also { Logger.main().v(TAG, "Network state: $it") }
    }

    companion object {
        private const val TAG = "PhNetMon"
    }

}
