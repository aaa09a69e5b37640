/*
 * Handles clicks from several unrelated screens through one listener. The integer given at
 * construction picks a branch, and each branch casts the two untyped arguments to the types it
 * expects. A mismatch between the code and the arguments therefore fails with a ClassCastException
 * only when the view is clicked. The branches open the cleaner selection screen, remove a linked
 * account, confirm deleting albums, confirm emptying the trash, or pass an adapter position to a
 * callback.
 */
package cleaner

import app.accounts.LinkedAccountInfo
import app.accounts.LinkedAccountsAdapter
import android.view.View
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.cleaner.CleanerAnalyzedFragment
import com.evsatro.evsatro.ui.photos.PhotosRootVM
import com.evsatro.evsatro.ui.photos.albums.AlbumsActionSheet
import com.evsatro.evsatro.ui.photos.search.TrashActionSheet
import com.evsatro.evsatro.ui.photos.timeline.PhotoVH
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.telkomsigma.mobilecloudbisnis.R
import app.navargs.DualActionViewHolder

/**
 * Shared click listener for several screens; [type] selects which one and
 * how [first] and [second] are interpreted.
 */
class OnClickDispatcher(
    private val first: Any?,
    private val type: Int,
    private val second: Any?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                val fragment = first as CleanerAnalyzedFragment
                val cleanerType = second as CleanerType
                val bundle = bundleOf("cleanerType" to cleanerType)
                fragment.findNavController().navigate(R.id.fragment_cleaner_select, bundle, null)
            }
            1 -> {
                val holder = first as LinkedAccountsAdapter.LinkedAccountViewHolder
                val item = second as LinkedAccountInfo
                // Throws if the account has no import task id; otherwise the holder's remove
                // callback, when set, receives that id.
                holder.onRemoveClick?.invoke(item.importTaskId!!)
            }
            3 -> {
                val fragment = first as AlbumsActionSheet
                val item = second as AlbumItem?
                fragment.dismiss()
                // The title's plural form and its number both come from the size of the view
                // model's album map, e.g. three entries give the three-album form.
                Dialogs.showMessageDialog(
                    fragment.requireContext(),
                    fragment.getString(
                        if (item != null) {
                            // Chosen when a single album item was passed; a null item picks the
                            // wording for several albums.
                            R.string.l_albums_albumDeleteConfirmation
                        } else {
                            R.string.l_albums_albumsDeleteConfirmation
                        }
                    ),
                    fragment.resources.getQuantityString(
                        R.plurals.l_albums_albumDeleteTitle,
                        fragment.vm.albumItemsById.size,
                        fragment.vm.albumItemsById.size
                    ),
                    R.string.a_common_delete,
                    R.string.a_common_cancel,
                    AlbumsActionSheet.SelectedAlbumsCallback(fragment)
                )
            }
            4 -> {
                // Clear all
                val fragment = first as TrashActionSheet
                val rootVM = second as PhotosRootVM
                fragment.dismiss()
                // Uses the activity rather than the just-dismissed sheet as the dialog context;
                // confirming is handled by a listener holding the root view model.
                Dialogs.showMessageDialog(
                    fragment.requireActivity(),
                    fragment.getString(R.string.l_common_deleteAllFromTrashConfirmation),
                    fragment.getString(R.string.a_common_clearAll),
                    R.string.a_common_yesDelete,
                    R.string.a_common_cancel,
                    TrashActionSheet.RestoreAllListener(rootVM)
                )
            }
            5 -> {
                val callback = first as ((Int) -> Unit)?
                val holder = second as DualActionViewHolder
                // Unlike the default branch, this one does not check for a negative position; a
                // null callback makes the click do nothing.
                callback?.invoke(holder.bindingAdapterPosition)
            }
            else -> {
                // Any type code not handled above, 2 included, lands here and treats first as a
                // photo holder.
                val vh = first as PhotoVH
                val itemClick = second as ((Int) -> Unit)?
                val position = vh.bindingAdapterPosition
                // bindingAdapterPosition is -1 when the holder is no longer bound to an adapter
                // item, so such clicks are dropped.
                if (position >= 0) {
                    itemClick?.invoke(position)
                }
            }
        }
    }
}
