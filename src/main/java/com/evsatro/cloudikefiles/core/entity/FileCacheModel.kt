/*
 * Realm record linking a file path to its cached copy and parent directory, with field-name
 * strings for queries.
 */
package com.evsatro.cloudikefiles.core.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class FileCacheModel : RealmObject() {
    var version: Long = 0L
    /**
     * Path is the primary key, so at most one cache record exists per path.
     */
    @PrimaryKey
    lateinit var path: String
    lateinit var cachePath: String
    lateinit var parentPath: String

    companion object {
        const val MODEL_NAME = "FileCacheModel"

        const val FIELD_VERSION = "version"
        const val FIELD_PATH = "path"
        const val FIELD_CACHED_PATH = "cachePath"
        const val FIELD_PARENT_PATH = "parentPath"
    }
}
