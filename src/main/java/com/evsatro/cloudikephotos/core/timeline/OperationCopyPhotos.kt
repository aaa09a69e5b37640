/*
 * Describes a copy of photos from one user to a family user, carrying the Disposable it was given
 * and a Single that yields its OperationResult.
 */
package com.evsatro.cloudikephotos.core.timeline

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import io.reactivex.Single
import io.reactivex.disposables.Disposable

data class OperationCopyPhotos(
    override val id: String,
    internal override val disposable: Disposable,
    val fromUserId: String,
    val toFamilyUserId: String,
    val photoList: List<PhotoItem>,
    val single: Single<OperationResult>
) : OperationBase()
