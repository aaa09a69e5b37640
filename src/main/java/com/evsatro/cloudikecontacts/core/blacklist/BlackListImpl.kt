/*
 * Keeps a local list of accounts with enabled flags and publishes it as a stream. Reload fetches
 * accounts through contactAccountRepository and saves them with dataBaseRepository, while the list
 * that subscribers see comes only from the database's own account observable, mapped and pushed
 * into a BehaviorSubject. The enable setters start their writes at once on the io scheduler and
 * report through a CompletableSubject, so a caller may subscribe late and still get the result.
 * Work started by reload and the setters is held in one CompositeDisposable, which clearResources
 * clears, failing unfinished results with CancellationException.
 */
package com.evsatro.cloudikecontacts.core.blacklist

import com.evsatro.cloudikecontacts.core.data.dto.AccountItem
import com.evsatro.cloudikecontacts.core.data.entity.AccountEntity
import com.evsatro.cloudikecontacts.core.repositories.ContactAccountRepository
import com.evsatro.cloudikecontacts.core.repositories.DataBaseRepository
import com.evsatro.cloudikephotos.core.utils.logger.LoggerWrapper
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import java.util.concurrent.CancellationException
import javax.inject.Inject

class BlackListImpl @Inject constructor(
    private val logger: LoggerWrapper,
    private val contactAccountRepository: ContactAccountRepository,
    private val dataBaseRepository: DataBaseRepository,
) : BlackList {

    companion object {
        private const val TAG = "BlackListImpl"
    }

    /**
     * Holds the subscriptions of reload and the enable setters so that clearResources can cancel
     * them together.
     */
    @Volatile
    private var disposable: CompositeDisposable = CompositeDisposable()

    /**
     * The result shared by concurrent reload callers; null or a terminated subject means no load
     * is pending. It is assigned only under the instance lock.
     */
    @Volatile
    private var reloadCompletable: CompletableSubject? = null

    /**
     * Starting from an empty list means a subscriber gets a value at once, even before the
     * database has emitted; after that, each new subscriber gets the latest list.
     */
    private val accountListSubject: BehaviorSubject<List<AccountItem>> =
        BehaviorSubject.createDefault(emptyList())

    /**
     * Exposed as a plain Observable, so callers receive lists without being handed the subject's
     * onNext.
     */
    private val accountListObservable: Observable<List<AccountItem>> = accountListSubject

    /**
     * This subscription is made at construction and lasts for the object's lifetime, across
     * logouts: the library keeps one black list for the process, so the next user's accounts
     * reach the list through it too.
     */
    private val fetchAccountListDisposable: Disposable =
        dataBaseRepository.getAccountListObservable()
            .map { list -> toAccountItems(list) }
            .subscribe(::publishAccountList)

    /**
     * Stored accounts are deleted before pending work is dropped.
     */
    override fun clearResources(): Completable =
        Completable.create { emitter ->
            dataBaseRepository.deleteAll()
            // Nothing here runs until the Completable is subscribed, and an exception from
            // deleteAll goes to onError, which skips this step. clear() disposes each pending
            // operation, whose doOnDispose fails its result with CancellationException, and it
            // leaves the container usable for later calls.
            disposable.clear()
            emitter.onComplete()
        }

    override fun getAccountListObservable(): Observable<List<AccountItem>> =
        accountListObservable

    // Callers share the pending reload until it has completed or failed
    override fun reload(): Completable =
        synchronized(this) {
            // If caller A starts a load and caller B calls before it ends, B gets A's subject;
            // once the field is null or the subject has terminated, the next call starts a fresh
            // load.
            if (reloadCompletable == null || reloadCompletable?.hasComplete() == true || reloadCompletable?.hasThrowable() == true) {
                reloadCompletable = CompletableSubject.create()

                // contactAccountRepository is the source of the Single. The fetched accounts are
                // saved and then dropped, so the subject reports only completion or failure, and
                // the published list changes only through the database observable.
                disposable.add(
                    Single.create(contactAccountRepository).doOnSuccess(::saveAccounts).ignoreElement()
                        .subscribeOn(Schedulers.io())
                        .doFinally {
                            // doFinally runs after the callbacks below and also on disposal. On
                            // disposal doOnDispose runs first, so the subject is failed with
                            // CancellationException before the field is cleared.
                            synchronized(this) {
                                reloadCompletable = null
                            }
                        }
                        .doOnDispose { reloadCompletable?.onError(CancellationException()) }
                        .subscribeBy(
                            { t ->
                                logger.logE(TAG, "Error when account list reload", t)
                                // Every caller that was handed this subject receives the same
                                // error.
                                reloadCompletable?.onError(t)

                                synchronized(this) {
                                    reloadCompletable = null
                                }
                            },
                            {
                                logger.logV(TAG, "List reload has been completed")
                                // Completes the subject for every caller that shared this load.
                                reloadCompletable?.onComplete()

                                synchronized(this) {
                                    reloadCompletable = null
                                }
                            }
                        )
                )
            }

            // Every reset to null takes this same lock, and the callbacks run on the io thread, so
            // the field cannot be cleared between the check above and this read.
            reloadCompletable!!
        }

    /**
     * The write starts at once rather than on subscription. The returned subject keeps its
     * terminal event, so a caller that subscribes after the write has finished still gets
     * completion or the error.
     */
    override fun setAccountEnabled(accountId: String, isEnabled: Boolean): Completable {
        val completableSubject = CompletableSubject.create()

        disposable.add(
            Completable
                .create { emitter ->
                    dataBaseRepository.setAccountEnabledById(accountId, isEnabled)
                    emitter.onComplete()
                }
                .subscribeOn(Schedulers.io())
                .doOnDispose { completableSubject.onError(CancellationException()) }
                .subscribeBy(
                    { t ->
                        logger.logE(TAG, "Error setting account enabled=$isEnabled, $accountId", t)

                        // An exception from the repository call is caught by Completable.create
                        // and arrives here, so it is logged and forwarded to the caller.
                        completableSubject.onError(t)
                    },
                    { completableSubject.onComplete() }
                )
        )

        return completableSubject
    }

    override fun setAccountsEnabledByAccountType(
        isEnabled: Boolean,
        accountTypes: List<String>
    ): Completable {
        val completableSubject = CompletableSubject.create()

        disposable.add(
            Completable
                .create { emitter ->
                    dataBaseRepository.setAccountsEnabledByAccountType(
                        isEnabled,
                        accountTypes
                    )

                    // Because this is inside the create block, the message appears only after the
                    // repository call has returned without throwing.
                    logger.logV(
                        TAG,
                        "All accounts with ids $accountTypes had enabled=$isEnabled"
                    )
                    emitter.onComplete()
                }
                .subscribeOn(Schedulers.io())
                .doOnDispose { completableSubject.onError(CancellationException()) }
                .subscribeBy(
                    { t ->
                        logger.logE(
                            TAG,
                            "Error setting accounts accounts with ids $accountTypes enabled=$isEnabled",
                            t
                        )

                        completableSubject.onError(t)
                    },
                    { completableSubject.onComplete() }
                )
        )

        return completableSubject
    }

    /**
     * The same start-now, report-through-subject pattern as setAccountEnabled, applied to every
     * stored account at once.
     */
    override fun setAllAccountsEnabled(isEnabled: Boolean): Completable {
        val completableSubject = CompletableSubject.create()

        disposable.add(
            Completable
                .create { emitter ->
                    dataBaseRepository.setAllAccountsEnabled(isEnabled)

                    logger.logV(TAG, "All accounts enabled=$isEnabled")
                    emitter.onComplete()
                }
                .subscribeOn(Schedulers.io())
                .doOnDispose { completableSubject.onError(CancellationException()) }
                .subscribeBy(
                    { t ->
                        logger.logE(TAG, "Error setting accounts enabled=$isEnabled", t)

                        completableSubject.onError(t)
                    },
                    { completableSubject.onComplete() }
                )
        )

        return completableSubject
    }

    /**
     * Runs on the io thread inside doOnSuccess; if it throws, the reload fails and the error
     * reaches the shared reload subject.
     */
    private fun saveAccounts(accounts: List<AccountItem>) {
        dataBaseRepository.saveAccounts(accounts)
    }

    /**
     * Called for each list the database observable emits, on the thread that observable emits on.
     */
    private fun publishAccountList(accounts: List<AccountItem>) {
        accountListSubject.onNext(accounts)
    }

}

/**
 * Maps each entity in order, so an empty entity list publishes an empty list.
 */
private fun toAccountItems(entities: List<AccountEntity>): List<AccountItem> {
    return entities.map { e -> e.toAccountItem() }
}
