/*
 * Keeps one directory's listing in a StateFlow and triggers remote reloads of directories.
 * getDirContent subscribes to the browser's observable and pushes each emitted list into
 * mutableContent. updateRemoteDir sets isUpdating and, on error or after a one-second delay on
 * success, clears it and calls onUpdateComplete, but only if the reloaded path still equals
 * currentDir, which callers must keep current. onCleared disposes the listing subscription and
 * every reload.
 */
package com.evsatro.evsatro.ui.files

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evsatro.evsatro.tool.logDebug
import com.evsatro.evsatro.tool.logError
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.addTo
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import io.reactivex.disposables.Disposable
import java.util.concurrent.atomic.AtomicReference

class FilesBaseVM : ViewModel() {

    /**
     * Starts as null and stays null until the first listing arrives, so null means nothing loaded
     * yet rather than an empty directory.
     */
    val mutableContent: MutableStateFlow<List<FileItem>?> = MutableStateFlow(null)
    val content = mutableContent.asStateFlow()
    var repository: Disposable? = null
    private val reloads = CompositeDisposable()
    var pendingJob: AtomicReference<Job?>? = null
    var onUpdateComplete: (() -> Unit)? = null
    @Volatile var isUpdating = false

    init {
        // Runs once for each ViewModel instance, at construction.
        FileManager.offline.syncStorage()
    }

    @Volatile
    var currentDir: String = ""

    fun getDirContent(path: String, sort: FileTreeBrowser.Sort) {
        // Disposing first stops the previous directory's emissions from overwriting content after
        // a path change.
        repository?.dispose()
        repository = FileManager.browser.getDirectoryContentObservable(path, sort)
            .subscribeBy(
                onError = {
                    logError("FilesBaseVM", "Error reading data from server", it)
                }
            ) {
                logDebug("FilesBaseVM", "NEXT ${it.size} $path")
                mutableContent.value = it
            }
    }

    fun updateRemoteDir(path: String) {
        isUpdating = true
        FileManager.browser.reloadDirectoryContent(path)
            .subscribeBy(
                onError = {
                    logError("FilesBaseVM", "Error reloading directory $path", it)
                    if (path == currentDir) {
                        // On error, completion is reported at once, without the delay used on
                        // success.
                        isUpdating = false
                        viewModelScope.launch { onUpdateComplete?.invoke() }
                    }
                },
                onComplete = {
                    logDebug("FilesBaseVM", "COMPLETE $path")
                    viewModelScope.launch {
                        delay(1000)
                        // Only report completion if this directory is still the current one after the delay
                        if (isActive && path == currentDir) {
                            isUpdating = false
                            onUpdateComplete?.invoke()
                        }
                    }
                }
            ).addTo(reloads)
    }

    override fun onCleared() {
        repository?.dispose()
        // clear disposes every reload subscription still running, and the container stays usable
        // afterwards.
        reloads.clear()
        super.onCleared()
    }

}
