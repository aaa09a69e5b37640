/*
 * Shows one folder's contents as a list and keeps the current path, the loading, empty and filled
 * states, the scroll position and a breadcrumb row in step. The current path lives in a shared
 * navigation view model, and selection fragments use their own path and scroll-position maps.
 * Collecting that path calls setCurrentPath, which resets the list, asks the view model to load
 * the folder and rebuilds the breadcrumbs. Content reaches the adapter through a flow. The view
 * model's update callback and the adapter's commit callback both run refreshState, which picks the
 * state that applyState shows. Views are found through a cache that is cleared when the view is
 * destroyed.
 */
package com.evsatro.evsatro.ui.files

import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.files.adapter.FilesAdapter
import com.evsatro.evsatro.ui.files.select.SelectBaseFragment
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.ContentLoadingProgressBar
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.telkomsigma.mobilecloudbisnis.R
import ui.files.listeners.SortOrderCheckedListener
import ui.files.listeners.FolderItemInteractionListener
import ui.click.FolderWidgetAdapter
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import breadcrumbs.Breadcrumb
import breadcrumbs.BreadcrumbDivider
import app.ui.shared.ScrollInfo

abstract class FilesBaseFragment : FilesOpBaseFragment() {
    override val stubLayoutRes = R.layout.fragment_files

    /**
     * SEARCH only changes applyState, which hides the empty-folder layout in that mode.
     */
    enum class Mode { CLOUD, OFFLINE, SEARCH }

    val viewModel by viewModels<FilesBaseVM>()

    /**
     * PREVENT_WHEN_EMPTY makes RecyclerView hold back restoring the layout manager's saved state
     * until the adapter has items, so a restore is not spent on the empty list shown while
     * loading.
     */
    val adapter = FilesAdapter().apply {
        stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    protected open val mode: Mode = Mode.CLOUD

    /**
     * Read on every access from the shared view model, so it can differ from displayedPath until
     * setCurrentPath has run for the new value.
     */
    val currentPath: String
        get () = when(this) {
            is SelectBaseFragment -> navActivityViewModel.selectPath.value
            else                  -> navActivityViewModel.currentPath.value
        }

    // Path whose content is currently shown in the list
    var displayedPath = "/"

    /**
     * Setting the same path again still reloads the folder and rebuilds the breadcrumbs, but it
     * keeps the list and its state as they are.
     */
    fun setCurrentPath(value: String) {
        when(this) {
            is SelectBaseFragment -> navActivityViewModel.selectPath.value = value
            else -> {
                navActivityViewModel.currentPath.value = value
                // Any change of the main path drops every scroll position saved for select mode.
                navActivityViewModel.selectScrollPositions.clear()
            }
        }
        // The old path's scroll position must be saved before the content is cleared, because
        // afterwards the layout manager has no rows to measure.
        if (value != displayedPath) {
            if (currentState == State.NOT_EMPTY) {
                saveScrollPosition(displayedPath)
            }
            // Marks the view model as updating so that refreshState reports LOADING rather than
            // EMPTY while the cleared list has zero items.
            viewModel.isUpdating = true
            viewModel.mutableContent.value = emptyList()
            adapter.notifyDataSetChanged()
            applyState(State.LOADING)
        }
        displayedPath = value
        loadDirectory()

        // The breadcrumb row is hidden only on the home fragment at the root.
        findCachedView(R.id.folders_widget_recycler_view)?.setVisibleOrGone(
            this !is FilesHomeFragment || currentPath != "/"
        )
        if (findCachedView(R.id.folders_widget_recycler_view).isVisible()) {
            // The home fragment builds crumbs from the parent of the current path, so its own
            // folder is not shown as a crumb.
            val p = if (this is FilesHomeFragment) currentPath.substringBeforeLast('/') else currentPath
            // n counts the slashes and is the index of the deepest crumb. For p = "/a/b", n = 2,
            // so the list becomes root, null, null, and the loop then fills index 2 with ("b",
            // "/a/b") and index 1 with ("a", "/a"). For "/" no placeholders are added and the loop
            // does not run.
            var n = p.count { it == '/' }
            breadcrumbs.clear()
            breadcrumbs.add(Breadcrumb(getString(R.string.l_nav_files), "/"))
            if (p.length > 1 && n >= 1) {
                for (i in 1..n)
                    breadcrumbs.add(Breadcrumb(null, null))
            }
            var s = p
            // Walks from the deepest folder up to the root. Each pass fills one placeholder from
            // the right until s is empty or "/".
            while (s.length > 1) {
                val t = s.substringAfterLast("/")
                breadcrumbs.set(n, Breadcrumb(t, s))
                // Cuts from p rather than s, which gives the same result because s is always a
                // prefix of p. For s = "/a" this gives "", which ends the loop.
                s = p.substring(0, s.lastIndexOf("/"))
                n--
            }
            breadcrumbAdapter.items = breadcrumbs
            breadcrumbAdapter.notifyDataSetChanged()
            (findCachedView(R.id.folders_widget_recycler_view) as RecyclerView?)?.scrollToPosition(breadcrumbAdapter.itemCount - 1)
        }
        // Scrolls to the last crumb again on a later message-loop turn, after the RecyclerView can
        // have laid out the new items. It runs even when the row is hidden.
        findCachedView(R.id.folders_widget_recycler_view)?.post {
            (findCachedView(R.id.folders_widget_recycler_view) as RecyclerView?)?.scrollToPosition(breadcrumbAdapter.itemCount - 1)
        }
        onFolderChanged()
    }

    /**
     * Both calls use the path as read at call time. The sort type is read from preferences on each
     * call, so a new sort order applies when this is called again.
     */
    fun loadDirectory() {
        viewModel.updateRemoteDir(currentPath)
        viewModel.getDirContent(currentPath, FilesHelper.getSortingType())
    }

    /**
     * Going up from "/a/b" gives "/a". At the root "/" (length 1) the fragment itself is left
     * instead.
     */
    protected val onBackPressedCallback = {
        if (currentPath.length > 1) {
            // An empty result from substringBeforeLast is treated as the root "/".
            val p = currentPath.substringBeforeLast('/')
            setCurrentPath(if (p.isEmpty()) "/" else p)
        }
        else {
            navigateBack()
        }
    }

    override val backPressHandler: (() -> Unit)?
        get() = onBackPressedCallback

    open fun navigateBack() {
        navigateBackSafely()
    }

    /**
     * Maps the stored sort value to the matching SortType label. A stored value with no match
     * falls back to resource id 0.
     */
    protected fun updateSortLabel() {
        (findCachedView(R.id.sort_name) as AppCompatTextView?)?.let { sortName ->
            val sortingType = Prefs.preferences.getInt("files_sorting_type", 0)
            sortName.setText(
                SortType.values().firstOrNull { it.sortValue == sortingType }?.labelRes ?: 0
            )
        }
    }

    open fun onFileClicked(position: Int, fileItem: FileItem, id: String) { }

    open fun onSelectionChanged() { }

    open fun onFolderChanged() { }

    open fun onSelectionModeChanged(isSelection: Boolean) { }

    /**
     * Starts as ERROR, so the applyState(ERROR) in onViewReady changes no views and only reports
     * ERROR to onStateChanged.
     */
    var currentState = State.ERROR

    /**
     * Called on every applyState, even when the state is unchanged, so overrides may see oldState
     * equal to state.
     */
    open fun onStateChanged(oldState: State, state: State?) { }

    /**
     * Saves the index of the first visible row and its top edge in pixels, so that applyState can
     * restore the exact offset and not only the row.
     */
    private fun saveScrollPosition(path: String) {
        ((findCachedView(R.id.recycler_view) as RecyclerView?)?.layoutManager as? LinearLayoutManager)?.let { lm ->
            val pos = lm.findFirstVisibleItemPosition()
            val firstVisibleChildView = lm.findViewByPosition(pos);
            val topView = firstVisibleChildView?.top ?: 0
            val useScrollPosition = ScrollInfo(pos, topView)
            when(this) {
                is SelectBaseFragment -> navActivityViewModel.selectScrollPositions[path] = useScrollPosition
                else                  -> navActivityViewModel.scrollPositions[path] = useScrollPosition

            }
        }
    }

    /**
     * Views are updated only when the state really changes. onStateChanged and the stored state
     * are updated on every call.
     */
    protected fun applyState(state: State) {
        if (currentState != state) {
            findCachedView(R.id.update_indicator)?.let { view ->
                val progress = view as ContentLoadingProgressBar

                if (state == State.LOADING) {
                    progress.alpha = 1f
                    progress.show()
                } else {
                    progress.alpha = 0f
                    progress.hide()
                }
            }
            // EMPTY shows the empty-folder layout except in SEARCH mode.
            findCachedView(R.id.layout_empty)?.setVisibleOrGone(state == State.EMPTY && mode != Mode.SEARCH)
            if (state == State.NOT_EMPTY) {
                // The list stays invisible while it jumps to the saved position for currentPath,
                // or to the top if none is saved, so the jump is not seen.
                findCachedView(R.id.recycler_view)?.visibility = View.INVISIBLE
                var useScrollPosition: ScrollInfo = when(this) {
                    is SelectBaseFragment -> navActivityViewModel.selectScrollPositions[currentPath] ?: ScrollInfo(0, 0)
                    else                  -> navActivityViewModel.scrollPositions[currentPath] ?: ScrollInfo(0, 0)
                }
                ((findCachedView(R.id.recycler_view) as RecyclerView?)?.layoutManager as? LinearLayoutManager)?.apply {
                    scrollToPositionWithOffset(useScrollPosition?.position ?: 0,
                            useScrollPosition?.offset ?: 0)
                }

                findCachedView(R.id.recycler_view)?.setVisibleOrGone(true)
            } else {
                findCachedView(R.id.recycler_view)?.setVisibleOrGone(false)
            }
        }
        // onStateChanged gets the previous state because currentState is updated only after it
        // returns.
        onStateChanged(currentState, state)
        currentState = state
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        // Sets the view model's flag so that a refresh started by the user goes through the same
        // refreshState path as a normal load.
        applyState(State.ERROR)

        (findCachedView(R.id.refresh_layout) as com.evsatro.evsatro.ui.view.SwipeRefreshLayout).apply {
            setColorSchemeResources(R.color.brand_normal)
            setProgressBackgroundColorSchemeResource(R.color.bg_secondary)
            setOnRefreshListener { loadDirectory() }
        }
        (findCachedView(R.id.update_indicator) as ContentLoadingProgressBar).apply {
            val lp: ConstraintLayout.LayoutParams = layoutParams as ConstraintLayout.LayoutParams
            // Doubles the margin already set in the layout. The progress bar must be a
            // ContentLoadingProgressBar, or this cast throws.
            lp.bottomMargin *= 2
            layoutParams = lp
        }

        // refreshState runs both when the view model finishes loading and when the adapter commits
        // a list, because either can happen first.
        viewModel.onUpdateComplete = {
            refreshState(this)
        }

        // After a commit, itemCount holds the new list, which refreshState relies on to choose
        // NOT_EMPTY or EMPTY.
        adapter.commitCallback = {
            refreshState(this)
        }

        adapter.interactionController = ItemInteractionController(
            object : ItemInteractionController.SelectionListener {
                override fun onItemClick(v: View?, position: Int, item: Any?, key: Any?) {
                    val fileItem = item as FileItem
                    if (fileItem.isDirectory) {
                        setCurrentPath(fileItem.path)
                    } else
                        onFileClicked(position, fileItem, key as String)
                }

                override fun onSelectionChanged(
                    isSelected: Boolean,
                    position: Int,
                    item: Any?,
                    key: Any?
                ) {
                    // Negative positions are ignored. Selected items are kept in selectedFileItems
                    // under the adapter's key, and deselection removes that key.
                    if (position >= 0) {
                        if (isSelected)
                            selectedFileItems[key!!] = item as FileItem
                        else
                            selectedFileItems.remove(key)

                        this@FilesBaseFragment.onSelectionChanged()
                    }
                }

                override fun onMultipleChoiceModeChanged(active: Boolean) {
                    onSelectionModeChanged(active)
                }
            }, adapter, false
        )


        (findCachedView(R.id.recycler_view) as RecyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext())
            setHasFixedSize(true)
            this.adapter = this@FilesBaseFragment.adapter
        }
        (findCachedView(R.id.recycler_view) as RecyclerView).addOnScrollListener(scrollListener)


        // Lists are taken only while the view is at least STARTED. collectLatest drops a list
        // still being handled when a newer one comes, and null lists are skipped.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.content.collectLatest { list ->
                    if (list != null) {
                        // Locks on the adapter object, so any other code that locks on the same
                        // adapter cannot run alongside this submission.
                        synchronized(adapter) {
                            adapter.submitList(list)
                        }
                    }
                }
            }
        }

        // Select fragments follow selectPath and all others follow currentPath. Each new value
        // goes through setCurrentPath, so a path set anywhere on the shared view model updates
        // this list.
        if (this is SelectBaseFragment) {
            viewLifecycleOwner.lifecycleScope.launch {
                viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    navActivityViewModel.selectPath.collectLatest { setCurrentPath(it) }
                }
            }
        } else {
            viewLifecycleOwner.lifecycleScope.launch {
                viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    navActivityViewModel.currentPath.collectLatest { setCurrentPath(it) }
                }
            }
        }


// Sort

        (findCachedView(R.id.sort_prefix) as AppCompatTextView).text = getString(R.string.a_common_sortBy, " ")
        (findCachedView(R.id.sort_widget) as LinearLayoutCompat).setOnClickListener { showSortDialog() }
        updateSortLabel()

// Folder widget
        val layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // Breadcrumb taps go through FolderItemInteractionListener, which is given this fragment.
        val divider = BreadcrumbDivider(requireContext())
        (findCachedView(R.id.folders_widget_recycler_view) as RecyclerView?)?.apply {
            this.layoutManager = layoutManager
            addItemDecoration(divider)
        }
        breadcrumbAdapter.apply {
            interactionController = ItemInteractionController(FolderItemInteractionListener(this@FilesBaseFragment), this, false)
        }
        (findCachedView(R.id.folders_widget_recycler_view) as RecyclerView?)?.apply {
           this.adapter = breadcrumbAdapter
        }
    }

    /**
     * Pull-to-refresh is enabled only while the first row is fully visible. With no rows the
     * position is RecyclerView.NO_POSITION (-1), which disables it. refreshState turns it back on
     * for EMPTY.
     */
    val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            (findCachedView(R.id.refresh_layout) as? com.evsatro.evsatro.ui.view.SwipeRefreshLayout)?.apply {
                val manager = recyclerView.layoutManager as LinearLayoutManager
                val firstVisibleItemPosition = manager.findFirstCompletelyVisibleItemPosition()
                isEnabled = firstVisibleItemPosition == 0
            }
        }
    }

    private val breadcrumbs = arrayListOf<Breadcrumb>()

    private val breadcrumbAdapter = FolderWidgetAdapter()

    /**
     * Saves the position under the path shown now, so returning to this folder restores the same
     * rows.
     */
    override fun onStop() {
        if (currentState == State.NOT_EMPTY) {
            saveScrollPosition(currentPath)
        }
        super.onStop()
    }

    override fun onDestroyView() {
        (findCachedView(R.id.recycler_view) as? RecyclerView)?.removeOnScrollListener(scrollListener)
        super.onDestroyView()
        // Cleared after the views are destroyed, so later lookups search the new view hierarchy
        // and do not return views from the old one.
        clearCache()
    }

    /**
     * Resolved on first access and kept afterwards. That first access needs the fragment to be
     * attached to a context.
     */
    val widgetHeight: Int by lazy {
        requireContext().resources
            .getDimensionPixelSize(R.dimen.files_current_folder_widget_height)
    }

    private val viewCache = mutableMapOf<Int, View?>()

    override fun clearCache() {
        super.clearCache()
        viewCache.clear()
    }

    /**
     * Only non-null results are cached, so a view that is missing now is searched for again on the
     * next call.
     */
    open fun findCachedView(id: Int): View? {
        return viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }
    }

    /**
     * sortValue is the int stored under "files_sorting_type". menuId is the radio button id in
     * dialog_sort that selects it.
     */
    enum class SortType(val menuId: Int, val sortValue: Int, @StringRes val labelRes: Int) {
        NAME(R.id.sortName, 0, R.string.a_common_name),
        TYPE(R.id.sortType, 1, R.string.a_common_type),
        SIZE(R.id.sortSize, 2, R.string.a_common_size),
        MODIFIED(R.id.sortModified, 3, R.string.l_common_dateModified),
        CREATED(R.id.sortCreated, 4, R.string.l_common_dateCreated);
    }


    internal fun showSortDialog() {
        val onChange = {
            updateSortLabel()
            loadDirectory()
        }

        (layoutInflater.inflate(R.layout.dialog_sort, null) as RadioGroup)
            .also { it.tag = true }
            .apply {
                val sortingType = Prefs.preferences.getInt("files_sorting_type", 0)
                // The button is checked before the listener is attached, so showing the current
                // choice does not trigger onChange.
                check(SortType.values().firstOrNull { it.sortValue == sortingType }?.menuId ?: 0)
                val d = Dialogs.showViewDialog(requireContext(), this, getString(R.string.l_common_sortType))
                // A new choice updates the label and reloads the folder. The listener is also
                // given the dialog.
                setOnCheckedChangeListener(SortOrderCheckedListener(onChange, d))
            }
    }

    companion object {
        /**
         * A static helper so that callbacks which capture the fragment can recompute its state
         * from the adapter's item count.
         */
        fun refreshState(f: FilesBaseFragment) {
            val newState = when {
                f.adapter.itemCount > 0 -> State.NOT_EMPTY
                // Zero items means LOADING only while the view model is still updating the
                // directory now shown. A finished update, or one for another directory, counts as
                // EMPTY.
                f.adapter.itemCount == 0 -> {
                    val vm = f.viewModel
                    if (vm.currentDir != f.currentPath || !vm.isUpdating)
                        State.EMPTY
                    else
                        State.LOADING
                }
                else -> State.LOADING
            }
            f.applyState(newState)
            // Stops the pull-to-refresh spinner once loading has ended, whatever the result.
            if ( f.currentState != State.LOADING )
                (f.findCachedView(R.id.refresh_layout) as? SwipeRefreshLayout)?.isRefreshing = false
            // An empty list cannot scroll, so the scroll listener would leave pull-to-refresh
            // disabled. It is enabled here so the user can still refresh.
            if (f.currentState == State.EMPTY)
                (f.findCachedView(R.id.refresh_layout) as? SwipeRefreshLayout)?.isEnabled = true
        }
    }
}
