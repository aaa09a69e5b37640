/*
 * Contract for checking, reading and setting Condition flags, singly or in bulk.
 */
package com.evsatro.cloudikecleaner.tool.condition

interface ConditionManager {

    fun check(condition: Condition)

    fun check(vararg conditions: Condition)

    operator fun get(condition: Condition): Boolean

    operator fun set(condition: Condition, state: Boolean)

    fun set(conditions: List<Condition>, state: Boolean)
}
