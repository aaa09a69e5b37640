/*
 * Keeps the latest connectivity state in a BehaviorSubject that starts as disconnected, and
 * exposes it both as an observable stream and as a synchronous snapshot. New subscribers get the
 * current state at once, then each later update. init registers one platform listener, which is
 * handed the subject. Calls after the first registration do nothing.
 */
package com.evsatro.cloudikephotos.core.utils

import android.content.Context
import android.os.Build
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.Observable

object NetworkMonitor {
    const val TAG = "PhNetMon"
    private var networkCallback: ConnectivityNetworkCallback? = null
    private var broadcastReceiver: ConnectivityBroadcastReceiver? = null

    @Volatile
    private var isInitialized = false
    private val subj: BehaviorSubject<NetworkState> = BehaviorSubject.createDefault(NetworkState.default())
    val sharedObservable: Observable<NetworkState> = subj

    val networkState: NetworkState get() = subj.value!!

    fun init(context: Context) {
        // Double-checked locking: once set, the volatile flag skips the lock. The second check
        // inside the lock stops two racing threads from both registering a listener.
        if (isInitialized) return
        synchronized(this) {
            if (!isInitialized) {
                // API 28+ listens through a network callback, older versions through a broadcast receiver
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    networkCallback = ConnectivityNetworkCallback(subj).also { it.register(context) }
                } else {
                    broadcastReceiver = ConnectivityBroadcastReceiver(subj).also { it.register(context) }
                }
                isInitialized = true
            }
        }
    }

    data class NetworkState(val connected: Boolean, val wifi: Boolean, val roaming: Boolean) {
        companion object {
            fun default(): NetworkState = NetworkState(false, false, false)
        }
    }
}
