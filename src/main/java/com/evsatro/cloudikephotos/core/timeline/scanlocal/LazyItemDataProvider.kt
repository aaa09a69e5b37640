/*
 * Gives lazy, on-demand access to a scanned item's file and its stored database rows, following
 * the chain local file, then attribute, then master photo. Each lookup runs at most once, on first
 * read, and yields null as soon as a link is missing.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import com.evsatro.cloudikephotos.core.data.dao.TimelineDao
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.utils.BarredFile

data class LazyItemDataProvider(
    val item: LocalScanItem,
    val timelineDao: TimelineDao,
) {
    val file: BarredFile by lazy { BarredFile(item.path) }

    val localFileEntity: LocalFileEntity? by lazy {
        timelineDao.getLocalFileByLocalId(item.localId)
    }

    /**
     * Reading this triggers photoAttrEntity and then localFileEntity, so a single access can issue
     * up to three queries.
     */
    val photoMasterEntity: PhotoMasterEntity? by lazy {
        photoAttrEntity?.let { timelineDao.getAnyPhotoByAttrId(it.autoId) }
    }
    val photoAttrEntity: PhotoAttrEntity? by lazy {
        localFileEntity?.let { timelineDao.getPhotoAttrByAutoId(it.attrId) }
    }
}
