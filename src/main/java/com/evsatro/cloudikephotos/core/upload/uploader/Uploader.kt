/*
 * Declares a single operation that uploads the next item as an Rx Completable, given a force flag,
 * upload and worker ids and a logger.
 */
package com.evsatro.cloudikephotos.core.upload.uploader

import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import io.reactivex.Completable

interface Uploader {
    fun uploadNext(
        force: Boolean,
        uploadId: String,
        workerId: String,
        logger: TargetLogger,
    ): Completable
}
