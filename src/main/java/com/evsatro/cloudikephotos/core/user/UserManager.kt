/*
 * Keeps the user's info as a UserDto in preferences and mirrors it into a BehaviorSubject so
 * observers see each change. Backend reads go through a lazily built Retrofit service that logs
 * HTTP bodies. getUserInfo fetches on demand, reloadUser shares one pending fetch among concurrent
 * callers through a CompletableSubject, and reloadUserBlockingThrottle refetches on the calling
 * thread at most once per QUOTA_RELOAD_PERIOD. Every successful fetch, and setQuotaSize, writes
 * preferences first and then pushes the value into the subject.
 */
package com.evsatro.cloudikephotos.core.user

import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.UserItem
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.dto.UserDto
import com.evsatro.cloudikephotos.core.rest.dto.toUserItem
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.rest.blockingGetUnwrap
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.CompletableSubject
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.atomic.AtomicLong

class UserManager {
    /**
     * Holds the subject of the pending reload; when it is null or already terminated, the next
     * reloadUser starts a fresh request.
     */
    @Volatile
    private var fetchBackendCompletable: CompletableSubject? = null
    @Volatile
    private var fetchBackendDisposable: Disposable? = null

    /**
     * Built on first use from the shared client and Retrofit builders, with a logging interceptor
     * at BODY level so headers and bodies are logged.
     */
    private val evsatroService: EvsatroService by lazy {
        PhotoManager.httpClientBuilder
            .addInterceptor(
                HttpLoggingInterceptor(UserNetworkCallbacks()).apply {
                    level = HttpLoggingInterceptor.Level.BODY
                }
            )
            .build()
            .let { PhotoManager.retrofitBuilder.client(it) }
            .build()
            .create(EvsatroService::class.java)
    }

    /**
     * Seeded with the cached preference value, so new subscribers get a value at once.
     */
    private val userInfoSubj: BehaviorSubject<UserDto> =
        BehaviorSubject.createDefault(PhotoManager.prefs(false).userInfo)
    /**
     * Starts at 0, so the first throttled reload always hits the backend.
     */
    private val lastQuotaUpdatedAt = AtomicLong(0)

    @Synchronized
    internal fun getRemainingStorageSize(): Long {
        reloadUserBlockingThrottle()
        // Remaining space is quotaSize minus storageSize; for example 10000 - 2500 = 7500.
        return getUserInfoFromCache().run { quotaSize - storageSize }
    }

    fun getUserInfo(): Single<UserItem> {
        Logger.main().v(TAG, "Reading user info from backend")
        return evsatroService.getUser(
            PhotoManager.token,
            PhotoManager.userId(false),
        ).subscribeOn(Schedulers.io())
            .doOnSuccess {
                Logger.main().v(TAG, "User info received from backend: $it")
                PhotoManager.prefs(false).userInfo = it
                userInfoSubj.onNext(it)
            }
            .onErrorResumeNext(UserNetworkCallbacks())
            .map { it.toUserItem() }
    }

    @Synchronized
    internal fun getUserInfoFromCache(): UserItem =
        PhotoManager.prefs(false).userInfo.toUserItem()

    fun getUserInfoObservable(): Observable<UserItem> =
        userInfoSubj.map(UserDto::toUserItem)

    fun reloadUser(): Completable {
        var result = fetchBackendCompletable
        // While a fetch is still pending, duplicate callers get the same subject back and no
        // second request is made.
        if (result == null || result.hasComplete() || result.hasThrowable()) {
            result = CompletableSubject.create()
            fetchBackendCompletable = result
            fetchBackendDisposable = evsatroService.getUser(
                PhotoManager.token,
                PhotoManager.userId(false),
            )
                .withRetry()
                .subscribeOn(Schedulers.io())
                .doOnDispose {
                    // Inside these lambdas this is the UserManager, so the lock is the same
                    // monitor used by the @Synchronized methods.
                    synchronized(this) {
                        fetchBackendCompletable = null
                    }
                }
                .subscribeBy(
                    onError = { throwable ->
                        synchronized(this) {
                            Logger.main()
                                .e(TAG, "Error reading user info from backend", throwable)
                            // The error is forwarded to everyone waiting on the shared subject,
                            // and the field is cleared so the next call retries.
                            fetchBackendCompletable?.onError(throwable)
                            fetchBackendCompletable = null
                        }
                    },
                    onSuccess = { userInfo ->
                        synchronized(this) {
                            Logger.main()
                                .v(TAG, "User info received from backend: $userInfo")
                            fetchBackendCompletable?.onComplete()
                            fetchBackendCompletable = null
                            PhotoManager.prefs(false).userInfo = userInfo
                            userInfoSubj.onNext(userInfo)
                        }
                    }
                )
        }
        return result
    }

    @Synchronized
    internal fun reloadUserBlockingThrottle() {
        // If the last update was at 1000 ms and now is 5500, then 6000 > 5500 and the call returns
        // without fetching; at exactly 6000 it fetches.
        if (lastQuotaUpdatedAt.get() + QUOTA_RELOAD_PERIOD > System.currentTimeMillis()) return
        val userInfo = try {
            evsatroService.getUser(
                PhotoManager.token,
                PhotoManager.userId(false),
            )
                .withRetry()
                .blockingGetUnwrap()
        } catch (e: UnauthorizedException) {
            // Authorization failures reach the caller, while other errors are only logged, leaving
            // the cache and the timestamp unchanged so the next call tries again.
            throw e
        } catch (e: Exception) {
            Logger.main().e(TAG, "Error reading user info from backend", e)
            null
        }
        if (userInfo != null) {
            PhotoManager.prefs(false).userInfo = userInfo
            // The throttle window restarts only after a successful fetch.
            lastQuotaUpdatedAt.set(System.currentTimeMillis())
            userInfoSubj.onNext(userInfo)
        }
    }

    @Synchronized
    internal fun setQuotaSize(quotaSize: Long, storageSize: Long) {
        val prefs = PhotoManager.prefs(false)
        // copy keeps every other field of the cached info and replaces only the two sizes.
        val userInfo = prefs.userInfo.copy(quotaSize = quotaSize, storageSize = storageSize)
        prefs.userInfo = userInfo
        // Restarting the throttle here lets getRemainingStorageSize use these values for the next
        // five seconds without a fetch.
        lastQuotaUpdatedAt.set(System.currentTimeMillis())
        userInfoSubj.onNext(userInfo)
    }

    companion object {
        private const val TAG = "PhUserMgr"
        /**
         * Milliseconds, compared against System.currentTimeMillis().
         */
        private const val QUOTA_RELOAD_PERIOD = 5000

        @JvmStatic
        fun logHttpMessage(message: String) {
            Logger.main().v(TAG, message)
        }

        @JvmStatic
        fun resumeWithCachedUserInfo(it: Throwable): Single<UserDto> {
            Logger.main().e(TAG, "Error reading user info from backend", it)
            return if (it is UnauthorizedException) {
                Single.error<UserDto>(it)
            } else {
                // Fall back to the cached user info
                val userInfo = PhotoManager.prefs(false).userInfo
                Logger.main().v(TAG, "Returning cached user info $userInfo")
                Single.just(userInfo)
            }
        }
    }
}
