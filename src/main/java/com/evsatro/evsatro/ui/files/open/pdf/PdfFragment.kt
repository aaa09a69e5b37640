/*
 * Shows a PDF file as a scrolling list of pages and remembers where the reader stopped. onCreate
 * picks the file item and restores the last page only when the same path was opened last.
 * onViewReady builds a PdfEngine and adapter over the local file and tracks the first visible page
 * for the counter and the saved page. File actions update the title or leave the screen.
 */
package com.evsatro.evsatro.ui.files.open.pdf

import com.evsatro.evsatro.ui.cleaner.FragmentClickListener
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.files.FilesOpBaseFragment
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import app.fileops.FileAction
import com.evsatro.evsatro.ui.files.utils.getLocalFile
import io.reactivex.internal.disposables.DisposableHelper
import io.reactivex.internal.observers.LambdaObserver
import kotlinx.android.synthetic.main.fragment_pdf_viewer.*
import ui.pdf.PdfFragmentArgs
import app.ui.shared.OperationState

class PdfFragment: FilesOpBaseFragment() {

    override val stubLayoutRes = R.layout.fragment_pdf_viewer
    override val toolbarLayoutRes = R.layout.toolbar_title_back_more

    private val args by navArgs<PdfFragmentArgs>()

    private lateinit var adapter: PdfPageAdapter

    /**
     * Zero-based index of the first visible page; -1 means none is known yet, both for a new file
     * and before any scroll.
     */
    private var currentPage = -1

    private var titleView: TextView? = null

    private var disposable: LambdaObserver<*>? = null
    lateinit var fileItem: FileItem

    override val hasDivider = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the navigation argument, so a renamed item stored in
        // onSaveInstanceState survives recreation.
        fileItem = (savedInstanceState?.getSerializable(K_FILE_ITEM) ?: args.fileItem) as FileItem
        Prefs.preferences.apply {
            // Only the last opened path is kept: a different file resets the stored page to -1,
            // and the same file resumes from it.
            if (fileItem.path != getString("last_opened_pdf", "")) {
                edit {
                    putString("last_opened_pdf", fileItem.path)
                    putInt("last_opened_pdf_page", -1)
                }
            } else {
                currentPage = getInt("last_opened_pdf_page", -1)
            }
        }
    }

    override fun onDestroyView() {
        // Ends the storage subscription made in onViewReady, so it no longer writes fileItem after
        // the view is gone.
        disposable?.let { DisposableHelper.dispose(it) }
        super.onDestroyView()
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<View?>(R.id.toolbar_back)?.setOnClickListener { findNavController().navigateUp() }
        toolbar.findViewById<View?>(R.id.toolbar_more)?.setOnClickListener(FragmentClickListener(10, this))
        titleView = toolbar.findViewById(R.id.toolbar_title)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        // Keeps fileItem in step with the offline storage list by matching on path.
        disposable = FileManager.offline.getStorageObservable(FilesHelper.getSortingType())
            .subscribe { items ->
                items.find { it.path == fileItem.path }?.let { fileItem = it }
            } as LambdaObserver<*>

        titleView?.text = fileItem.name

        // If getLocalFile yields null, nothing below runs and the list gets no adapter.
        fileItem.getLocalFile()?.let { file ->
            val engine = PdfEngine(file, lifecycleScope)
            // Any engine error hides the page list and shows the error message instead.
            engine.errors.observe(viewLifecycleOwner) {
                error_msg.setVisibleOrGone(true)
                zoom_rv.setVisibleOrGone(false)
            }
            adapter = PdfPageAdapter(engine)
            zoom_rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val layoutManager = zoom_rv.layoutManager as LinearLayoutManager
                    val mPage = layoutManager.findFirstVisibleItemPosition()
                    // -1 is RecyclerView's no-position value. The counter shows one-based numbers,
                    // so index 4 reads as page 5 of itemCount.
                    if (mPage != currentPage && mPage != -1) {
                        currentPage = mPage
                        page_counter.text = getString(R.string.pdf_page_counter, currentPage + 1, adapter.itemCount)
                    }
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    when (newState) {
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            // The page is saved each time scrolling stops, so reopening the same
                            // file returns here.
                            Prefs.preferences.edit { putInt("last_opened_pdf_page", currentPage) }
                            page_counter.setVisibleOrGone(false)
                        }
                        RecyclerView.SCROLL_STATE_DRAGGING -> {
                            page_counter.text = getString(R.string.pdf_page_counter, currentPage + 1, adapter.itemCount)
                            // The counter appears only while dragging, and only once a page index
                            // is known.
                            page_counter.setVisibleOrGone(currentPage >= 0)
                        }
                    }
                }
            })

            zoom_rv.also {
                it.layoutManager = LinearLayoutManager(context)
                zoom_rv.adapter = adapter
                // Page 0 is the start of the list, so only later pages need a scroll.
                if (currentPage > 0) zoom_rv.scrollToPosition(currentPage)
            }
        }
    }

    override fun handleSuccess(it: OperationState.Loading<FileAction>) {
        super.handleSuccess(it)
        when (it.value) {
            is FileAction.DeleteItems -> {
                // The shown file was deleted, so the screen is left.
                navigateBackSafely()
            }
            is FileAction.MoveItems -> {}
            else -> {
                (it.metadata as? FileItem)?.let { newItem ->
                    fileItem = newItem.copy(cachePath = fileItem.cachePath)
                    titleView?.text = newItem.name
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(K_FILE_ITEM, fileItem)
    }

    override fun onStart() {
        super.onStart()
        // Rotation is free while this screen is started; onStop locks the activity back to
        // portrait.
        requireActivity().requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onStop() {
        super.onStop()
        requireActivity().requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
    }

    companion object {
        private const val K_FILE_ITEM = "file_item"
    }

}
