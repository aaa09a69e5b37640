/*
 * Tracks one file download for a screen and publishes its progress as DownloadState LiveData.
 * downloadFileItem opens two subscriptions on the downloader. One turns item updates into Progress
 * values. The other waits for the cached queue result and posts Success or Error, disposing both
 * subscriptions when it ends. cancelDownload acts on the newest item copy seen, and onCleared
 * cancels it before disposing.
 */
package com.evsatro.evsatro.ui.files.download

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationDownload
import download.DownloadState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy

class DownloadFileVM : ViewModel() {

    private val disposables = CompositeDisposable()

    private val mutableState = MutableLiveData<DownloadState>()
    val state: LiveData<DownloadState> = mutableState

    /**
     * Replaced by every progress update, so a cancel targets the latest copy of the item rather
     * than the one first passed in.
     */
    private var fileItem: FileItem? = null

    override fun onCleared() {
        cancelDownload()
        disposables.clear()
    }

    fun downloadFileItem(fileItem: FileItem) {
        // A download for this screen has already been started
        if (this.fileItem != null) return

        this.fileItem = fileItem
        // Starting at 0 makes the fragment show its plain downloading text until a positive value
        // arrives.
        mutableState.value = DownloadState.Progress(0F)

        disposables.add(
            FileManager.downloader.getItemObservable(fileItem)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = {
                    this.fileItem = it
                    (it.operation as? OperationDownload)?.apply {
                        mutableState.value = DownloadState.Progress(progress)
                    }
                })
        )

        disposables.add(
            FileManager.downloader.getCachedQueueObservable(listOf(fileItem)).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onError = {
                    disposables.clear()
                    mutableState.value = DownloadState.Error(it)
                },
                onSuccess = {
                    disposables.clear()
                    if (it.isNotEmpty()) {
                        // Success is posted for each result whose name equals the requested one.
                        // An empty list posts nothing, so the last Progress state stays, and
                        // duplicate names post Success more than once.
                        for (item in it) {
                            if (item.name == fileItem.name) {
                                mutableState.value = DownloadState.Success(item)
                            }
                        }
                    }
                }
            )
        )
    }

    fun cancelDownload() {
        fileItem?.let {
            // The cancel request carries a fresh OperationDownload for the item's path with
            // progress 0, replacing any operation the item held.
            FileManager.downloader.cancelFile(it.copy(operation = OperationDownload(it.path, 0F)))
        }
    }
}
