/*
 * Realm-persisted record of one queued file upload: its source (URI, path or cached copy),
 * destination, size and modification time, progress, queue and finish times, cancellation flag and
 * error code.
 */
package com.evsatro.cloudikefiles.core.entity

import io.realm.RealmObject

open class FileUploadModel : RealmObject() {
    /**
     * Upload stages; the status property below is stored as a plain String, not as this enum.
     */
    enum class Status {
        CACHING, PENDING, UPLOADING, CONFIRMING, DONE, FINALIZED, ERROR
    }

    var sourceUri: String? = null
    var sourcePath: String? = null
    var cachePath: String? = null
    /**
     * Reading destPath, destDirectory, status or overwriteMode before assignment throws.
     */
    lateinit var destPath: String
    lateinit var destDirectory: String
    lateinit var status: String
    var version: Long = 0L
    var fileLength: Long = 0L
    var fileLastModified: Long = 0L
    var progress: Float = 0f
    var queuedAt: Long = 0
    var doneAt: Long = 0
    var isCancelled: Boolean = false
    var errorCode: String? = null
    lateinit var overwriteMode: String

    companion object {
        /**
         * Strings matching the class and property names, for Realm queries that name fields by
         * string.
         */
        const val MODEL_NAME = "FileUploadModel"
        const val FIELD_STATUS = "status"
        const val FIELD_SOURCE_URI = "sourceUri"
        const val FIELD_SOURCE_PATH = "sourcePath"
        const val FIELD_CACHE_PATH = "cachePath"
        const val FIELD_DEST_DIRECTORY = "destDirectory"
        const val FIELD_DEST_PATH = "destPath"
        const val FIELD_QUEUED_AT = "queuedAt"
        const val FIELD_FILE_LENGTH = "fileLength"
        const val FIELD_FILE_LAST_MODIFIED = "fileLastModified"
        const val FIELD_IS_CANCELLED = "isCancelled"
    }
}
