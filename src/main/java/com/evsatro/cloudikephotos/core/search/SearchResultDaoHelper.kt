/*
 * Converts backend DTOs into search result entities and writes them through SearchResultDao inside
 * a transaction. Album saving stores one entity per album plus each album's embedded cover as a
 * photo flagged as a cover. Photo saving stores plain photos, then clears the cover flag on photos
 * whose insert returned -1.
 */
package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dao.SearchResultDao
import com.evsatro.cloudikephotos.core.data.entity.SearchResultAlbumEntity
import com.evsatro.cloudikephotos.core.data.entity.SearchResultPhotoEntity
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.evsatro.cloudikephotos.features.albums.repositories.network.data.AlbumDto

object SearchResultDaoHelper {
    private const val TAG = "PhSearchResDaoHlp"

    private fun saveAlbums(
        albumList: List<SearchResultAlbumEntity>,
        covers: List<SearchResultPhotoEntity?>,
        dao: SearchResultDao,
    ) {
        dao.insertAlbums(albumList)
        dao.insertPhotos(covers.filterNotNull())
    }

    private fun savePhotos(
        list: List<SearchResultPhotoEntity>,
        dao: SearchResultDao
    ) {
        // Keeps the backend ids of rows whose insert result is -1. These ids are passed on to
        // setPhotosNonCoverByBackendIds.
        val companyIds = dao.insertPhotos(list)
            .mapIndexedNotNull { index: Int, result: Long ->
                if (result != -1L) return@mapIndexedNotNull null
                return@mapIndexedNotNull list[index].backendId
            }
        // Updates are sent in batches of 500 ids, so 1,200 ids give three calls with 500, 500 and
        // 200.
        companyIds.chunked(500).forEach {
            dao.setPhotosNonCoverByBackendIds(it)
        }
    }

    private fun AlbumDto.toSearchResultAlbumEntity(): SearchResultAlbumEntity {
        return SearchResultAlbumEntity(backendId = id)
    }

    private fun MediaItemDto.toSearchResultPhotoEntity(isCover: Boolean): SearchResultPhotoEntity {
        return SearchResultPhotoEntity(backendId = id, createdOrigAt = createdOriginal, isCover = isCover)
    }

    fun saveAlbumsFromBackend(itemList: List<AlbumDto>, db: PhotoDatabase) {
        val albums = itemList.map {
            it.toSearchResultAlbumEntity()
        }
        // Index-aligned with albums. Albums without a cover give null, which saveAlbums filters
        // out before the insert.
        val covers = itemList.map {
            it.embedded?.cover?.toSearchResultPhotoEntity(isCover = true)
        }
        db.runInThrottledTransaction {
            saveAlbums(albums, covers, db.searchResultDao())
        }
    }

    fun savePhotosFromBackend(itemList: List<MediaItemDto>, db: PhotoDatabase) {
        val list = itemList.map {
            it.toSearchResultPhotoEntity(isCover = false)
        }
        // The inserts and the following flag updates run in one transaction, so they are committed
        // together.
        db.runInTransaction {
            savePhotos(list, db.searchResultDao())
        }
    }
}
