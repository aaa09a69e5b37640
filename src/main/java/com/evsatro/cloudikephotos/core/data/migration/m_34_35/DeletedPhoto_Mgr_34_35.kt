/*
 * Room entity over the deleted-photo table that the 34-to-35 migration creates and fills, with one
 * row per local path.
 */
package com.evsatro.cloudikephotos.core.data.migration.m_34_35

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Table name, columns, key and index mirror the migration's CREATE statements, and Room checks
 * them against each other when it opens the database.
 */
@Entity(
    tableName = "mgr_34_35_deleted_photo",
    indices = [
        Index("local_path", "file_name", "file_size")
    ]
)
data class DeletedPhoto_Mgr_34_35(
    @PrimaryKey
    @ColumnInfo(name = "local_path") var localPath: String,
    @ColumnInfo(name = "file_name") var fileName: String,
    @ColumnInfo(name = "file_size") var fileSize: Long,
    @ColumnInfo(name = "backend_id") var backendId: String = ""
)
