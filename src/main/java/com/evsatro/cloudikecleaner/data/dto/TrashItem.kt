/*
 * The contract that file and photo entries share: display name, size and cleaner type.
 */
package com.evsatro.cloudikecleaner.data.dto

import com.evsatro.cloudikecleaner.core.cleaner.CleanerType

interface TrashItem {
    val name: String
    val size: Long
    val cleanerType: CleanerType
}
