/*
 * Shows the device's media in a grid, with multiple-choice selection on from the start, and keeps
 * the chosen items' paths in selectedPaths. A selection change flagged as a long click adds the
 * item's path; any other change removes it. The toolbar subtitle shows the count, and confirm is
 * enabled only while at least one path is chosen. SpanChangeDetector recomputes the column count,
 * and updateSpanCount applies it to the layout and the thumbnail size.
 */
package com.evsatro.evsatro.ui.files.select

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.cloudikelocalfs.LocalItem
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import app.callbacks.ClickHandler2
import app.photos.ui.PhotoGridAdapter
import app.timeline.PhotoGridItemDecoration
import fscontent.FSContentProvider
import grid.SpanChangeDetector
import kotlinx.android.synthetic.main.fragment_files_local_media.*

class LocalMediaFragment : BaseFragment() {

	override val stubLayoutRes: Int get() = R.layout.fragment_files_local_media
	override val navStateFlag: Boolean? get() = false

	override val toolbarLayoutRes: Int get() = R.layout.toolbar_two_lines_close_confirm

	val pathToUpload: String by lazy {
		// Falls back to "/" when the key is absent; requireArguments throws if the fragment has no
		// arguments at all.
		requireArguments().getString(PATH_TO_UPLOAD_KEY, "/")
	}

	private var layoutManager: GridLayoutManager? = null
	private var spanHelper: SpanChangeDetector? = null

	private var interactionController: ItemInteractionController? = null

	// Local media items are queried once when the fragment is created
	private val mediaAdapter = PhotoGridAdapter().apply {
		// PREVENT_WHEN_EMPTY holds back restoring scroll state until the adapter has items.
		stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
		items = FSContentProvider.fsContentProvider.queryMedia()
		notifyDataSetChanged()
	}

	private var subtitleView: TextView? = null
	private var confirmView: View? = null

	val selectedPaths = mutableSetOf<String>()

	override fun onToolbarReady(toolbar: MaterialToolbar) {
		val titleView: TextView? = toolbar.findViewById(R.id.toolbar_title)
		titleView?.text = getString(R.string.l_files_uploadFilesTitle)

		subtitleView = toolbar.findViewById(R.id.toolbar_subtitle)

		toolbar.findViewById<View?>(R.id.toolbar_close)?.setOnClickListener {
			navigateBackSafely()
		}
		confirmView = toolbar.findViewById(R.id.toolbar_confirm)
		// The confirm click is handled by a ClickHandler2 built from this fragment and 11.
		confirmView?.setOnClickListener(ClickHandler2(this, 11))
	}

	override fun onViewReady(view: View, savedInstanceState: Bundle?) {
		// Keeps a multi-finger touch from being split across several grid cells.
		recycler_view.setMotionEventSplittingEnabled(false)
		spanHelper = SpanChangeDetector(requireContext(), recycler_view) { i ->
			updateSpanCount(i)
		}
		layoutManager = GridLayoutManager(context, spanHelper!!.calculateSpanCount())
		recycler_view.layoutManager = layoutManager
		// Applies the thumbnail size and span lookup for the initial count before the adapter is
		// attached.
		updateSpanCount(layoutManager!!.spanCount)
		recycler_view.setHasFixedSize(true)
		recycler_view.adapter = mediaAdapter
		recycler_view.addItemDecoration(PhotoGridItemDecoration())
		// With no item animator, selection rebinds redraw without change animations.
		recycler_view.itemAnimator = null
		interactionController = ItemInteractionController(
			object : ItemInteractionController.SelectionListener {
				override fun onSelectionChanged(
					longClicked: Boolean,
					position: Int,
					item1: Any?,
					item2: Any?,
				) {
					// Negative positions are ignored. For valid ones, a Set keeps a path from
					// being added twice, and removing an unselected path does nothing.
					if (position >= 0) {
						if (longClicked) {
							selectedPaths.add((item1 as LocalItem).path)
						} else {
							selectedPaths.remove((item1 as LocalItem).path)
						}
						updateSelectionUi()
					}
				}

				override fun onMultipleChoiceModeChanged(open: Boolean) {
					// NOP
				}

				override fun onItemClick(view: View?, position: Int, item1: Any?, item2: Any?) {
					// NOP
				}
			}, mediaAdapter, true
		)
		// The set lives on the fragment, not the view, so it is emptied when the view is rebuilt.
		selectedPaths.clear()
		mediaAdapter.controller = interactionController!!
		interactionController!!.setMultipleChoiceMode(true)
		updateSelectionUi()
	}

	private fun updateSelectionUi() {
		// With 0 paths confirm is disabled; with 1 or more it is enabled.
		confirmView?.isEnabled = selectedPaths.size > 0
		// The count both picks the plural form and fills its placeholder. For example, 3 paths
		// selects the plural form for 3 and inserts 3.
		subtitleView?.text = resources.getQuantityString(
			R.plurals.l_common_selected, selectedPaths.size,
			selectedPaths.size
		)
	}

	// min is the column count. Each item spans one column, so the grid shows min thumbnails per
	// row, each sized by PhotosHelper for that count.
	private fun updateSpanCount(min: Int) {
		mediaAdapter.thumbSize = PhotosHelper.calcPhotoItemWidth(min)
		layoutManager!!.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
			override fun getSpanSize(position: Int): Int {
				return 1
			}
		}
		layoutManager!!.spanCount = min
		layoutManager!!.requestLayout()
		// Decorations are re-measured because their spacing depends on the new column count.
		recycler_view?.invalidateItemDecorations()
	}

	companion object {
		const val PATH_TO_UPLOAD_KEY = "path_to_upload"
	}

}
