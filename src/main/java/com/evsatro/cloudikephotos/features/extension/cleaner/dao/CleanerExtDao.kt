/*
 * Room queries that page through uploaded items for the cleaner side panel, ordered by creation
 * date, oldest first. Left joins attach any entity attribute whose name starts with
 * "extension_watcher/". Items without such an attribute are still returned.
 */
package com.evsatro.cloudikephotos.features.extension.cleaner.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.evsatro.cloudikephotos.features.extension.cleaner.dto.CleanerFileAndAttr
import com.evsatro.cloudikephotos.features.extension.cleaner.dto.CleanerPhotoAndAttr

@Dao
abstract class CleanerExtDao {

    /**
     * Only photos with status 'uploaded' are returned. A photo linked to several matching
     * attributes appears once per attribute, which shifts the offset-based paging.
     */
    @Transaction
    @Query("""
        SELECT p.id as 'photoPrimaryKey',
               p.backendId as 'backendId',
               p.fileElementAttr as filePath,
               ea.id as 'attrPrimaryKey'
        FROM photo p
        LEFT JOIN photo_entity_attr pea
            ON pea.entityId = p.id AND pea.entityType = 'photo'
        LEFT JOIN entity_attribute ea
            ON ea.id = pea.entityAttrId AND ea.name LIKE 'extension_watcher/%'
        WHERE p.status = 'uploaded'
        ORDER BY p.createdDate ASC
        LIMIT :limit OFFSET :offset
            """)
    abstract fun getPhotos(offset: Int, limit: Int): MutableList<CleanerPhotoAndAttr>

    /**
     * Keeps non-folder files with a storage id and state 'uploaded'. The checksum must be NULL or
     * must not contain "duplicate", since NOT LIKE alone would drop NULL rows.
     */
    @Transaction
    @Query("""
        SELECT fe.id as 'filePrimaryKey',
               fe.storageOpId as 'localId',
               fe.filePath as filePath,
               ea.id as 'attrPrimaryKey', 
               mt.name as 'mediaType',
               fe.size as 'size',
               fe.checksum as 'checksum'
        FROM file_element fe
        LEFT JOIN media_type mt 
            ON mt.id = fe.mediaTypeId
        LEFT JOIN file_entity_attr fea
            ON fea.entityId = fe.id and fea.entityType = 'local'
        LEFT JOIN entity_attribute ea
            ON ea.id = fea.entityAttrId and ea.name like 'extension_watcher/%'
        WHERE 
            fe.storageOpId IS NOT NULL
            AND fe.fileState = 'uploaded'
            AND (fe.checksum NOT LIKE '%duplicate%' OR fe.checksum IS NULL)
            AND fe.isFolder = 0
        ORDER BY fe.createdDate ASC
        LIMIT :limit OFFSET :offset
    """)
    abstract fun getFiles(offset: Int, limit: Int): MutableList<CleanerFileAndAttr>
}
