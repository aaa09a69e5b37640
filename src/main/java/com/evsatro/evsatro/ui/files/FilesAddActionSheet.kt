/*
 * Bottom sheet with three rows: create folder, upload media and upload other files. Each row
 * invokes a lambda assigned by the caller when tapped, and tapping a row does not dismiss the
 * sheet. closeAndRun dismisses the sheet and then runs the given action.
 */
package com.evsatro.evsatro.ui.files

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import com.evsatro.evsatro.ui.BaseBottomSheetDialogFragment
import com.telkomsigma.mobilecloudbisnis.R

class FilesAddActionSheet: BaseBottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.sheet_files_add, container, false)
        view.findViewById<LinearLayoutCompat>(R.id.action_create_folder)
            .setOnClickListener {
                onCreateFolderAction.invoke()
            }
        view.findViewById<LinearLayoutCompat>(R.id.action_upload_media)
            .setOnClickListener {
                onUploadMediaAction.invoke()
            }
        view.findViewById<LinearLayoutCompat>(R.id.action_upload_other_files)
            .setOnClickListener {
                onUploadOtherFilesAction.invoke()
            }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Read only at tap time; an unassigned one throws UninitializedPropertyAccessException when
     * its row is tapped.
     */
    lateinit var onCreateFolderAction: () -> Unit
    lateinit var onUploadMediaAction: () -> Unit
    lateinit var onUploadOtherFilesAction: () -> Unit

    /**
     * The action to run once the sheet is closed; null leaves the sheet open.
     */
    var pendingAction: (() -> Unit)? = null

    /**
     * Requests dismissal first, then runs the action within the same call.
     */
    fun closeAndRun(action: () -> Unit) {
        dismiss()
        action()
    }

    private val viewCache = LinkedHashMap<Int, View>()

    /**
     * Called from onDestroyView so the cache is emptied together with the view.
     */
    override fun clearViewCache() {
        viewCache.clear()
    }
}
