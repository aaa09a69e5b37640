/*
 * Routes one View click to a handler chosen by an integer action code, with target and extra
 * holding the untyped receiver and payload that code expects. Each branch casts both on every
 * click, so a wrong pairing fails only when the view is tapped. Codes 0, 4 and 5 pass an item to
 * an optional callback, and 1 opens a web page from stored preferences with extra as its title.
 * Code 2 cancels a linked account through its view holder, 3 opens an album from an action sheet,
 * and 6 asks to confirm restoring all trash items. Code 7 and every other code report a holder's
 * adapter position to an optional callback.
 */
package ui.click

import android.content.SharedPreferences
import android.view.View
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.tool.resolveTemplate
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.more.MoreHomeFragment
import com.evsatro.evsatro.ui.photos.PhotosRootVM
import com.evsatro.evsatro.ui.photos.albums.AlbumsActionSheet
import com.evsatro.evsatro.ui.photos.search.TrashActionSheet
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.telkomsigma.mobilecloudbisnis.R
import app.navargs.WebViewFragmentArgs
import app.ui.shared.ConsumableEvent
import app.accounts.LinkedAccountsAdapter
import app.accounts.LinkedAccountInfo
import androidx.recyclerview.widget.RecyclerView
import app.navargs.DualActionViewHolder
import albums.actions.AlbumsActionEvents

/**
 * The runtime types of target and extra must match what the branch for this action casts them to.
 */
class MenuClickListener(
    val target: Any?,
    val action: Int,
    val extra: Any?
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                // A null target skips the call, but extra is still cast and must be a FileItem.
                val onItemClick = target as Function1<FileItem, Unit>?
                val item = extra as FileItem
                onItemClick?.invoke(item)
            }
            1 -> {
                with(target as MoreHomeFragment) {
                    val title = extra as String
                    val controller: NavController = findNavController()
                    val prefs: SharedPreferences = Prefs.preferences
                    // extra_info_url must be stored in the preferences or the !! throws, and the
                    // stored text passes through resolveTemplate before use.
                    val url = resolveTemplate(prefs.getString("extra_info_url", null)!!)
                    // Cookie authentication defaults to on when the flag was never stored.
                    val withAuth = prefs.getBoolean("extra_info_auth_by_cookie", true)
                    // Opens the web view destination with the resolved url, the auth flag and
                    // extra as its title, passing no navigation options.
                    controller.navigate(
                        R.id.fragment_web_view,
                        WebViewFragmentArgs(url, withAuth, title, false).toBundle(), null
                    )
                }
            }
            2 -> {
                val holder = target as LinkedAccountsAdapter.LinkedAccountViewHolder
                val item = extra as LinkedAccountInfo
                // name must be set for this code, or the !! throws.
                holder.onCancelClick.invoke(item.accountId, item.name!!)
            }
            3 -> {
                with(target as AlbumsActionSheet) {
                    val album = extra as AlbumItem?
                    dismiss()
                    // The sheet closes before OpenAlbum is posted, so a null album throws at
                    // album!! only after dismissal.
                    vm.events.value = ConsumableEvent(AlbumsActionEvents.OpenAlbum(album!!))
                }
            }
            4 -> {
                // Here a null album is passed on unchanged, and only a null target skips the call.
                val onItemClick = target as Function1<AlbumItem?, Unit>?
                onItemClick?.invoke(extra as AlbumItem?)
            }
            5 -> {
                val onItemClick = target as Function1<FamilyMemberItem, Unit>?
                val item = extra as FamilyMemberItem
                onItemClick?.invoke(item)
            }
            6 -> {
                with(target as TrashActionSheet) {
                    val vm = extra as PhotosRootVM
                    dismiss()
                    // Confirming hands the view model to RestoreAllListener, and the sheet is
                    // dismissed before the dialog opens.
                    Dialogs.showMessageDialog(
                        context = context,  // context
                        message = getString(R.string.l_common_fullRestoreItemsFromTrashConfirmation),  // content
                        title = getString(R.string.a_common_restoreAll),  // title
                        yesResId = R.string.a_common_yes,  // textRightButton
                        noResId = R.string.a_common_cancel,  // textLeftButton
                        onDialogCallback = TrashActionSheet.RestoreAllListener(
                            viewModel = vm
                        )
                    )
                }
            }
            7 -> {
                // Any RecyclerView.ViewHolder works here, and its adapterPosition is read at click
                // time, not at bind time.
                val onClick = target as Function1<Int, Unit>?
                val holder = extra as RecyclerView.ViewHolder
                onClick?.invoke(holder.adapterPosition)
            }
            else -> {
                // Every code other than 0 to 7 ends here, and extra must then be a
                // DualActionViewHolder.
                val onClick = target as Function1<Int, Unit>?
                val holder = extra as DualActionViewHolder
                onClick?.invoke(holder.adapterPosition)
            }
        }
    }
}
