/*
 * Shows a single file's icon, name and size, with an open-with button and toolbar actions. The
 * item comes from saved state when there is one, otherwise from the navigation arguments, and is
 * saved back on each state save. While the view exists, a storage subscription swaps in the
 * offline copy with the same path. Finished operations update the screen: a delete goes back, a
 * move changes nothing, and any other action whose metadata is a FileItem replaces the item.
 */
package com.evsatro.evsatro.ui.files.open

import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.navArgs
import com.evsatro.evsatro.tool.formatFileSize
import com.evsatro.evsatro.ui.cleaner.FragmentClickListener
import com.evsatro.evsatro.ui.files.FilesOpBaseFragment
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import app.fileops.FileAction
import io.reactivex.internal.observers.LambdaObserver
import kotlinx.android.synthetic.main.fragment_open_with.*
import app.files.media.BackClickListener
import app.files.media.FileActionClickListener
import navargs.OpenWithFragmentArgs
import app.ui.shared.OperationState

class OpenWithFragment : FilesOpBaseFragment() {

    lateinit var fileItem: FileItem
    private val navArgs: OpenWithFragmentArgs by navArgs<OpenWithFragmentArgs>()
    override val navStateFlag = false
    override val stubLayoutRes = R.layout.fragment_open_with
    override val toolbarLayoutRes = R.layout.toolbar_title_back_more

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state is read first so that a recreated fragment keeps the item as last updated,
        // not the one it was opened with.
        fileItem = (savedInstanceState?.getSerializable(FILE_ITEM) ?: navArgs.fileItem) as FileItem
    }

    private var storageObserver: LambdaObserver<List<FileItem>>? = null
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // Pick up the offline copy of the shown item once it appears in storage
        storageObserver = FileManager.offline.getStorageObservable(FilesHelper.getSortingType())
            .subscribe { offlineList ->
                offlineList.firstOrNull { it.path == fileItem.path }?.let { fileItem = it }
            } as LambdaObserver<List<FileItem>>
        // The views are filled once from the item as it is now; a later swap from storageObserver
        // changes fileItem but not these views.
        fileItem.let {
            file_icon.setImageResource(FilesHelper.getFileIconRes(it))
            file_name.text = it.name
            file_size.text = formatFileSize(it.size)
            open_with_btn.setOnClickListener(FileActionClickListener(this, 1))
        }
    }

    override fun onDestroyView() {
        // Ends the storage subscription together with the view; onViewReady creates a new one when
        // the view is built again.
        storageObserver?.dispose()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(FILE_ITEM, fileItem)
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<View>(R.id.toolbar_back)?.apply { setOnClickListener(BackClickListener(this@OpenWithFragment, 1)) }
        toolbar.findViewById<View>(R.id.toolbar_more)?.setOnClickListener(FragmentClickListener(9, this))
    }

    override fun handleSuccess(result: OperationState.Loading<FileAction>) {
        super.handleSuccess(result)
        when(result.value) {
            is FileAction.DeleteItems -> navigateBackSafely()
            is FileAction.MoveItems -> {}
            else -> {
                (result.metadata as? FileItem)?.let {
                    // The updated item keeps the local cache path of the current one
                    fileItem = it.copy(cachePath = fileItem.cachePath)
                    // Only the name is refreshed, and the icon and size keep the values set in
                    // onViewReady.
                    file_name.text = it.name
                }
            }
        }
    }

    companion object {
        /**
         * Bundle key under which onSaveInstanceState stores fileItem and onCreate reads it back.
         */
        const val FILE_ITEM = "file_item"
    }
}
