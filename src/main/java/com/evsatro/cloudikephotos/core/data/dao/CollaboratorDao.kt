/*
 * CollaboratorDao declares the queries for album collaborators. It offers reads per album as a
 * list, a Flow or an RxJava Observable, plus inserts and updates, flagging by album, and deletes.
 * Its one concrete method splits a large id list with mapInChunks, calls the abstract per-chunk
 * delete for each part, and adds up the per-chunk counts with sumAll.
 */
package com.evsatro.cloudikephotos.core.data.dao

import com.evsatro.cloudikephotos.core.data.entity.CollaboratorEntity
import kotlinx.coroutines.flow.Flow
import io.reactivex.Observable
import util.mapInChunks
import util.sumAll

abstract class CollaboratorDao {
    abstract fun insertCollaborators(list: List<CollaboratorEntity>): List<Long>

    abstract fun updateCollaborators(list: List<CollaboratorEntity>)

    /**
     * The same per-album list is also available as an RxJava Observable below, and both take the
     * album id.
     */
    abstract fun  getCollaboratorEntityListFlow(albumId: String): Flow<List<CollaboratorEntity>>

    abstract fun getCollaboratorById(id: String): CollaboratorEntity?

    abstract fun getCollaboratorsByIds(ids: List<String>): List<CollaboratorEntity>

    abstract fun getCollaboratorEntityList(albumId: String): List<CollaboratorEntity>


    abstract fun getCollaboratorEntityListObservable(albumId: String): Observable<List<CollaboratorEntity>>

    abstract fun deleteCollaboratorsForAlbum(albumId: String)

    /**
     * This returns an Int per call, and that value is what the chunked wrapper below adds up into
     * its total.
     */
    abstract fun _deleteCollaboratorsByIdList(ids: List<String>): Int

    /**
     * Deletes the collaborators chunk by chunk and returns the total number of deleted rows.
     **/
    open fun deleteCollaboratorsByIdList(collaboratorIdList: List<String>): Int =
        collaboratorIdList.mapInChunks {
            // The lambda must return the chunk's count, because sumAll works on the values
            // mapInChunks collects from it.
            list -> _deleteCollaboratorsByIdList(list)
        }.sumAll()

    abstract fun deleteNonExistingCollaborators()

    abstract fun deleteAllCollaborators()

    /**
     * These two calls differ by scope: the first takes one album id, the second takes a list of
     * album ids.
     */
    abstract fun markCollaboratorsNonExist(albumId: String)

    abstract fun markCollaboratorsNonExistByAlbumsIds(albumIds: List<String>)

    abstract fun deleteCollaboratorsForNotExistedAlbums()

    abstract fun deleteCollaboratorsForAlbums(albumIds: List<String>)

}
