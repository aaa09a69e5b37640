/*
 * Adapts Android's battery-changed broadcast into an RxJava stream of charge fraction and charging
 * flag. Subscribing registers this object as a receiver and stores the emitter that onReceive
 * pushes into. It then emits the current sticky battery state at once. Disposing the stream
 * unregisters the receiver.
 */
package com.evsatro.cloudikephotos.core.upload.controller.analyzers.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class BatteryStateOnSubs(
    private val context: Context,
    private val logger: TargetLogger,
) : BroadcastReceiver(), ObservableOnSubscribe<BatteryStateOnSubs.BatteryStatus> {

    private lateinit var emitter: ObservableEmitter<BatteryStatus>

    /**
     * The level is divided by the scale to give a fraction, for example level 40 with scale 100
     * gives 0.4. Only BATTERY_STATUS_CHARGING counts as charging, so the full and discharging
     * states read as false.
     */
    private fun createBatteryStatus(intent: Intent): BatteryStatus {
        val status: Int = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val isCharging: Boolean = status == BatteryManager.BATTERY_STATUS_CHARGING
        val level: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val batteryStatus = level / scale.toFloat()
        return BatteryStatus(batteryStatus, isCharging)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val batteryStatus = createBatteryStatus(intent)
        logger.logV("Battery level update received: ${batteryStatus.level}. ${if (batteryStatus.isCharging) "Charging" else "Unplugged"}")
        // Drops updates once the downstream has disposed.
        if (!emitter.isDisposed)
            emitter.onNext(BatteryStatus(batteryStatus.level, batteryStatus.isCharging))
    }

    override fun subscribe(emitter: ObservableEmitter<BatteryStatus>) {
        this.emitter = emitter
        val mDateReceiver = this
        val mFilter = IntentFilter()
        mFilter.addAction(Intent.ACTION_BATTERY_CHANGED)
        context.registerReceiver(mDateReceiver, mFilter)
        logger.logV("Receiver registered")

        // Runs on dispose and unregisters the same receiver instance registered above.
        emitter.setCancellable {
            context.unregisterReceiver(mDateReceiver)
            logger.logV("Receiver unregistered")
        }

        // Emit the current sticky battery state right away
        if (!emitter.isDisposed) {
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // With a null receiver, Android returns the last sticky battery intent without
            // registering anything, so subscribers get a value before the next broadcast. The
            // result is null if no such intent exists, and then nothing is emitted.
            context.registerReceiver(null, ifilter)?.let {
                emitter.onNext(createBatteryStatus(it))
            }
        }
    }

    data class BatteryStatus(val level: Float, val isCharging: Boolean)
}
