/*
 * One row of the cleaner photo query, with attribute id.
 */
package com.evsatro.cloudikephotos.features.extension.cleaner.dto

data class CleanerPhotoAndAttr(
    val photoPrimaryKey: Long,
    val backendId: String,
    val filePath: String?,
    val attrPrimaryKey: Long,
)
