/*
 * A paged RecyclerView adapter for the photo timeline, mixing section headers and photo cells, and
 * also serving as the header source for the sticky header decoration and the fast scroller's
 * section title. An item counts as a header when it sits at position 0 or its id is 0L, and the
 * same rule drives view types, header lookup and binding. Header titles are the item's createdAt
 * formatted as month and year. Checkbox state comes from interactionController, keyed by
 * createdAt. bindHeader stores the last title it formatted so that getHeaderText can return it.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.timeline.StickyHeaderDecoration
import app.timeline.TimelineHeaderHolder
import com.evsatro.evsatro.tool.currentLocale
import com.evsatro.evsatro.ui.utils.ItemInteractionController
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.telkomsigma.mobilecloudbisnis.R
import fastscroll.FastScroller
import formats.timelineHeaderFormat
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import java.text.SimpleDateFormat
import java.util.Date

class TimelineAdapter : PagingDataAdapter<PhotoItem, RecyclerView.ViewHolder>(
    DIFF_CALLBACK
), FastScroller.SectionTitleProvider, StickyHeaderDecoration.HeaderListener {

    /**
     * Both are passed unchanged to every PhotoVH bind and stay 0 until the host sets them.
     */
    var spanCount: Int = 0
    var itemWidth: Int = 0

    /**
     * onHeaderClick and bindHeader dereference this with !!, so it must be set before the sticky
     * header is bound or clicked; onBindViewHolder tolerates null.
     */
    var interactionController: ItemInteractionController? = null

    var onPhotoClick: ((PhotoItem) -> Unit)? = null

    fun checkHeaderSelection(
        sectionObservable: Observable<List<PhotoItem>>,
        recyclerView: StickyRecyclerView?,
        headerItem: PhotoItem,
        isNeedCheck: Boolean
    ) {
        // Only the first emitted section list is used; an empty source becomes an error for
        // SectionLoadErrorHandler, otherwise HeaderSelectionHandler receives it.
        val headerItemObservable = sectionObservable.firstOrError()
        headerItemObservable.subscribeBy(SectionLoadErrorHandler(headerItem),
            HeaderSelectionHandler(this, isNeedCheck, recyclerView)
        )
    }

    /**
     * Reports the header with a null view and its createdAt as the key, then forwards it to
     * onPhotoClick; nothing happens if that position has no loaded item.
     */
    override fun onHeaderClick(position: Int) {
        getItem(position)?.let {
            interactionController!!.onItemClick(null, position, it, it.createdAt)
            onPhotoClick?.invoke(it)
        }
    }

    /**
     * Position 0 and below always count as headers; other positions are headers only when the
     * loaded item's id is 0L, so an unloaded placeholder counts as a photo. Example: position 5
     * with id 0 gives true, and with id 42 gives false.
     */
    override fun isHeaderPosition(position: Int): Boolean {
        if (position > 0) {
            getItem(position)?.let {
                if (it.id == 0L) {
                    return true
                }
            }
            return false
        }
        return true
    }

    /**
     * Returns the title from the latest bindHeader call, or an empty string before the first one.
     */
    override fun getHeaderText(): String {
        return headerText
    }

    override fun bindHeader(view: View?, position: Int) {
        getItem(position)?.let {headerItem ->
            val createdAt = headerItem.createdAt
            // A single shared formatter is created on first use with the locale of that moment and
            // reused afterwards.
            if (timelineHeaderFormat == null) {
                timelineHeaderFormat = SimpleDateFormat("LLLL yyyy", currentLocale)
            }
            headerText = timelineHeaderFormat!!.format(Date(createdAt))
            view?.findViewById<TextView>(R.id.timeline_header_text)?.text = headerText

            view?.findViewById<AppCompatCheckBox>(R.id.header_checkbox)?.apply {
                setVisibleOrGone(interactionController!!.isMultipleChoice())
                isChecked = interactionController!!.isSelected(headerItem.createdAt)
            }
        }
    }

    /**
     * Walks back to the nearest header; with headers at 0 and 10, item 14 checks 14, 13, 12, 11
     * and 10, then returns 10. Non-negative input stops at 0 at the latest, because position 0 is
     * always a header.
     */
    override fun getHeaderPositionForItem(itemPosition: Int): Int {
        var position = itemPosition
        do {
            if (this.isHeaderPosition(position)) {
                return position
            }
            position--
        } while (position >= 0)
        return 0
    }

    override fun clearHeaderCache() {
    }

    /**
     * Written by bindHeader and read by getHeaderText.
     */
    private var headerText: String = ""

    fun getItemAt(position: Int): PhotoItem? = getItem(position)

    /**
     * Starts with 0 and gains each position bound as a header holder; the linked set keeps
     * insertion order and ignores repeats.
     */
    val headerPositions = linkedSetOf(0)

    override fun getItemViewType(position: Int): Int {
        return if (isHeaderPosition(position)) {
            VIEW_TYPE_HEADER
        } else {
            VIEW_TYPE_ITEM
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PhotoVH -> {
                // The item may be null for a placeholder that has not loaded yet.
                holder.bind(getItem(position), interactionController, itemWidth, spanCount)
            }
            is TimelineHeaderHolder -> {
                val item = getItem(position)
                val interactionController = interactionController
                // The checkbox is shown only in multiple-choice mode, and a missing controller
                // hides it.
                holder.selectCheckBox?.setVisibleOrGone(interactionController?.isMultipleChoice() == true)

                item?.let {
                    val createdAt = it.createdAt
                    holder.headerText?.let { headerText ->
                        if (timelineHeaderFormat == null) {
                            timelineHeaderFormat = SimpleDateFormat("LLLL yyyy", currentLocale)
                        }
                        headerText.text = timelineHeaderFormat!!.format(Date(createdAt))
                    }
                    holder.selectCheckBox?.let { checkbox ->
                        checkbox.isChecked = interactionController?.isSelected(createdAt) ?: false
                    }
                }
                // The position is recorded even when the item has not loaded.
                headerPositions.add(position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        val holder: RecyclerView.ViewHolder
        // Any view type other than VIEW_TYPE_ITEM produces a header holder.
        if (viewType == VIEW_TYPE_ITEM) {
            holder = PhotoVH(
                layoutInflater.inflate(R.layout.timeline_photo_item, parent, false),
                ItemTapHandler(this),
                ItemLongPressHandler(this)
            )
        } else {
            holder = TimelineHeaderHolder(
                layoutInflater.inflate(R.layout.timeline_header, parent, false),
                ItemCreatedAtHandler(this)
            )
        }

        return holder
    }

    companion object {
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_ITEM = 2

        /**
         * Items are treated as the same when they compare equal, and their contents as the same
         * when their ids match.
         */
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<PhotoItem>() {
            override fun areItemsTheSame(oldPhotoItem: PhotoItem, newPhotoItem: PhotoItem): Boolean {
                return (oldPhotoItem == newPhotoItem)
            }

            override fun areContentsTheSame(oldPhotoItem: PhotoItem,
                                            newPhotoItem: PhotoItem): Boolean {
                return oldPhotoItem.id == newPhotoItem.id
            }
        }
    }
}
