/*
 * Keeps one AtomicBoolean per Condition, chosen by getCondition, and enforces, reads or writes
 * them. check passes silently for a true flag; otherwise it fails in a way that depends on the
 * condition. set logs only real changes.
 */
package com.evsatro.cloudikecleaner.tool.condition

import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper
import com.evsatro.cloudikecleaner.tool.roaming.RoamingInspector
import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject

class ConditionManagerImpl @Inject constructor(
    private val logger: LoggerWrapper,
    private val roamingInspector: RoamingInspector,
) : ConditionManager {

    private val preparedForWork = AtomicBoolean(false)
    private val allowNetworkUsageInRoaming = AtomicBoolean(false)

    private fun getCondition(condition: Condition): AtomicBoolean = when (condition) {
        Condition.PREPARED_FOR_WORK -> preparedForWork
        Condition.ALLOW_NETWORK_USAGE_IN_ROAMING -> allowNetworkUsageInRoaming
    }

    override fun check(condition: Condition) {
        when (val result = getCondition(condition).get()) {
            // For PREPARED_FOR_WORK, check(false) always throws IllegalStateException. A false
            // roaming flag fails only while the device is actually in roaming.
            false -> when (condition) {
                Condition.PREPARED_FOR_WORK -> check(result) { "Contact library is not prepared for work!" }
                Condition.ALLOW_NETWORK_USAGE_IN_ROAMING -> {
                    if (!result && roamingInspector.isInRoaming()) throw DeviceInRoamingException()
                }
            }
            true -> Unit
        }
    }

    override fun check(vararg conditions: Condition) {
        // Stops at the first condition that throws, so later ones aren't checked.
        conditions.forEach { check(it) }
    }

    override fun get(condition: Condition): Boolean = getCondition(condition).get()

    override fun set(condition: Condition, state: Boolean) {
        val conditionState = getCondition(condition).let {
            // Returns early when the state is unchanged, so setting true twice logs only once.
            if (it.get() == state) return else it.apply { set(state) }
        }
        logger.logD(TAG, "Condition has been changed:\n   $condition - ${conditionState.get()}\n\n")
    }

    override fun set(conditions: List<Condition>, state: Boolean) {
        conditions.forEach { set(it, state) }
    }

    companion object {
        private const val TAG = "ConditionManager"
    }
}
