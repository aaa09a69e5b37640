/*
 * Routes one View click to a handler chosen by an integer action code, with target and extra
 * holding the untyped receiver and payload for that code. Each branch casts target and extra to
 * the types its code expects, so a pairing of code and objects that does not match fails with a
 * ClassCastException at click time rather than at construction. Codes 0 and 3 pass an item to a
 * plain callback, 1 forwards a linked account to its view holder, and 2 reports a chosen album
 * from an action sheet. Code 4 asks to confirm deleting the selected trash items, 5 applies a time
 * picker's choice, and every other code reports a timeline header's adapter position.
 */
package ui.click

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.photos.PhotosRootVM
import com.evsatro.evsatro.ui.photos.albums.AlbumsActionSheet
import com.evsatro.evsatro.ui.photos.search.TrashActionSheetSelected
import com.evsatro.evsatro.ui.photos.share.LinkExpirationFragment
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikephotos.core.data.dto.SuggestionItem
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.google.android.material.timepicker.MaterialTimePicker
import com.telkomsigma.mobilecloudbisnis.R
import app.ui.shared.ConsumableEvent
import app.timeline.TimelineHeaderHolder
import app.accounts.LinkedAccountsAdapter
import app.accounts.LinkedAccountInfo
import albums.actions.AlbumsActionEvents

/**
 * The runtime types of target and extra must match what the branch for this action casts them to.
 */
class ActionClickListener(
    val target: Any?,
    val action: Int,
    val extra: Any?
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                // Generic arguments are unchecked at runtime, and a null target makes the click a
                // no-op, though extra is still cast and must be a FileItem.
                val onItemClick = target as Function1<FileItem, Unit>?
                val item = extra as FileItem
                onItemClick?.invoke(item)
            }
            1 -> {
                val holder = target as LinkedAccountsAdapter.LinkedAccountViewHolder
                val item = extra as LinkedAccountInfo
                // The account id and name are passed; a null name throws.
                holder.onImportClick.invoke(item.accountId, item.name!!)
            }
            2 -> {
                // The sheet is dismissed before the AlbumChosen event is posted, so a null album
                // throws at album!! only after the sheet has closed.
                with(target as AlbumsActionSheet) {
                    val album = extra as AlbumItem?
                    dismiss()
                    vm.events.value = ConsumableEvent(AlbumsActionEvents.AlbumChosen(album!!))
                }
            }
            3 -> {
                // Unlike code 0, this cast is to a non-null type, so a null target throws instead
                // of being skipped.
                with(target as Function1<SuggestionItem, Unit>) {
                    invoke(extra as SuggestionItem)
                }
            }
            4 -> {
                with(target as TrashActionSheetSelected) {
                    val vm = extra as PhotosRootVM
                    dismiss()
                    // The selected count is passed twice, once to pick the plural form and once as
                    // the format argument. In English, 1 item picks the singular string and 3
                    // picks the plural one, showing 3. Confirming hands the view model to
                    // DeleteSelectedListener.
                    Dialogs.showMessageDialog(
                        context = context,  // context
                        message = resources.getQuantityString(
                            R.plurals.l_common_itemsDeleteFromTrashConfirmation,
                            vm.selectedPhotoItems.size,
                            vm.selectedPhotoItems.size
                        ),  // content
                        title = resources.getQuantityString(
                            R.plurals.l_common_itemsDeleteTitle,
                            vm.selectedPhotoItems.size,
                            vm.selectedPhotoItems.size
                        ),  // title
                        yesResId = R.string.a_common_delete,  // textRightButton
                        noResId = R.string.a_common_cancel,  // textLeftButton
                        onDialogCallback = TrashActionSheetSelected.DeleteSelectedListener(
                            viewModel = vm
                        )
                    )
                }
            }
            5 -> {
                with(target as LinkExpirationFragment) {
                    // The time label is recoloured with the accent colour once a time has been
                    // chosen.
                    val timeText: TextView = requireView().findViewById<AppCompatTextView>(R.id.time_txt)
                    timeText.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.accent_normal
                        )
                    )
                    // The picker's hour and minute are copied into the fragment first, because
                    // formatTime reads them to build the label.
                    with(extra as MaterialTimePicker) {
                        selectedHour = hour
                        selectedMinute = minute
                    }
                    (requireView().findViewById<AppCompatTextView>(R.id.time_txt)).text = formatTime()
                    // Runs last, after the label already shows the new time.
                    applySelectedTime()
                }
            }
            else -> {
                // Every code other than 0 to 5 lands here, including 6 from the secondary
                // constructor.
                val holder = extra as TimelineHeaderHolder
                val onClick = target as Function1<Int, Unit>?
                val position = holder.adapterPosition
                // adapterPosition is negative (RecyclerView.NO_POSITION, -1) when the holder is
                // not bound to a position, and such clicks are dropped.
                if (position >= 0 && onClick != null) {
                    onClick.invoke(position)
                }
            }
        }
    }


    /**
     * Convenience form for timeline headers: the callback becomes target and the holder becomes
     * extra, with code 6 reaching the else branch.
     */
    constructor(item: TimelineHeaderHolder, onClick: Function1<Int, Unit>?)
            :this(onClick, 6, item)
}
