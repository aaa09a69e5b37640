/*
 * Names the flags that ConditionManager tracks and enforces.
 */
package com.evsatro.cloudikecleaner.tool.condition

enum class Condition {
    PREPARED_FOR_WORK,
    ALLOW_NETWORK_USAGE_IN_ROAMING,
}
