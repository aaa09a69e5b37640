/*
 * One row of the cleaner file query, including its extension attribute id.
 */
package com.evsatro.cloudikephotos.features.extension.cleaner.dto

data class CleanerFileAndAttr(
    val filePrimaryKey: Long,
    val localId: Long,
    val filePath: String?,
    val attrPrimaryKey: Long,
    val mediaType: String?,
    val size: Long,
    val checksum: String?,
)
