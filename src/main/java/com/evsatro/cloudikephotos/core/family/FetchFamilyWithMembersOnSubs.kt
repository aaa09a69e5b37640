/*
 * Syncs the local family with the backend when a Completable built from it is subscribed. It
 * blocks on the family list. If that list is empty, it clears local family, timeline and album
 * data; otherwise it fetches the members and replaces the stored rows in one transaction. An
 * exception from a blocking call escapes subscribe, and Completable.create delivers it to
 * subscribers as an error.
 */
package com.evsatro.cloudikephotos.core.family

import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.utils.Feature
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

class FetchFamilyWithMembersOnSubs(
    private val service: EvsatroService
) : CompletableOnSubscribe {

    override fun subscribe(emitter: CompletableEmitter) {

        val familyDto = service.getFamilies(PhotoManager.token, PhotoManager.userId(false))
            .withRetry()
            .blockingGetUnwrap().embedded.families.firstOrNull()

        val database = PhotoManager.database(false)
        val familyDao = database.familyDao()

        if (familyDto == null) {
            familyDao.clearFamily()
            PhotoManager.familyTimeline.clearData()
            (PhotoManager.familyAlbums as Feature).clearData()
        } else {
            val memberListDto = service.getFamilyMembers(PhotoManager.token, PhotoManager.userId(false), familyDto.id)
                .withRetry()
                .blockingGetUnwrap()

            // The delete and insert commit together, and timeline and albums are cleared only when
            // the stored family id changed.
            database.runInTransaction(Runnable {
                if (FamilyDaoHelper.updateFamilyFromBackend(familyDto, memberListDto.embedded.members, familyDao)) {
                    // Family was changed
                    PhotoManager.familyTimeline.clearData()
                    (PhotoManager.familyAlbums as Feature).clearData()
                }
            })
        }

        emitter.onComplete()
    }
}
