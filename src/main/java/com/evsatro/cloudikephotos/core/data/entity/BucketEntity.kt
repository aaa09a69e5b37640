/*
 * Mutable media bucket record; toBucketItem passes bucketId, path, name and isEnabled
 * positionally, leaving out isExist.
 */
package com.evsatro.cloudikephotos.core.data.entity

import com.evsatro.cloudikephotos.core.data.dto.BucketItem

data class BucketEntity(
    var bucketId: String = "",
    var path: String = "",
    var name: String = "",
    var isEnabled: Boolean = false,
    var isExist: Boolean = true
) {
    fun toBucketItem() = BucketItem(bucketId, path, name, isEnabled)
}
