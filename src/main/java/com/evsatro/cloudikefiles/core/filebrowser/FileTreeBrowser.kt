/*
 * Reads a directory tree kept in Realm and exposes its listings as observables, sorted by a chosen
 * comparator. It also seeds the root record, refreshes a directory in the background and builds
 * remote search queries. Refreshes are deduplicated through directoryReadMap, which holds at most
 * one running fetch per path. Callers share that fetch's result until it completes or fails; the
 * entry is then dropped, so the next call starts a new fetch.
 */
package com.evsatro.cloudikefiles.core.filebrowser

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileItemModel
import com.evsatro.cloudikefiles.core.filebrowser.search.QueryChainBuilder
import com.evsatro.cloudikefiles.core.filebrowser.search.SearchQueryConfig
import com.evsatro.cloudikefiles.rest.EvsatroService
import com.evsatro.cloudikelog.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import io.realm.Realm
import okhttp3.logging.HttpLoggingInterceptor

class FileTreeBrowser {

    companion object {
        const val TAG = "FsBrwsr"

        const val ROOT_DIRECTORY_PATH = "/"

        /**
         * May call copyToRealm, so it must run inside a transaction. It inserts the root (path
         * "/", empty parentPath) only when no record with that path and parentPath exists, so
         * repeated calls never duplicate it.
         */
        fun initRootTransaction(r: Realm) {
            r.where(FileItemModel::class.java).run {
                equalTo("path", ROOT_DIRECTORY_PATH)
                equalTo("parentPath", "")
            }.findFirst() ?: run {
                r.copyToRealm(FileItemModel().apply {
                    path = ROOT_DIRECTORY_PATH
                    parentPath = ""
                    reservedName = "root"
                    name = "Root"
                    isDirectory = true
                })
            }
        }

        fun sortByComparator(sort: Sort, items: List<FileItem>): List<FileItem> =
            items.sortedWith(sort.comparator)

        /**
         * Runs on the reload error path. Subscribers get the error first. The entry is then
         * removed under the same lock reloadDirectoryContent uses, so a later reload of dirPath
         * starts a new fetch instead of returning the failed subject.
         */
        fun onReloadError(
            sbj: CompletableSubject,
            browser: FileTreeBrowser,
            dirPath: String,
            e: Throwable
        ) {
            sbj.onError(e)
            synchronized(browser.directoryReadMap) {
                browser.directoryReadMap.remove(dirPath)
            }
        }
    }

    enum class Sort(
        internal val comparator: Comparator<FileItem>
    ) {
        NO_SORTING(ComparatorFactory.noSorting()),
        NAME_ASC_DIR_FIRST(ComparatorFactory.byNameAscDirFirst()),
        TYPE_ASC_DIR_FIRST(ComparatorFactory.byTypeAscDirFirst()),
        MODIFIED_DESC_DIR_FIRST(ComparatorFactory.byModifiedDescDirFirst()),
        SIZE_DESC_DIR_FIRST(ComparatorFactory.bySizeDescDirFirst()),
        CREATED_DESC_DIR_FIRST(ComparatorFactory.byCreatedDescDirFirst()),
        CREATED_ASC_DIR_FIRST(ComparatorFactory.byCreatedAscDirFirst())
    }

    // One running reload per directory; the entry is removed when the reload ends.
    private val directoryReadMap = mutableMapOf<String, Pair<Completable, Disposable>>()

    internal val emptyDirectoryRead: Subject<Unit> = PublishSubject.create()

    /**
     * Built once, on first access. A BODY-level logging interceptor is added to the client builder
     * taken from FileManager.manager, so full request and response bodies are written to the main
     * logger under TAG.
     */
    internal val evsatroService: EvsatroService by lazy {
        FileManager.manager.retrofitBuilder
            .client(
                FileManager.manager.httpClientBuilder
                    .addInterceptor(HttpLoggingInterceptor { Logger.main().v(TAG, it) }.apply {
                        level = HttpLoggingInterceptor.Level.BODY
                    })
                    .build(),
            )
            .build()
            .create(EvsatroService::class.java)
    }

    internal fun initRoot() {
        FileManager.manager.realmInstance.use { r ->
            r.executeTransaction { initRootTransaction(it) }
        }
    }

    fun getDirectoryContentObservable(
        dirPath: String,
        sort: Sort = Sort.NO_SORTING
    ): Observable<List<FileItem>> =
        Observable.create(DirectoryContentOnSubs(dirPath)).map { items ->
            sortByComparator(sort, items)
        }

    /**
     * Callers reloading the same dirPath while a fetch runs get the same subject. For example, two
     * callers reloading "/docs" at once share one request and both finish together.
     */
    fun reloadDirectoryContent(dirPath: String): Completable =
        synchronized(directoryReadMap) {
            // The fetch is subscribed here on the io scheduler, so it starts even if the caller
            // never subscribes. The subject relays its single outcome to every holder.
            directoryReadMap.getOrPut(dirPath) {
                val sbj = CompletableSubject.create()
                sbj to
                        Completable.create(FetchDirectoryContentOnSubs(dirPath))
                            .subscribeOn(Schedulers.io())
                            .subscribe(
                                {
                                    sbj.onComplete()
                                    // The lock is taken again because this runs later on an io
                                    // thread, outside the synchronized block that created the
                                    // entry.
                                    synchronized(directoryReadMap) {
                                        directoryReadMap.remove(dirPath)
                                    }
                                },
                                { error -> onReloadError(sbj, this, dirPath, error) },
                            )
            }.first
        }

    // SEARCH
    fun search(
        queryStringSource: Observable<String>,
        searchPath: String,
        types: List<FileItem.IconType>? = null,
        allDates: Long? = null,
        todayDate: Long? = null,
        startDate: Long? = null,
        endDate: Long? = null,
        queryConfig: SearchQueryConfig = SearchQueryConfig()
    ): Observable<List<FileItem>> {
        // The token is read when search is called, and types are reduced to their keys before
        // building the chain.
        return QueryChainBuilder.build(
            queryStringSource,
            searchPath,
            types?.map { it.key },
            allDates, todayDate, startDate, endDate,
            FileManager.manager.token,
            evsatroService,
            queryConfig
        )
    }
}
