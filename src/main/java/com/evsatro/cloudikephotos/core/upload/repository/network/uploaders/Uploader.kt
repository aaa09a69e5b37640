/*
 * Declares one contract: upload an UploaderItem and report completion or failure through a
 * Completable.
 */
package com.evsatro.cloudikephotos.core.upload.repository.network.uploaders

import com.evsatro.cloudikephotos.core.upload.data.internal.UploaderItem
import io.reactivex.Completable

interface Uploader {
	fun upload(uploaderItem: UploaderItem): Completable
}
