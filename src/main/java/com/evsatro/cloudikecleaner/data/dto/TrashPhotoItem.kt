/*
 * A photo entry identified by a numeric local id, with its cleaner type defaulting to PHOTO.
 */
package com.evsatro.cloudikecleaner.data.dto

import com.evsatro.cloudikecleaner.core.cleaner.CleanerType

data class TrashPhotoItem(
    override val name: String,
    override val size: Long,
    override val cleanerType: CleanerType = CleanerType.PHOTO,
    val localId: Long
) : TrashItem
