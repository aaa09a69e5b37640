/*
 * Room queries over the deleted-photo table that the 34-to-35 migration fills: a count, a full
 * list, an emptiness check, a lookup and a wipe.
 */
package com.evsatro.cloudikephotos.core.data.migration.m_34_35

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class MgrDao_34_35 {
    @Transaction
    @Query(
        """
    SELECT * FROM mgr_34_35_deleted_photo WHERE 
    local_path = :localPath OR 
    (file_name = :fileName AND file_size = :fileSize)
    LIMIT 1
"""
    )
    /**
     * Matches on path alone or on name and size together. With several matches, which row comes
     * back is unspecified because there is no ORDER BY; with no match the result is null.
     */
    abstract fun getDeletedPhotoByPathOrFileNameAndSize(
        localPath: String,
        fileName: String,
        fileSize: Long
    ): DeletedPhoto_Mgr_34_35?

    @Query("SELECT COUNT(*) FROM mgr_34_35_deleted_photo")
    abstract fun getCount(): Int

    @Query("SELECT * FROM mgr_34_35_deleted_photo")
    abstract fun getAll(): List<DeletedPhoto_Mgr_34_35>

    /**
     * SQLite yields 1 or 0 for the comparison, which Room maps to true or false.
     */
    @Query("SELECT (SELECT COUNT(*) FROM mgr_34_35_deleted_photo) == 0")
    abstract fun isEmpty(): Boolean

    @Query("DELETE FROM mgr_34_35_deleted_photo")
    abstract fun clear()
}
