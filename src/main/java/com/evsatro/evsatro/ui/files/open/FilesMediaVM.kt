/*
 * Keeps a live list of the photos and videos in one folder for the UI. getMediaContent subscribes
 * to the browser's directory stream and moves each emission to the main thread.
 * MediaContentSuccessHandler then filters the list into mutableFiles, and MediaErrorLogger handles
 * errors. Only one subscription is held at a time, and onCleared ends it.
 */
package com.evsatro.evsatro.ui.files.open

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

class FilesMediaVM : ViewModel() {
    private var disposable: Disposable? = null
    val mutableFiles = MutableLiveData<List<FileItem>>()
    /**
     * This is the same object as mutableFiles, so observers of files get every value that the
     * handler sets.
     */
    val files: MutableLiveData<List<FileItem>> = mutableFiles

    /**
     * Follows the folder's content; files keeps its photos and videos, and a new folder replaces
     * the previous subscription.
     */
    fun getMediaContent(path: String, sort: FileTreeBrowser.Sort) {
        disposable?.dispose()
        disposable = FileManager.browser.getDirectoryContentObservable(path, sort)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = MediaErrorLogger, onNext = MediaContentSuccessHandler(this))
    }

    /**
     * Stops the directory stream so it cannot keep writing to this view model after it is cleared.
     */
    override fun onCleared() {
        disposable?.dispose()
    }
}
