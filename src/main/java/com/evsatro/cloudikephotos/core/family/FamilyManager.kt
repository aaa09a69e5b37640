/*
 * Exposes the locally stored family and its members as observable streams, and refreshes them from
 * the backend on request. Reads come straight from the DAO. reloadFamily runs a background job
 * that writes into the same database, so observers see new rows through their streams rather than
 * through the returned Completable. A shared subject, guarded by this instance's monitor, makes
 * concurrent reload calls join a single running fetch.
 */
package com.evsatro.cloudikephotos.core.family

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dto.FamilyItem
import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem
import com.evsatro.cloudikephotos.core.data.entity.FamilyEntity
import com.evsatro.cloudikephotos.core.data.entity.FamilyMemberEntity
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.utils.Optional
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import okhttp3.logging.HttpLoggingInterceptor

class FamilyManager {
    companion object {
        private const val TAG = "PhFamily"

        /**
         * Only the first entity is used; an empty list gives an Optional holding null rather than
         * an error.
         */
        @JvmStatic
        fun toOptionalFamilyItem(familyEntityList: List<FamilyEntity>): Optional<FamilyItem?> =
            Optional(familyEntityList.firstOrNull()?.toFamilyItem())
    }

    /**
     * Built on first use; every request and response body is logged at verbose level through the
     * app logger.
     */
    internal val evsatroService: EvsatroService by lazy {
        PhotoManager
            .httpClientBuilder
            .addInterceptor(
                HttpLoggingInterceptor { message: String -> Logger.main().v(TAG, message) }
                    .also { it.level = HttpLoggingInterceptor.Level.BODY }
            )
            .build()
            .let { client ->
                PhotoManager
                    .retrofitBuilder
                    .client(client)
                    .build()
                    .create(EvsatroService::class.java)
            }
    }

    private val db: PhotoDatabase by lazy {
        PhotoManager.database(false)
    }

    /**
     * Subject of the fetch in flight, or null when none runs; it is written only while holding
     * this instance's monitor.
     */
    @Volatile
    private var fetchFamilyCompletable: CompletableSubject? = null

    @Volatile
    private var fetchFamilyDisposable: Disposable? = null

    internal fun clearData() {
        db.familyDao().clearFamily()
        Logger.main().i(TAG, "Family cleared")
    }

    val operations = Operations()

    //----------------------------------------------------------------------------------------------
    val familyObservable: Observable<Optional<FamilyItem?>>
        get() = db.familyDao().getFamilyAsyncNullSafe().map(FamilyServiceCallbacks())

    //----------------------------------------------------------------------------------------------
    val familyMembersObservable: Observable<List<FamilyMemberItem>>
        get() = db.familyDao().getFamilyMembersAsync().map { familyMemberList: List<FamilyMemberEntity> ->
            familyMemberList.map { it.toFamilyMemberItem() }
        }

    //----------------------------------------------------------------------------------------------
    fun reloadFamily(): Completable {
        // Example: two calls made during one running fetch both receive the same subject, and only
        // one network round trip happens. A call made after that fetch ends finds the field null
        // or finished and starts another.
        synchronized(this) {
        var currentCompletable = fetchFamilyCompletable
        // Start a new fetch only when none is running
        if (currentCompletable == null || currentCompletable.hasComplete() || currentCompletable.hasThrowable()) {
            val newCompletable = CompletableSubject.create()
            currentCompletable = newCompletable
            fetchFamilyCompletable = newCompletable

            fetchFamilyDisposable = Completable.create(FetchFamilyWithMembersOnSubs(evsatroService))
                .subscribeOn(Schedulers.io())
                .doFinally {
                    synchronized(this) {
                        // The identity check keeps a finished fetch from clearing a subject that a
                        // later call has already installed.
                        if (fetchFamilyCompletable === newCompletable) fetchFamilyCompletable = null
                    }
                }
                .subscribeBy(
                    {
                        synchronized(this) {
                            // The failure reaches every subscriber of the shared subject; because
                            // the field is then cleared, the next reloadFamily starts a fresh
                            // attempt.
                            newCompletable.onError(it)
                            if (fetchFamilyCompletable === newCompletable) fetchFamilyCompletable = null
                        }
                    },
                    {
                        synchronized(this) {
                            newCompletable.onComplete()
                            if (fetchFamilyCompletable === newCompletable) fetchFamilyCompletable = null
                        }
                    }
                )
        }

        // Every caller gets the shared subject, never the inner Completable, so subscribers never
        // trigger another fetch. The local is returned: a fetch that ends at once has cleared the field.
        return currentCompletable
        }
    }
}
