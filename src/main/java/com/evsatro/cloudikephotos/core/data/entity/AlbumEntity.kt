/*
 * Mutable album record whose fields all have defaults, plus a derived count of cover photos the
 * album needs.
 */
package com.evsatro.cloudikephotos.core.data.entity

import com.evsatro.cloudikephotos.features.albums.data.AlbumItem

data class AlbumEntity(
    var id: String = "",
    var createdAt: Long = 0,
    var updatedAt: Long = 0,
    var description: String? = null,
    var type: String = "",
    var smartAlgorithm: String? = "",
    var photoCount: Int = 0,
    var firstPhotoCreatedAt: Long = 0,
    var lastPhotoCreatedAt: Long = 0,
    var sharedHash: String? = null,
    var isSharedForEdit: Boolean = false,
    var sharedLink: String? = null,
    var selfLink: String? = null,
    var shareLink: String? = null,
    var setShareLink: String? = null,
    var itemsLink: String? = null,
    var operationLink: String? = null,
    var isExist: Boolean = true,
    var isMyOwn: Boolean = true
) {
    /**
     * Only a SMART-type album with the SEASONS algorithm yields 3. A smart album with any other
     * algorithm, or a null one, yields 1, as does every other type.
     */
    val requiredCoversCount: Int
        get() = if (type == AlbumItem.AlbumType.SMART.backendType && smartAlgorithm == AlbumItem.SmartAlgorithm.SEASONS.value) {
            3
        } else {
            1
        }
}
