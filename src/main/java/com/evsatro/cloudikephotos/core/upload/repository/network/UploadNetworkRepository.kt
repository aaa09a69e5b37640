/*
 * Contract for the upload network layer: it builds an Uploader bound to a database repository and
 * logger, and can mark the upload proxy as unavailable.
 */
package com.evsatro.cloudikephotos.core.upload.repository.network

import com.evsatro.cloudikephotos.core.upload.repository.database.UploadDatabaseRepository
import com.evsatro.cloudikephotos.core.upload.repository.network.uploaders.Uploader
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger

interface UploadNetworkRepository {
    fun createUploader(
        databaseRepository: UploadDatabaseRepository,
        logger: TargetLogger
    ): Uploader

    fun setProxyNotAvailable()
}
