package com.evsatro.evsatro.ui.files.open

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evsatro.cloudikefiles.core.dto.FileItem
import io.reactivex.disposables.Disposable

class FilesMediaVM : ViewModel() {
    private var disposable: Disposable? = null
    val mutableFiles = MutableLiveData<List<FileItem>>()
    val files: MutableLiveData<List<FileItem>> = mutableFiles

    /**
     * Disposes any pending subscription when the ViewModel is cleared; a null disposable is
     * skipped.
     */
    override fun onCleared() {
        disposable?.dispose()
    }
}
