/*
 * Abstract base for picker screens built on the file browser. After the parent view is ready, it
 * shows a confirm bar labelled by the subclass, hides sorting and puts the adapter into read-only
 * mode with item selection off. The toolbar wires back, create-folder and the subclass title.
 * Confirming and finishing both navigate back unless overridden. Views are fetched through an id
 * cache that is emptied when the view is destroyed.
 */
package com.evsatro.evsatro.ui.files.select

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.evsatro.evsatro.ui.files.FilesBaseFragment
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R

abstract class SelectBaseFragment : FilesBaseFragment(){
    override val toolbarLayoutRes: Int get() = R.layout.toolbar_title_close_folder
    /**
     * Kept so subclasses can rewrite the title later, for example with a selection count; null
     * until onToolbarReady runs.
     */
    var titleView: TextView? = null
    abstract fun getTitleText(): String
    abstract fun getConfirmButtonText(): String

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        // Parent setup runs first; the lookups below resolve through findCachedView against this
        // fragment's current view.
        super.onViewReady(view, savedInstanceState)
        (findCachedView(R.id.confirm_layout) as FrameLayout).setVisibleOrGone(true)
        (findCachedView(R.id.confirm_btn) as TextView).text = getConfirmButtonText()
        (findCachedView(R.id.confirm_btn) as TextView).setOnClickListener { confirmSelection() }
        (findCachedView(R.id.sort_widget) as LinearLayoutCompat).setVisibleOrGone(false)
        // Read-only rows with selection mode off; notifyDataSetChanged rebinds visible rows so the
        // new settings show.
        adapter.settings.readOnly = true
        adapter.settings.selectionMode = false
        adapter.notifyDataSetChanged()
        // The interaction controller must already exist here, or the !! throws.
        adapter.interactionController!!.selectionEnabled = false
    }

    /**
     * Final, so subclasses change the toolbar only through getTitleText; the safe calls skip any
     * control the inflated toolbar layout lacks.
     */
    final override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<ImageView>(R.id.toolbar_back)?.setOnClickListener { navigateBack() }
        toolbar.findViewById<View>(R.id.toolbar_create_folder)?.setOnClickListener {
            // The new folder is created under the path shown in the picker.
            showCreateFolderDialog(currentPath)
        }
        titleView = toolbar.findViewById(R.id.toolbar_title)
        titleView?.text = getTitleText()
    }

    open fun finishSelection() {
        navigateBackSafely()
    }

    open fun confirmSelection() {
        navigateBackSafely()
    }

    /**
     * Final; once the picker is destroyed the current path is left at "/".
     */
    final override fun onDestroy() {
        super.onDestroy()
        setCurrentPath("/")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy and must not be reused by a new one.
        clearCache()
    }

    private val viewCache = mutableMapOf<Int, View>()

    override fun clearCache() {
        viewCache.clear()
    }

    /**
     * The first call for an id searches the view and stores a hit; later calls return the stored
     * view. A null view or an unknown id returns null and caches nothing.
     */
    override fun findCachedView(id: Int): View? {
        return  viewCache[id]
            ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }
    }
}
