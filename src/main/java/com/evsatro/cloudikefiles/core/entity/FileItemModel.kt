/*
 * Realm record describing one remote file or directory: its name, timestamps, size, type, path and
 * parent path, local copy, public link hash and thumbnail and preview URLs.
 */
package com.evsatro.cloudikefiles.core.entity

import io.realm.RealmObject

open class FileItemModel : RealmObject() {
    var version: Long = 0
    lateinit var name: String
    lateinit var reservedName: String
    var createdAt: Long = 0
    var modifiedAt: Long = 0
    var isDirectory: Boolean = false
    var mimeType: String? = null
    var size: Long = 0
    lateinit var path: String
    lateinit var parentPath: String
    var iconType: String? = null
    var localPath: String? = null
    var publicHash: String? = null
    var publicHashCreatedAt: Long = 0
    var thumbSmallUrl: String? = null
    var thumbMediumUrl: String? = null
    var previewUrl: String? = null
    var vgaUrl: String? = null

    companion object {
        /**
         * These values must match the property names, so renaming path or parentPath means
         * updating them too.
         */
        const val FIELD_PATH = "path"
        const val FIELD_PARENT_PATH = "parentPath"
    }

}
