/*
 * Turns Android connectivity broadcasts into an RxJava stream of connected and Wi-Fi flags.
 * Subscribing stores the emitter, registers this object as a receiver for connectivity changes,
 * sets up unregistering on cancellation and emits the current state at once. Each later broadcast
 * re-reads the state from ConnectivityManager and emits it while the emitter is not disposed. The
 * emitter field links subscribe and onReceive, so subscribe must run before any broadcast arrives.
 */
package com.evsatro.cloudikefiles.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.evsatro.cloudikelog.Logger
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class NetworkStateOnSubs(private val context: Context) : BroadcastReceiver(),
    ObservableOnSubscribe<NetworkStateOnSubs.NetworkState> {

    companion object {
        private const val TAG = "NetStateOnSubs"

        /**
         * An active Wi-Fi network gives (true, true), any other active network gives (true,
         * false), and no active network gives (false, false).
         */
        fun getNetworkState(context: Context): NetworkState {
            val cm = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            val network = cm.activeNetworkInfo
            return if (network?.type == ConnectivityManager.TYPE_WIFI) {
                NetworkState(true, true)
            } else if (network != null) {
                NetworkState(true, false)
            } else {
                NetworkState(false, false)
            }
        }
    }


    /**
     * Assigned in subscribe; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var emitter: ObservableEmitter<NetworkState>

    override fun onReceive(context: Context?, intent: Intent?) {
        val networkState = getNetworkState(this.context)
        Logger.main().d(TAG, "Network status update received: $networkState")
        if (!emitter.isDisposed) emitter.onNext(networkState)
    }


    override fun subscribe(e: ObservableEmitter<NetworkState>) {
        this.emitter = e
        IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            context.registerReceiver(this@NetworkStateOnSubs, this)
            Logger.main().v(TAG, "Registered")
        }
        // Unregister the receiver once the subscription is cancelled
        this.emitter.setCancellable {
            // Inside this lambda `this` is the enclosing receiver object, the same one registered
            // above.
            context.unregisterReceiver(this)
            Logger.main().v(TAG, "Unregistered")
        }
        // Emits the present state right away, so subscribers do not wait for the first broadcast.
        if (!this.emitter.isDisposed) this.emitter.onNext(getNetworkState(context))
    }

    data class NetworkState(
        val connected: Boolean,
        val wifi: Boolean
    )
}
