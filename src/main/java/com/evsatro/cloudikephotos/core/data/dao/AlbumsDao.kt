/*
 * AlbumsDao declares the album table queries. It reads single albums or lists of albums as
 * entities or as AlbumKitDto, offers paged album lists filtered by type and smart algorithm, and
 * counts albums. It also flags albums as not existing and deletes them. Every member is abstract,
 * so the filtering and flagging semantics live in the implementing subclass.
 */
package com.evsatro.cloudikephotos.core.data.dao

import androidx.paging.PagingSource
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity
import com.evsatro.cloudikephotos.core.data.internaldto.AlbumKitDto
import kotlinx.coroutines.flow.Flow

abstract class AlbumsDao {
    abstract fun insertAlbums(list: List<AlbumEntity>): List<Long>

    abstract fun updateAlbums(list: List<AlbumEntity>)

    /**
     * Returns null when nothing matches, and the Flow variant below emits nullable values in the
     * same way.
     */
    abstract fun getAlbumKitById(id: String): AlbumKitDto?

    abstract fun createAlbumKitFlow(id: String): Flow<AlbumKitDto?>

    /**
     * The element type is nullable, so callers must handle null entries in the returned list.
     */
    abstract fun getAlbumKitListByIds(ids: List<String>): List<AlbumKitDto?>

    abstract fun getAlbumById(id: String): AlbumEntity?

    abstract fun getAlbumByIds(ids: List<String>): List<AlbumEntity?>

    /**
     * includeEmpty and the id list are both passed straight through to the query, and how they
     * combine is up to the implementation.
     */
    abstract fun getAlbumKitListPagingSource(includeEmpty: Boolean, ids: List<String>):
            PagingSource<Int, AlbumKitDto>

    abstract fun getAlbumKitSharedWithMeListPagingSource(): PagingSource<Int, AlbumKitDto>

    abstract fun getAlbumKitListPagingSourceByTypesAndSmartAlgorithms(
        types: List<String>,
        smartAlgorithms: List<String>
    ): PagingSource<Int, AlbumKitDto>

    /**
     * This overload differs from the one above only in its leading Int mode, so Kotlin picks
     * between the two by argument count.
     */
    abstract fun getAlbumKitListPagingSourceByTypesAndSmartAlgorithms(
        mode: Int,
        types: List<String>,
        smartAlgorithms: List<String>
    ): PagingSource<Int, AlbumKitDto>

    /**
     * The count methods take a single String each, unlike the List-based paging filters above.
     */
    abstract fun getAlbumCountBySmartAlgorithm(smartAlgorithms: String): Int

    abstract fun getAlbumCountByType(types: String): Int

    abstract fun getAlbumCountByTypeAndSmartAlgorithm(
        types: String,
        smartAlgorithms: String
    ): Int

    /**
     * The isNotMine flag selects which albums the call flags, and callers pass true or false.
     */
    abstract fun markAlbumsAsNotExist(isNotMine: Boolean)

    abstract fun markAlbumsAsNotExistByIds(ids: List<String>)

    abstract fun markMyOwnAlbumsAsNotExistingByTypes(types: List<String>)

    abstract fun markMyOwnAlbumsAsNotExistingByTypesAndSmartAlgorithm(types: List<String>, smartAlgorithm: String)

    abstract fun markNotMyOwnAlbumsAsNotExistingByTypes(types: List<String>)


    abstract fun deleteNonExistingAlbums()

    abstract fun deleteAlbumsByIds(idList: List<String>)

    abstract fun deleteAll()

    /**
     * The leading underscore separates this from the public-facing names, and its body comes from
     * the subclass like all others here.
     */
    abstract fun _deleteLinksToNonExistingAlbums()
}
