/*
 * Describes a download of a list of photos, carrying the Disposable it was given and an Observable
 * that emits DownloadStatus values for that download.
 */
package com.evsatro.cloudikephotos.core.timeline

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.download.DownloadStatus
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

data class OperationDownloadPhotos(
    override val id: String,
    internal override val disposable: Disposable,
    val photoList: List<PhotoItem>,
    val statusObservable: Observable<DownloadStatus>,
) : OperationBase()
