/*
 * TestDao declares unfiltered whole-table reads across photos, timeline items, local files, attrs,
 * buckets and search results, plus direct inserts of photo master rows. Through it, code can seed
 * the photo master table and then inspect what every other table holds. It is exposed through
 * PhotoDatabase.testDao like the other DAOs.
 */
package com.evsatro.cloudikephotos.core.data.dao

import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity
import com.evsatro.cloudikephotos.core.data.entity.BucketEntity
import com.evsatro.cloudikephotos.core.data.entity.LocalFileEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.data.entity.SearchResultAlbumEntity
import com.evsatro.cloudikephotos.core.data.entity.SearchResultPhotoEntity
import com.evsatro.cloudikephotos.core.data.internaldto.TimelineItemDto

abstract class TestDao {
    abstract fun getAllPhotos(): List<PhotoMasterEntity>

    /**
     * Returns the full timeline item list with no arguments, whereas TimelineDao is reached
     * separately through PhotoDatabase.
     */
    abstract fun getAllTimelineItems(): List<TimelineItemDto>

    abstract fun getAllLocalFiles(): List<LocalFileEntity>

    /**
     * This gives the row count alone, for when loading the whole list from getAllLocalFiles is not
     * needed.
     */
    abstract fun getAllLocalFileCount(): Int

    abstract fun getAllPhotoAttrs(): List<PhotoAttrEntity>

    abstract fun getAllBuckets(): List<BucketEntity>

    abstract fun getAllSearchResultPhotos(): List<SearchResultPhotoEntity>

    abstract fun getAllSearchResultTimelineItems(): List<TimelineItemDto>

    abstract fun getAllSearchResultAlbums(): List<SearchResultAlbumEntity>

    /**
     * Reads search result albums typed as AlbumEntity, unlike getAllSearchResultAlbums, which
     * returns SearchResultAlbumEntity.
     */
    abstract fun getAllSearchResultFullAlbums(): List<AlbumEntity>

    abstract fun insertPhotoMaster(photoMasterEntity: PhotoMasterEntity)

    /**
     * The parameter is named in the singular but takes a list, and it inserts all the given rows
     * in one call.
     */
    abstract fun insertPhotoMasterList(photoMasterEntity: List<PhotoMasterEntity>)
}
