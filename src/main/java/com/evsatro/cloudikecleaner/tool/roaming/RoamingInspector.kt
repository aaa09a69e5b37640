/*
 * Reports whether the current connection is roaming.
 */
package com.evsatro.cloudikecleaner.tool.roaming

interface RoamingInspector {
    fun isInRoaming(): Boolean
}
