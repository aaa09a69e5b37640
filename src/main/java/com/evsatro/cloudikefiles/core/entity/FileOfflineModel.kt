/*
 * Realm record for one file kept available offline. It links the remote path and directory to a
 * local path and carries a sync status string, queue time, error code and version. Status lists
 * the sync states.
 */
package com.evsatro.cloudikefiles.core.entity

import io.realm.RealmObject

open class FileOfflineModel : RealmObject() {
    lateinit var remotePath: String
    var timestamp: Long = 0
    lateinit var remoteDir: String
    /**
     * This is a plain String, so Realm does not restrict it to Status names.
     */
    lateinit var status: String
    var queuedAt: Long = 0L
    var errorCode: String? = null
    var version: Long = 0
    lateinit var localPath: String

    companion object {
        const val FIELD_STATUS = "status"
        const val FIELD_REMOTE_PATH = "remotePath"
        const val FIELD_REMOTE_DIRECTORY = "remoteDir"
        const val FIELD_LOCAL_PATH = "localPath"
        const val FIELD_QUEUED_AT = "queuedAt"
        const val FIELD_VERSION = "version"
        const val FIELD_REASON = "reason"
    }

    enum class Status {
        AVAILABLE,
        PENDING,
        INSPECTING,
        UPLOAD_REQUIRED,
        UPLOADING,
        DOWNLOAD_REQUIRED,
        DOWNLOADING,
        DELETE_REQUIRED,
        DELETING,
        CONFLICT_DETECTED,
        RESOLVING_CONFLICT,
        SYNC_ERROR,
        FATAL_SYNC_ERROR,
    }
}
