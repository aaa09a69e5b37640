/*
 * Runs remote file operations (create folder, create and delete link, delete, multi-delete,
 * rename, move, copy) and tracks each one per path in an OperationBuffer. The single-item methods
 * other than getStreamLink first look for an unfinished operation on the same path and return its
 * shared result. Otherwise they register a new entry holding a SingleSubject and start the request
 * at once. subscribeOnOperationLogic turns the HTTP response into a FileItem, either directly or
 * by waiting on a server task. It then marks the buffer entry done, updates offline and cache
 * records, reloads affected folders and only after that completes the subject. Server error codes
 * are mapped to domain exceptions according to OperationType.
 */
package com.evsatro.cloudikefiles.core.operation

import android.annotation.SuppressLint
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationBase
import com.evsatro.cloudikefiles.core.dto.OperationContainer
import com.evsatro.cloudikefiles.core.dto.OperationCopy
import com.evsatro.cloudikefiles.core.dto.OperationCreate
import com.evsatro.cloudikefiles.core.dto.OperationDelete
import com.evsatro.cloudikefiles.core.dto.OperationLink
import com.evsatro.cloudikefiles.core.dto.OperationMove
import com.evsatro.cloudikefiles.core.dto.OperationRename
import com.evsatro.cloudikefiles.core.entity.FileCacheModel
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.exception.AlreadyExistsException
import com.evsatro.cloudikefiles.core.exception.CopyToSubfolderException
import com.evsatro.cloudikefiles.core.exception.InvalidFileNameException
import com.evsatro.cloudikefiles.core.exception.MoveToSubfolderException
import com.evsatro.cloudikefiles.core.exception.SameFolderException
import com.evsatro.cloudikefiles.rest.EvsatroService
import com.evsatro.cloudikefiles.rest.dto.FileFromTo
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import com.evsatro.cloudikefiles.rest.dto.FileMultiDeleteReq
import com.evsatro.cloudikefiles.rest.dto.FileRenameReq
import com.evsatro.cloudikefiles.rest.dto.FolderCreateReq
import com.evsatro.cloudikefiles.rest.dto.FolderDeleteReq
import com.evsatro.cloudikefiles.rest.dto.LinkCreateReq
import com.evsatro.cloudikefiles.rest.dto.LinkDeleteReq
import com.evsatro.cloudikefiles.rest.dto.TaskStatusLocation
import com.evsatro.cloudikefiles.rest.withRetry
import com.evsatro.cloudikefiles.util.checkFileName
import com.evsatro.cloudikefiles.util.logDivider
import com.evsatro.cloudikefiles.util.safeParentPath
import com.evsatro.cloudikefiles.util.safePathEnd
import com.evsatro.cloudikelog.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.net.HttpURLConnection.HTTP_ACCEPTED
import java.net.HttpURLConnection.HTTP_CONFLICT
import java.net.HttpURLConnection.HTTP_FORBIDDEN
import java.net.HttpURLConnection.HTTP_OK
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Response

class FileOperations {

    /**
     * Created once, on first access. The logging interceptor is added to the builder obtained from
     * FileManager.manager.httpClientBuilder, and the built client is given to the Retrofit builder
     * to create the service interface.
     */
    internal val evsatroService: EvsatroService by lazy {
        FileManager.manager.httpClientBuilder.apply {
            addInterceptor(HttpLoggingInterceptor {
                // BODY level sends full request and response bodies to the verbose log under TAG.
                Logger.main().v(TAG, it)
            }.apply { level = HttpLoggingInterceptor.Level.BODY })
        }.build().let {
            FileManager.manager.retrofitBuilder.client(it).build()
        }.create(EvsatroService::class.java)
    }

    /**
     * Maps a path to its latest OperationContainer. Every public operation method except
     * getStreamLink writes here, and the subscribe callbacks mark entries done.
     */
    private val operationBuffer = OperationBuffer()

    /**
     * Calls copyBuffer on every read; nothing is cached in this property.
     */
    internal val copyOfOperations
        get() = operationBuffer.copyBuffer()

    /**
     * Returns the operation whether or not it is done, or null when the buffer has no entry for
     * the path.
     */
    internal fun getOperation(path: String): OperationBase? = operationBuffer[path]?.operation

    /**
     * Exposes the buffer's changeSubject directly, with no transformation.
     */
    internal val operationListChangeObservable: Observable<Unit> = operationBuffer.changeSubject

    /**
     * Does not touch the operation buffer. It requests the file's metadata with the third argument
     * set to true, retries through withRetry, and delivers downloadUrl on the main thread.
     */
    @Synchronized
    fun getStreamLink(fileItem: FileItem): Single<String> {
        val log = Logger.main()
        log.v(TAG, "getStreamLink $fileItem")
        return evsatroService.getFile(FileManager.manager.token, fileItem.path, true)
            .subscribeOn(Schedulers.io())
            .withRetry()
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.downloadUrl }
    }

    @Synchronized
    fun createDirectory(path: String, modifiedAt: Long): Single<FileItem> {
        Logger.main().v(
            TAG,
            "Start create directory operation\n" +
                    "   directory path - '$path'\n" +
                    "   modified at - $modifiedAt\n" +
                    logDivider
        )

        // Only the last path segment is validated. A non-null result from checkFileName fails the
        // Single before any buffer entry or request is made.
        val folderName = File(path).name
        folderName.checkFileName()?.let {
            val exception = InvalidFileNameException(it, null, null, folderName)
            return Single.error(exception)
        }

        // The lookup is by path only, so an unfinished operation of any kind on this path, such as
        // a pending rename, is returned in place of starting the create.
        operationBuffer[path]?.let { container ->
            if (!container.operation.done) {
                Logger.main().v(
                    TAG,
                    "Create directory operation for this path already exists" +
                            "   path - '$path'\n" +
                            logDivider
                )
                return container.single
            }
        }
        // Callers and any later duplicate calls receive this subject. It is completed only from
        // the subscribe callbacks in subscribeOnOperationLogic.
        val subjectSingle: SingleSubject<FileItem> = SingleSubject.create()
        // The same timestamp is sent as both the creation and the modification time.
        val req = FolderCreateReq(path = path, createdAt = modifiedAt, modifiedAt = modifiedAt)

        // Registered before the request starts, so a concurrent call for this path finds the
        // pending entry.
        operationBuffer.set(
            path,
            wrap(OperationCreate(path), subjectSingle)
        )

        // CREATE_DIRECTORY lets a 403 be reported as AlreadyExistsException. Only the parent
        // folder is reloaded afterwards.
        return subscribeOnOperationLogic(
            path = path,
            single = evsatroService.createFolder(FileManager.manager.token, req),
            subjectSingle = subjectSingle,
            invalidatePaths = setOf(path.safeParentPath()),
            operationType = OperationType.CREATE_DIRECTORY
        )
    }

    @Synchronized
    fun createLink(fileItem: FileItem): Single<FileItem> {
        Logger.main().v(
            TAG,
            "Start create link operation\n" +
                    "   for file item - $fileItem\n" +
                    logDivider
        )
        // No operationType is passed below, so any HTTP error reaches the caller unwrapped.
        val path = fileItem.path
        operationBuffer[path]?.let { container ->
            if (!container.operation.done) {
                Logger.main().v(
                    TAG,
                    "Create link operation for this path already exists" +
                            "   path - '$path'\n" +
                            logDivider
                )
                return container.single
            }
        }
        val subjectSingle: SingleSubject<FileItem> = SingleSubject.create()

        operationBuffer.set(
            path,
            wrap(OperationLink(path), subjectSingle)
        )

        return subscribeOnOperationLogic(
            path = path,
            single = evsatroService.createLink(
                FileManager.manager.token,
                LinkCreateReq(path = path)
            ),
            subjectSingle = subjectSingle,
            invalidatePaths = setOf(path.safeParentPath())
        )
    }

    @Synchronized
    fun deleteLink(fileItem: FileItem): Single<FileItem> {
        Logger.main().v(
            TAG,
            "Start delete link operation\n" +
                    "   for file item - $fileItem\n" +
                    logDivider
        )
        val path = fileItem.path
        operationBuffer[path]?.let { container ->
            if (!container.operation.done) {
                Logger.main().v(
                    TAG,
                    "Delete link operation for this path already exists" +
                            "   path - '$path'\n" +
                            logDivider
                )
                return container.single
            }
        }
        val subjectSingle: SingleSubject<FileItem> = SingleSubject.create()

        // The buffer records link removal as an OperationDelete, the same type that delete uses.
        operationBuffer.set(
            path,
            wrap(OperationDelete(path), subjectSingle)
        )

        return subscribeOnOperationLogic(
            path = path,
            single = evsatroService.deleteLink(
                FileManager.manager.token,
                LinkDeleteReq(path = path)
            ),
            subjectSingle = subjectSingle,
            invalidatePaths = setOf(path.safeParentPath())
        )
    }

    /**
     * @param onlyEmpty Flag to delete only folder without inner files or folders.
     * @param withoutTrash Flag to delete item without trash ability.
     */
    @Synchronized
    fun delete(
        fileItem: FileItem,
        onlyEmpty: Boolean = false,
        withoutTrash: Boolean = false
    ): Single<FileItem> {
        Logger.main().v(
            TAG,
            "Start delete operation" +
                    "\n   onlyEmpty - $onlyEmpty" +
                    "\n   withoutTrash - $withoutTrash" +
                    "\n   for file item - $fileItem" +
                    "\n${logDivider}"
        )
        val path = fileItem.path
        operationBuffer[path]?.let { container ->
            if (!container.operation.done) {
                Logger.main().v(
                    TAG,
                    "Delete operation for this path already exists" +
                            "   path - '$path'\n" +
                            logDivider
                )
                return container.single
            }
        }
        val subjectSingle: SingleSubject<FileItem> = SingleSubject.create()
        val req = FolderDeleteReq(path = path, onlyEmpty = onlyEmpty, withoutTrash = withoutTrash)

        operationBuffer.set(
            path,
            wrap(OperationDelete(path), subjectSingle)
        )

        // deleteOffline makes the success path remove this path's offline and cache records
        // instead of reassigning them.
        return subscribeOnOperationLogic(
            path = path,
            single = evsatroService.delete(FileManager.manager.token, req),
            subjectSingle = subjectSingle,
            invalidatePaths = setOf(path.safeParentPath()),
            deleteOffline = true
        )
    }

    /**
     * @param onlyEmpty Flag to delete only folder without inner files or folders.
     * @param withoutTrash Flag to delete item without trash ability.
     */
    @Synchronized
    fun multiDelete(
        fileItems: List<FileItem>,
        onlyEmpty: Boolean = false,
        withoutTrash: Boolean = false
    ): Completable {
        Logger.main().v(
            TAG,
            "Start multiple delete operation for file item list(${fileItems.size})" +
                    "   onlyEmpty - $onlyEmpty" +
                    "\n   withoutTrash - $withoutTrash" +
                    "\n   for file items:\n" +
                    fileItems.mapIndexed { index, fileItem ->
                        "   ${index + 1}. $fileItem" +
                                "\n${logDivider}\n"
                    }.joinToString("")
        )
        // One subject is shared by every path, so all their buffer entries resolve together with
        // the single result of the batch task.
        val paths: List<String> = fileItems.map { it.path }
        val subjectSingle: SingleSubject<FileItem> = SingleSubject.create()
        val req = FileMultiDeleteReq(path = paths, onlyEmpty = onlyEmpty, withoutTrash = withoutTrash)

        // Unlike the single-item methods, no check for an unfinished operation on these paths is
        // made before the new entries are set.
        paths.forEach { path ->
            operationBuffer.set(
                path,
                wrap(OperationDelete(path), subjectSingle)
            )
        }

        val singleEvent = evsatroService.multiDelete(FileManager.manager.token, req)
        // Collected into a set, so when safeParentPath gives the same folder for several items,
        // that folder is reloaded only once.
        val foldersToRefresh = paths.map { it.safeParentPath() }.toSet()

        // ignoreElement drops the FileItem emitted by the task, so callers only learn whether the
        // batch succeeded or failed.
        return subscribeOnDirectoryMultiOperationLogic(
            paths = paths,
            single = singleEvent,
            subjectSingle = subjectSingle,
            invalidatePaths = foldersToRefresh,
            deleteOffline = true
        )
            .ignoreElement()
    }

    @Synchronized
    fun rename(
        fileItem: FileItem,
        newName: String
    ): Single<FileItem> {
        Logger.main().v(
            TAG,
            "Start rename operation" +
                    "\n   rename from - '${fileItem.path.substringAfterLast('/', fileItem.path)}'" +
                    "\n   rename to   - '$newName'" +
                    "\n   for file item - $fileItem" +
                    "\n${logDivider}"
        )
        val path = fileItem.path
        // The new name is validated before the pending-operation check, so an invalid name fails
        // even while another operation on the path is running.
        newName.checkFileName()?.let {
            val exception = InvalidFileNameException(it, null, null, newName)
            return Single.error(exception)
        }
        operationBuffer[path]?.let { container ->
            if (!container.operation.done) {
                Logger.main().v(
                    TAG,
                    "Rename operation for this path already exists" +
                            "   path - '$path'\n" +
                            logDivider
                )
                return container.single
            }
        }
        // This is the expected location after the rename: the parent folder of path, passed
        // through safePathEnd, followed by newName. It is used to move the offline and cache
        // records.
        val pathToNewName = path.safeParentPath().safePathEnd() + newName

        val subjectSingleNew = SingleSubject.create<FileItem>()
        val req = FileRenameReq(path = path, newName = newName)
        operationBuffer.set(
            path,
            wrap(OperationRename(path, newName), subjectSingleNew)
        )

        // The buffer entry stays keyed by the old path. RENAME maps a 403 to
        // AlreadyExistsException.
        return subscribeOnOperationLogic(
            path = path,
            single = evsatroService.rename(FileManager.manager.token, req),
            subjectSingle = subjectSingleNew,
            invalidatePaths = setOf(path.safeParentPath()),
            offlineInstead = path to pathToNewName,
            operationType = OperationType.RENAME
        )
    }

    @Synchronized
    fun move(
        fileItem: FileItem,
        destinationFolder: String,
        overwrite: Boolean = true
    ): Single<FileItem> {
        Logger.main().v(
            TAG,
            "Start move operation" +
                    "\n   move from - '${fileItem.path}'" +
                    "\n   move to   - '$destinationFolder'" +
                    "\n   overwrite - $overwrite" +
                    "\n   for file item - $fileItem" +
                    "\n${logDivider}"
        )
        val path = fileItem.path
        operationBuffer[path]?.let { container ->
            if (!container.operation.done) {
                Logger.main().v(
                    TAG,
                    "Move operation for this path already exists" +
                            "   path - '$path'\n" +
                            logDivider
                )
                return container.single
            }
        }
        val subjectSingle = SingleSubject.create<FileItem>()
        val destination = FileFromTo(path, destinationFolder, overwrite)
        val fileName = File(path).name
        // The moved item keeps its file name, so its expected new path is destinationFolder passed
        // through safePathEnd, followed by that name.
        val pathToNewName = destinationFolder.safePathEnd() + fileName

        operationBuffer.set(
            path = path,
            container = wrap(OperationMove(path, destinationFolder), subjectSingle)
        )

        // Both the source's parent and the destination folder are reloaded. A 409 becomes
        // SameFolderException and a 424 becomes MoveToSubfolderException.
        return subscribeOnOperationLogic(
            path = path,
            single = evsatroService.move(FileManager.manager.token, destination),
            subjectSingle = subjectSingle,
            invalidatePaths = setOf(
                path.safeParentPath(),
                destinationFolder
            ),
            offlineInstead = fileItem.path to pathToNewName,
            operationType = OperationType.MOVE
        )
    }

    @Synchronized
    fun copy(
        fileItem: FileItem,
        destinationFolder: String,
        overwrite: Boolean = true
    ): Single<FileItem> {
        Logger.main().v(
            TAG,
            "Start copy operation" +
                    "\n   copy from - '${fileItem.path}'" +
                    "\n   copy to   - '$destinationFolder'" +
                    "\n   overwrite - $overwrite" +
                    "\n   for file item - $fileItem" +
                    "\n${logDivider}"
        )
        val path = fileItem.path
        operationBuffer[path]?.let { container ->
            if (!container.operation.done) {
                Logger.main().v(
                    TAG,
                    "Copy operation for this path already exists" +
                            "   path - '$path'\n" +
                            logDivider
                )
                return container.single
            }
        }
        val subjectSingle: SingleSubject<FileItem> = SingleSubject.create()
        val destination = FileFromTo(path, destinationFolder, overwrite)

        operationBuffer.set(
            path = path,
            container = wrap(OperationCopy(path, destinationFolder), subjectSingle)
        )

        // No offlineInstead is given, so offline and cache records stay with the source path. A
        // 424 becomes CopyToSubfolderException.
        return subscribeOnOperationLogic(
            path = path,
            single = evsatroService.copy(FileManager.manager.token, destination),
            subjectSingle = subjectSingle,
            invalidatePaths = setOf(
                path.safeParentPath(),
                destinationFolder
            ),
            operationType = OperationType.COPY
        )
    }

    /**
     * Both delegate to OperationBuffer.purgeDone, one for a set of paths and one for a single
     * path.
     */
    internal fun purgeDoneOperations(pathList: Set<String>) = operationBuffer.purgeDone(pathList)
    internal fun purgeDoneOperation(nodePath: String) = operationBuffer.purgeDone(nodePath)

    // The task id is taken from the last segment of the location path
    private fun getTaskIdFromLocation(location: String): String =
        location.trimEnd('/', ' ').let { it.substring(it.lastIndexOf('/') + 1) }

    /**
     * The request is subscribed at once and the Disposable is dropped. The function returns
     * subjectSingle, so the work runs whether or not the caller subscribes, and a late subscriber
     * still receives the terminal event the subject holds.
     */
    @SuppressLint("CheckResult")
    private fun subscribeOnOperationLogic(
        path: String,
        single: Single<Response<ResponseBody>>,
        subjectSingle: SingleSubject<FileItem>,
        invalidatePaths: Set<String>,
        offlineInstead: Pair<String, String>? = null,
        deleteOffline: Boolean = false,
        operationType: OperationType? = null
    ): Single<FileItem> =
        single
            .subscribeOn(Schedulers.io())
            .withRetry()
            .flatMap<FileItem> { response ->
                val gson = Gson()

                // The body is read as text once here and then parsed as whichever JSON type the
                // status code calls for.
                val content = response.body()?.string()
                when (response.code()) {
                    HTTP_OK -> {
                        val metadata: FileMetadata = gson.fromJson(
                            content,
                            object : TypeToken<FileMetadata>() {}.type
                        )
                        // A 200 carries the final item metadata, so the result is built without
                        // waiting.
                        Single.just(FileItem.buildItem(null, metadata.path, metadata))
                    }
                    HTTP_ACCEPTED -> {
                        val result: TaskStatusLocation = gson.fromJson(
                            content,
                            object : TypeToken<TaskStatusLocation>() {}.type
                        )
                        // A 202 means the server runs the operation as a task. The last segment of
                        // the location becomes the task id, TaskAwaitHelper's result becomes the
                        // operation result, and its errors also go through wrapException.
                        TaskAwaitHelper.waitForTask(getTaskIdFromLocation(result.location))
                            .onErrorResumeNext { throwable ->
                                val wrappedException =
                                    wrapException(operationType, throwable, path)
                                Single.error(wrappedException)
                            }
                    }
                    else -> {
                        // Any other status, including other 2xx codes, becomes an HttpException
                        // and is mapped according to the operation type.
                        val wrappedException =
                            wrapException(operationType, HttpException(response), path)
                        Single.error(wrappedException)
                    }
                }
            }
            .subscribe({
                // No observeOn is applied, so this callback and its Realm queries do not run on
                // the main thread.
                var updatedFileItem = it
                // Marked done before the subject emits, so code reacting to the result finds no
                // pending operation for this path.
                operationBuffer.setDone(path)

                // Deletion drops the records. Otherwise only the second element of offlineInstead,
                // the new path, is used.
                if (deleteOffline) {
                    FileManager.offline.removeFile(path)
                    FileManager.cache.removeCacheModel(path)
                } else offlineInstead?.let { (_, newPath) ->
                    val isOfflineReassigned = FileManager.offline.reassignOfflineItem(
                        newPath,
                        updatedFileItem
                    )

                    // Only when reassignOfflineItem moved an offline record to the new path is the
                    // item re-read from Realm by remotePath to carry offline state. An inspector
                    // run is then started to check that file.
                    if (isOfflineReassigned) {
                        // refresh the file item to have up-to-date offline info
                        FileManager.manager.realmInstance.use { realm ->
                            val modelQuery = realm.where(FileOfflineModel::class.java)
                                .equalTo(
                                    "remotePath",
                                    updatedFileItem.path
                                )
                            modelQuery.findFirst()?.let { model ->
                                updatedFileItem = FileItem.fromItemAndOffline(updatedFileItem, model)
                            }
                        }

                        Logger.main()
                            .v(
                                TAG,
                                "Start one inspector to check reassigned offline file $updatedFileItem"
                            )
                        FileManager.offline.workerManager.startOneInspector()
                    }

                    // reassignCacheModel is the left operand, so it runs on every rename or move
                    // success. The cache re-read happens only when the offline refresh above did
                    // not already update the item.
                    if (FileManager.cache.reassignCacheModel(
                            newPath,
                            updatedFileItem
                        ) && !isOfflineReassigned
                    ) {
                        // refresh the file item to have up-to-date cache info
                        FileManager.manager.realmInstance.use { realm ->
                            val modelQuery = realm.where(FileCacheModel::class.java)
                                .equalTo(
                                    "path",
                                    updatedFileItem.path
                                )
                            modelQuery.findFirst()?.let { model ->
                                updatedFileItem = FileItem.fromItemAndCache(updatedFileItem, model)
                            }
                        }
                    }
                }
                // Folders are reloaded before the subject emits, on success and on failure alike.
                invalidatePaths.forEach { path ->
                    FileManager.browser.reloadDirectoryContent(path)
                }
                subjectSingle.onSuccess(updatedFileItem)
            }, { throwable ->
                Logger.main().w(TAG, "Operation failed")
                // The error is handed to setDone along with the path, so the entry records the
                // failure as well as completion.
                operationBuffer.setDone(path, throwable)

                invalidatePaths.forEach { invalidationPath ->
                    FileManager.browser.reloadDirectoryContent(invalidationPath)
                }
                // On failure, if an offline record exists at the expected new path, an inspector
                // run is started to verify it.
                offlineInstead?.let { (_, offlinePath) ->
                    if (FileManager.offline.hasOfflineModel(offlinePath)) {
                        Logger.main().v(
                            TAG,
                            "Start one inspector to check offline file $offlinePath"
                        )
                        FileManager.offline.workerManager.startOneInspector()
                    }
                }
                // Emitted last, after the buffer, folders and offline state have been updated.
                subjectSingle.onError(throwable)
            })
            .let { subjectSingle }

    /**
     * Uses the same subscribe-and-return-subject pattern as subscribeOnOperationLogic. Here,
     * though, the endpoint returns the task location directly, there is no status-code branching,
     * TaskStatusMultiDeleteOnSubs produces the result, and errors are not passed through
     * wrapException.
     */
    @SuppressLint("CheckResult")
    private fun subscribeOnDirectoryMultiOperationLogic(
        paths: List<String>,
        single: Single<TaskStatusLocation>,
        subjectSingle: SingleSubject<FileItem>,
        invalidatePaths: Set<String>,
        deleteOffline: Boolean = false
    ): Single<FileItem> =
        single
            .subscribeOn(Schedulers.io())
            .withRetry()
            .flatMap { taskStatusLocation ->
                Single.create(
                    TaskStatusMultiDeleteOnSubs(getTaskIdFromLocation(taskStatusLocation.location))
                )
            }
            .subscribeBy(
                onError = { throwable ->
                    operationBuffer.setDone(paths, throwable)

                    invalidatePaths.forEach { path ->
                        FileManager.browser.reloadDirectoryContent(path)
                    }

                    subjectSingle.onError(throwable)
                },
                onSuccess = {
                    operationBuffer.setDone(paths)

                    if (deleteOffline) {
                        // Offline and cache entries are removed here. Invalidation covers each
                        // distinct parent folder once.
                        paths.forEach { path ->
                            FileManager.offline.removeFile(path)
                            FileManager.cache.removeCacheModel(path)
                        }
                    }

                    invalidatePaths.forEach { path ->
                        FileManager.browser.reloadDirectoryContent(path)
                    }
                    subjectSingle.onSuccess(it)
                }
            )
            .let { subjectSingle }

    /**
     * Only HttpException codes are mapped, and only for matching operation types; in every other
     * case the same throwable is returned. For example, a 403 during RENAME becomes
     * AlreadyExistsException, while a 403 from createLink, which passes no type, is returned as
     * is.
     */
    private fun wrapException(
        operationType: OperationType?,
        throwable: Throwable,
        path: String
    ): Throwable {
        if (throwable !is HttpException) {
            return throwable
        }
        return when (throwable.code()) {
            HTTP_FORBIDDEN -> {
                if (operationType == OperationType.RENAME || operationType == OperationType.CREATE_DIRECTORY) {
                    AlreadyExistsException(
                        "Folder/File with the same name already exists. Source - '$path'",
                        throwable,
                        path
                    )
                } else {
                    throwable
                }
            }
            HTTP_CONFLICT -> {
                if (operationType == OperationType.MOVE) {
                    SameFolderException(
                        "Can't move to the same folder. Source - '$path'",
                        throwable,
                        path
                    )
                } else {
                    throwable
                }
            }
            // 424 is matched as a literal because HttpURLConnection defines no constant for it.
            424 -> {
                when (operationType) {
                    OperationType.MOVE -> {
                        MoveToSubfolderException(
                            "Can't move folder to its child folder. Source - '$path'",
                            throwable,
                            path
                        )
                    }
                    OperationType.COPY -> {
                        CopyToSubfolderException(
                            "Can't copy folder to its child folder. Source - '$path'",
                            throwable,
                            path
                        )
                    }
                    else -> {
                        throwable
                    }
                }
            }
            else -> throwable
        }
    }

    companion object {
        private const val TAG = "FsOperations"

        /**
         * Used only to choose the error mapping in wrapException. Operations with no mapped errors
         * pass null instead.
         */
        enum class OperationType {
            CREATE_DIRECTORY,
            RENAME,
            MOVE,
            COPY
        }

        /**
         * Pairs the buffered operation with the single that later callers for the same path
         * receive from the pending check.
         */
        private fun wrap(base: OperationBase, single: Single<FileItem>) = OperationContainer(
            operation = base,
            single = single
        )
    }
}
