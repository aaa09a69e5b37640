/*
 * A deletable file entry, found by its filesystem path and, when one is given, a content Uri.
 */
package com.evsatro.cloudikecleaner.data.dto

import android.net.Uri

import com.evsatro.cloudikecleaner.core.cleaner.CleanerType

data class TrashFileItem(
    override val name: String,
    override val size: Long,
    override val cleanerType: CleanerType,
    val path: String,
    val uri: Uri? = null
) : TrashItem
