/*
 * Realm record for one queued download, holding its source, destination, progress, cancellation,
 * timing and error state. The companion names the fields for string-based queries, and Status
 * lists the download stages.
 */
package com.evsatro.cloudikefiles.core.entity

import io.realm.RealmObject

open class FileDownloadModel : RealmObject() {

    var version: Long = 0L
    var queuedAt: Long = 0L
    var doneAt: Long = 0L
    lateinit var sourcePath: String
    lateinit var remoteDir: String
    /**
     * This is held as a plain String, so Realm does not check it against Status.
     */
    lateinit var status: String
    var progress: Float = 0.0f
    var isCancelled: Boolean = false
    var destPath: String? = null
    var destDirUri: String? = null
    var isNeedScan: Boolean = false
    var errorCode: String? = null

    companion object {
        const val MODEL_NAME = "FileDownloadModel"

        /**
         * These strings must match the property names exactly, or queries that use them will not
         * find the field.
         */
        const val FIELD_QUEUED_AT = "queuedAt"
        const val FIELD_STATUS = "status"
        const val FIELD_IS_CANCELLED = "isCancelled"
        const val FIELD_SOURCE_PATH = "sourcePath"
        const val FIELD_DEST_PATH = "destPath"
        const val FIELD_REMOTE_DIRECTORY = "remoteDir"
        const val FIELD_DEST_DIR_URI = "destDirUri"
        const val FIELD_IS_NEED_SCAN = "isNeedScan"
    }

    enum class Status {
        PENDING,
        DOWNLOADING,
        DONE,
        FINALIZED,
        ERROR,
    }
}
