/*
 * Runs family-level operations against the REST service and the local family tables: creating and
 * deleting the family, removing members, and wiping cached family data. Each public method builds
 * an Rx chain that calls the service, writes successful results through the family DAO, runs on
 * the io scheduler and forwards the outcome to a CompletableSubject handed back to the caller. All
 * subscriptions live in one CompositeDisposable, so stopOperations cancels every pending operation
 * at once.
 */
package com.evsatro.cloudikephotos.core.family

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.dto.FamilyCreateReq
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.utils.Feature
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import okhttp3.logging.HttpLoggingInterceptor

class Operations {
    companion object {
        private const val TAG = "PhFamilyOpers"

        /**
         * Static so callers without an instance can log verbose messages under this class's tag.
         */
        @JvmStatic
        fun logVerbose(message: String) {
            Logger.main().v(TAG, message)
        }
    }

    /**
     * Built on first use, adding an interceptor that logs full request and response bodies through
     * FamilyServiceCallbacks before the Retrofit service is created.
     */
    private val evsatroService: EvsatroService by lazy {
        val client = PhotoManager.httpClientBuilder.addInterceptor(
            HttpLoggingInterceptor(FamilyServiceCallbacks()).apply {
                level =
                    HttpLoggingInterceptor.Level.BODY
            }).build()

        PhotoManager.retrofitBuilder
            .client(client)
            .build().create(EvsatroService::class.java)
    }

    private val db: PhotoDatabase by lazy {
        PhotoManager.database(false)
    }

    private val operationsDisposable = CompositeDisposable()

    /**
     * Running timeline, album and search work is stopped before rows are deleted and in-memory
     * data cleared, so work still in flight does not refill the wiped state. An exception thrown
     * in this block reaches subscribers as onError.
     */
    private fun clearFamilyImpl() = Completable.create { emitter ->
        PhotoManager.familyTimeline.apply {
            stopReloadTimeline()
            operations.stopOperations()
        }
        // The cast is needed to reach stopOperations and clearData. If familyAlbums is not a
        // Feature, the cast throws and the Completable fails.
        val familyAlbums = PhotoManager.familyAlbums as Feature
        familyAlbums.apply {
            stopOperations()
        }
        PhotoManager.familySearch.stopReadingSearchResult()

        db.familyDao().clearFamily()

        PhotoManager.familyTimeline.clearData()
        familyAlbums.clearData()
        PhotoManager.familySearch.clearData()

        emitter.onComplete()
    }

    /**
     * The returned subject replays its terminal event, so a caller that subscribes after the clear
     * has finished still gets completion or the error.
     */
    internal fun clearFamily(): Completable {
        val completableSubj = CompletableSubject.create()
        operationsDisposable += clearFamilyImpl()
            .subscribeOn(Schedulers.io())
            .subscribeBy(onError = { completableSubj.onError(it) }, onComplete = { completableSubj.onComplete() })
        return completableSubj
    }

    fun createFamily(name: String, mutualAdd: Boolean = false): Completable {
        val completableSubj = CompletableSubject.create()
        val data = FamilyCreateReq(name, mutualAdd)
        // The family returned by the backend is stored in one transaction, and only then is the
        // caller's Completable completed. Errors left after withRetry are passed on as onError.
        operationsDisposable += evsatroService.createFamily(
            PhotoManager.token, PhotoManager.userId(false), data
        )
            .withRetry()
            .doOnSuccess { familyDto ->
                db.runInTransaction {
                    // An empty member list is passed along with the new family.
                    FamilyDaoHelper.updateFamilyFromBackend(familyDto, listOf(), db.familyDao())
                }
            }
            .subscribeOn(Schedulers.io())
            .subscribeBy(onError = { completableSubj.onError(it) }, onSuccess = { completableSubj.onComplete() })
        return completableSubj
    }

    //############ DELETE FAMILY ############
    fun deleteFamily(): Completable {
        val completableSubj = CompletableSubject.create()
        // Only the first family in the response is considered.
        operationsDisposable += evsatroService.getFamilies(
            PhotoManager.token, PhotoManager.userId(false)
        ).withRetry()
            .flatMap { familyDto ->
                val family = familyDto.embedded.families.firstOrNull()
                if (family == null) {
                    Single.error(FamilyNotFoundException())
                } else if (family.ownerId.toString() != PhotoManager.userId(false)) {
                    Single.error(IllegalStateException("You are not the owner of the family!"))
                } else {
                    evsatroService.deleteFamily(PhotoManager.token, family.id)
                        .withRetry()
                }
            }
            .flatMapCompletable { clearFamilyImpl() }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { throwable -> completableSubj.onError(throwable) },
                onComplete = { completableSubj.onComplete() })
        return completableSubj
    }
    //############ EO DELETE FAMILY ############

    fun deleteFamilyMembers(members: List<FamilyMemberItem>): Completable {
        val completableSubj = CompletableSubject.create()
        // Iterating over a copy means later changes to the caller's list do not affect which
        // members are deleted.
        val listOfMembers = ArrayList(members)
        // flatMapSingle sends the deletions concurrently and removes each member's row only after
        // its own request succeeds. The first error fails the whole result, but members already
        // removed stay removed. An empty list completes at once.
        operationsDisposable += Observable.fromIterable(listOfMembers)
            .flatMapSingle { member ->
                Logger.main().v(TAG, "Deleting family member: family id: ${member.familyId}, member: $member")
                evsatroService.deleteFamilyMember(
                    PhotoManager.token,
                    PhotoManager.userId(false),
                    member.familyId,
                    member.id
                )
                    .withRetry()
                    .doOnSuccess {
                        db.familyDao().deleteFamilyMemberById(member.id)
                        Logger.main().v(TAG, "Family member deleted: family id: ${member.familyId}, member: $member")
                    }
            }
            .subscribeOn(Schedulers.io())
            .subscribeBy(onError = { completableSubj.onError(it) }, onComplete = { completableSubj.onComplete() })
        return completableSubj
    }

    internal fun stopOperations() {
        // clear disposes the tracked subscriptions but leaves the container usable, so later
        // operations can still be added.
        operationsDisposable.clear()
    }
}
