/*
 * Builds a new album by showing the chosen photos in a grid whose column count follows the screen.
 * Tapping a photo removes it, and a header with the date range and photo count is kept in sync.
 * Photos chosen elsewhere arrive through selectedPhotoItems and are merged in onStart when
 * addPhotosOnStart is set, deduplicated by checksum and then sorted. Views are looked up through a
 * cache tied to the current view hierarchy, which onDestroyView empties. After a successful
 * add-photos-to-album action, the fragment navigates to home or to flashbacks with the resulting
 * album.
 */
package com.evsatro.evsatro.ui.photos.albums.create

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import photos.action.PhotoAction
import albums.AlbumCreateFragmentArgs
import app.photos.listeners.PhotoCreatedComparator
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.evsatro.ui.cleaner.CleanerClickListener
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.FontEditText
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import dates.formatDateRange
import app.ui.listeners.MultiFocusListener
import grid.SpanChangeDetector
import app.callbacks.ClickHandler
import app.callbacks.ClickHandler2
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import app.ui.shared.OperationState
import java.util.LinkedHashMap
import kotlin.Pair

class CreateAlbumFragment : PhotosBaseFragment() {

    companion object {
        /**
         * Stands for zero: the first list index, the lower bound for a found position and the
         * empty-list threshold.
         */
        const val DEFAULT_VALUE = 0
    }

    override val stubLayoutRes = R.layout.fragment_album_create
    override val toolbarLayoutRes get() = R.layout.toolbar_title_back_confirm

    /**
     * Set from arguments in onCreate and reset after the first onStart, so returning to this
     * screen later does not merge the selection again.
     */
    var addPhotosOnStart: Boolean = false

    private val navArgs: AlbumCreateFragmentArgs by navArgs()

    private lateinit var layoutManager: GridLayoutManager
    private lateinit var spanChangeDetector: SpanChangeDetector

    val adapter: CreateAlbumAdapter by lazy {
        // A tap removes the photo. The index is found before removal so the single-item removal
        // notification can be sent; remove deletes the first equal element, which sits at that
        // same index. A negative index skips the notify call. Referring to adapter inside its own
        // initializer works because the lambda runs only after initialization.
        CreateAlbumAdapter { itemToRemove ->
                val pos = adapter.items.indexOfFirst { item -> item == itemToRemove }
                adapter.items.remove(itemToRemove)
                if (pos >= DEFAULT_VALUE)
                    adapter.notifyItemRemoved(pos)
                // The count and the date range may both change after a removal.
                updateInfo()
            }
    }

    /**
     * With clearBackStack set, the callback goes to home through an action instead of popping
     * back.
     */
    private val onBackPressedCallback: () -> Unit = {
        if (clearBackStack) {
            NavHostFragment.findNavController(this).navigate(R.id.action_create_album_to_home, null
                , null)
        } else {
            navigateBackSafely()
        }
    }

    override val backPressHandler: (() -> Any?)? get() = onBackPressedCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing key give false.
        addPhotosOnStart = arguments?.getBoolean("add_photos_on_start") ?: false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy; keeping them would hand stale views to
        // the next view that is created.
        clearCache()
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.l_albums_newAlbum)
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener(ClickHandler2(this, 16))

        toolbar.findViewById<View>(R.id.toolbar_confirm)?.setOnClickListener(CleanerClickListener(this, 12))
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        findViewCached<FrameLayout>(R.id.add_photos_btn)!!.setOnClickListener(ClickHandler(this, 20))
        // The detector reports new column counts through updateSpanCount.
        spanChangeDetector = SpanChangeDetector(requireContext(), findViewCached<RecyclerView>(R.id.recycler_view)!!) { span ->
            updateSpanCount(span)
        }
        findViewCached<View>(R.id.edit_album_name_underline).setVisibleOrGone(true)
        findViewCached<AppCompatTextView>(R.id.album_title)?.setVisibleOrGone(true)
        // The detector must exist before this line to supply the initial span. layoutManager must
        // be assigned before updateSpanCount runs, because that method writes to it.
        layoutManager = GridLayoutManager(context, spanChangeDetector.calculateSpanCount())
        findViewCached<RecyclerView>(R.id.recycler_view)!!.layoutManager = layoutManager
        // Pushes the initial span into the adapter so the offline indicators match the grid.
        updateSpanCount(layoutManager.spanCount)
        findViewCached<RecyclerView>(R.id.recycler_view)!!.setHasFixedSize(true)
        findViewCached<RecyclerView>(R.id.recycler_view)!!.adapter = adapter
        findViewCached<FontEditText>(R.id.album_name_text_edit)!!.setOnFocusChangeListener(MultiFocusListener(this, 1))
    }

    override fun onStart() {
        super.onStart()
        // Refreshes the header even when nothing is merged, for example after the view is
        // recreated.
        updateInfo()

        if (addPhotosOnStart) {
            if (selectedPhotoItems.isNotEmpty()) {
                var hasNewItems = false
                // Iterates over a copy of the values. Photos whose checksum is already in the grid
                // are skipped: with A and B in the grid and A and C selected, only C is added.
                for (selectedItem in selectedPhotoItems.values.toList()) {
                    val alreadyExists = adapter.items.any { it.checkSum == selectedItem.checkSum }
                    if (!alreadyExists) {
                        adapter.items.add(selectedItem)
                        hasNewItems = true
                    }
                }
                if (hasNewItems) {
                    // The list is sorted and fully rebound only when something was added;
                    // updateInfo depends on this order because it reads the first and last items.
                    adapter.items.sortWith(PhotoCreatedComparator<PhotoItem>())
                    adapter.notifyDataSetChanged()
                    updateInfo()
                }
                // The selection is consumed here so that a later start does not add it again.
                selectedPhotoItems.clear()
            }
        }
        addPhotosOnStart = false
    }

    override fun handleSuccess(result: OperationState.Loading<PhotoAction>) {
        super.handleSuccess(result)
        // Only the album-add action navigates. backToFlashbacks picks the destination, and the
        // album is passed under "album_item".
        if (result.value is PhotoAction.AddPhotosToAlbumAction) {
            NavHostFragment.findNavController(this).navigate(
                if(navArgs.backToFlashbacks) R.id.action_open_album_to_flashbacks else R.id.action_open_album_to_home, bundleOf(Pair("album_item", result.metadata as AlbumItem)),null
            )
        }
    }

    override fun clearCache() {
        viewCache.clear()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The column count depends on configuration, so it is recomputed after a rotation or size
        // change.
        updateSpanCount(spanChangeDetector.calculateSpanCount())
    }

    /**
     * Called from view setup, the detector callback and configuration changes, so it must run
     * after layoutManager is assigned. A full rebind is needed because the adapter's offline
     * indicator depends on the span.
     */
    fun updateSpanCount(span: Int) {
        adapter.spanCount = span
        adapter.notifyDataSetChanged()
        layoutManager.spanCount = span
        layoutManager.requestLayout()
        // Decorations are invalidated in case their spacing depends on the column count.
        findViewCached<RecyclerView>(R.id.recycler_view)?.invalidateItemDecorations()
        findViewCached<RecyclerView>(R.id.recycler_view)?.invalidate()
    }

    private val viewCache = LinkedHashMap<Int, View>()

    // Finds a view in the fragment's root view; found views are cached by id.
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewCached(id: Int): T? {
        var cachedView = viewCache[id]
        if (cachedView == null) {
            // Returns null when there is no view or the id is absent; such misses are not cached,
            // so a later lookup tries again. The cast is unchecked, so asking for the wrong type
            // fails only where the result is used.
            cachedView = view?.findViewById<View>(id) ?: return null
            viewCache[id] = cachedView
        }
        return cachedView as T
    }

    fun updateInfo() {
        val albumInfoView: AppCompatTextView? = findViewCached<AppCompatTextView>(R.id.album_info)
        // Hidden when the list is empty; the visibility check below then guards the index reads.
        albumInfoView?.setVisibleOrGone(DEFAULT_VALUE < adapter.items.size)
        if (albumInfoView?.isVisible() == true) {
            // The text is the date range from the last item's createdAt to the first's, then the
            // plural count. For 3 photos this is formatDateRange(items[2].createdAt,
            // items[0].createdAt) followed by the count string for 3.
            findViewCached<AppCompatTextView>(R.id.album_info)?.text = "${
                formatDateRange(
                    adapter.items[adapter.items.size - 1].createdAt,
                    adapter.items[DEFAULT_VALUE].createdAt
                )
            }, ${
                resources.getQuantityString(
                    R.plurals.a_common_photosCount,
                    adapter.items.size,
                    adapter.items.size
                )
            }"
        }
    }

}
