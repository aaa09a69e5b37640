/*
 * Routes a click to one of many fragment-specific handlers, chosen by the integer action code
 * fixed at construction, after casting the stored fragment to the type that code expects. Most
 * codes just call a method on the fragment, such as navigating back, cancelling or switching
 * theme. Others read the fragment's state and act on it: recovering deleted contacts, selecting a
 * single file and opening an action sheet, building navigation bundles, toggling every storage
 * bucket, or handing a share-link action to the photo operation handler. The code and the fragment
 * must match, because a mismatched pair throws ClassCastException on the click itself.
 */
package com.evsatro.evsatro.ui.cleaner

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.hideKeyboard
import com.evsatro.evsatro.tool.logDebug
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.cleaner.select.CleanerSelectFragment
import com.evsatro.evsatro.ui.contacts.ContactsHomeFragment
import com.evsatro.evsatro.ui.contacts.ContactsHomeFragment.Companion.onRecoverContactsClick
import com.evsatro.evsatro.ui.contacts.recover.ContactsRecoverFragment
import com.evsatro.evsatro.ui.contacts.recover.ContactsSelectorFragment
import com.evsatro.evsatro.ui.contacts.restore.BackupsRestoreFragment
import com.evsatro.evsatro.ui.files.FilesAddActionSheet
import com.evsatro.evsatro.ui.files.open.FilesMediaFragment
import com.evsatro.evsatro.ui.files.open.OpenWithFragment
import com.evsatro.evsatro.ui.files.open.pdf.PdfFragment
import com.evsatro.evsatro.ui.files.select.LocalMediaFragment
import com.evsatro.evsatro.ui.files.select.SelectBaseFragment
import com.evsatro.evsatro.ui.more.about.AboutFragment
import com.evsatro.evsatro.ui.more.import_.ImportFragment
import com.evsatro.evsatro.ui.more.settings.bucket.BucketFragment
import com.evsatro.evsatro.ui.more.settings.theme.ThemeFragment
import com.evsatro.evsatro.ui.photos.albums.picker.PickerFragment
import com.evsatro.evsatro.ui.photos.flashbacks.FlashbacksFragment
import com.evsatro.evsatro.ui.photos.operations.PhotosBlockingOperationHandler
import com.evsatro.evsatro.ui.photos.share.CreateLinkFragment
import com.evsatro.evsatro.ui.photos.share.CreatePasswordFragment
import com.evsatro.evsatro.ui.photos.share.EditPasswordFragment
import com.evsatro.evsatro.ui.photos.share.LinkAccessFragment
import com.evsatro.evsatro.ui.photos.share.LinkExpirationFragment
import com.evsatro.evsatro.ui.photos.share.ShareLinkHelper
import com.evsatro.evsatro.ui.photos.similar.SimilarAutouploadSheet
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.google.android.material.textfield.TextInputEditText
import com.telkomsigma.mobilecloudbisnis.R
import albumcontent.AlbumContentFragmentArgs
import photos.action.PhotoAction

/**
 * Shared click listener; [action] selects which fragment handler runs for [fragment].
 */
class FragmentClickListener constructor(val action: Int, val fragment: Fragment)
    : View.OnClickListener {

    /**
     * The clicked view is ignored, so every view given the same listener behaves the same way. Any
     * action outside 0 to 23 falls through to the final branch, which expects a
     * SimilarAutouploadSheet.
     */
    override fun onClick(view: View) {
        when (action) {
            // Codes 0 and 1 share the same permission gate and differ only in the action passed to
            // it (ScanAction or AnalyzeAction) and in the fragment type.
            0 -> (fragment as CleanerEmptyFragment).withStoragePermission(ScanAction)
            1 -> (fragment as CleanerInactiveFragment).withStoragePermission(AnalyzeAction)
            2 -> (fragment as CleanerSelectFragment).navigateBackSafely()
            3 -> (fragment as ContactsHomeFragment).onRecoverContactsClick()
            4 -> {
                val vm = (fragment as ContactsRecoverFragment).contactsVM
                logDebug("ContactsVM", "recoverDeletedContacts()")
                val contacts = vm.deletedContactsLiveData.value
                // Recovery starts only if the LiveData already holds a list; while it is still
                // null the click does nothing and shows nothing.
                if (contacts != null) {
                    ContactManager.recoverProcessor.recover(contacts)
                }
            }
            5 -> (fragment as ContactsSelectorFragment).navigateBackSafely()
            6 -> (fragment as BackupsRestoreFragment).navigateBackSafely()
            7 -> {
                val sheet = fragment as FilesAddActionSheet
                val pending = sheet.pendingAction
                // With no pending action the sheet stays open and the click has no effect.
                if (pending != null) {
                    sheet.closeAndRun(pending)
                }
            }
            8 -> {
                val fr = fragment as FilesMediaFragment
                // Stays false unless an item was found and stored without throwing, so the action
                // sheet never opens on an empty or failed selection.
                var selected = false
                try {
                    val item = fr.currentFileItem
                    if (item != null) {
                        // Clearing first leaves exactly one entry in the selection map, keyed by
                        // the item's path.
                        fr.selectedFileItems.clear()
                        fr.selectedFileItems.put(item.path, item)
                        selected = true
                    }
                } catch (e: Throwable) {
                    // A failure while reading or storing the item is logged and reported instead
                    // of crashing the click.
                    App.logException(e, "setSelectedItem", report = true)
                }
                if (selected) {
                    // Passes true here, while codes 9 and 10 pass false.
                    fr.showActionSheet(true)
                }
            }
            9 -> {
                val fr = fragment as OpenWithFragment
                fr.selectedFileItems.clear()
                // Same single-item selection as code 8, but without a null check or exception
                // handling, because fileItem is read directly.
                fr.selectedFileItems.put(fr.fileItem.path, fr.fileItem)
                fr.showActionSheet(false)
            }
            10 -> {
                val fr = fragment as PdfFragment
                fr.selectedFileItems.clear()
                fr.selectedFileItems.put(fr.fileItem.path, fr.fileItem)
                fr.showActionSheet(false)
            }
            11 -> (fragment as LocalMediaFragment).navigateBackSafely()
            12 -> {
                val fr = fragment as SelectBaseFragment
                fr.finishSelection()
            }
            13 -> {
                val fr = fragment as AboutFragment
                Dialogs.showMessageDialog(
                    fr.requireActivity(), fr.getString(R.string.l_settings_clearCacheConfirmation), null,
                    R.string.a_common_clear, R.string.a_common_cancel, fr.ClearCacheCallback(),
                    true
                )
            }
            14 -> {
                val fr = (fragment as ImportFragment)
                val navController = fr.findNavController()
                // Both values are force-unwrapped, so the click throws NullPointerException if
                // either is still null, and no navigation happens.
                val dropboxAuthUrl = fr.dropboxAuthUrl!!
                val dropboxCookie = fr.dropboxCookie!!
                // Falls back to true when the preference was never stored.
                val dropboxAuthByCookie = Prefs.preferences.getBoolean("extra_info_auth_by_cookie", true)
                val dropboxTitle = fr.getString(R.string.l_import_dropbox)
                val args = Bundle().apply {
                    putString("url", dropboxAuthUrl)
                    putString("cookie", dropboxCookie)
                    putBoolean("authByCookie", dropboxAuthByCookie)
                    putString("title", dropboxTitle)
                    putBoolean("alwaysLightTheme", true)
                }
                navController.navigate(R.id.fragment_dropbox_web_view, args, null)
            }
            15 -> {
                val fr = fragment as BucketFragment
                // Flips the switch in code; the next line reads it again, so isChecked holds the
                // new state. For example, a switch that was on ends off, and every bucket below
                // becomes disabled.
                fr.requireView().findViewById<SwitchCompat>(R.id.all_buckets_switch).let {
                    it.isChecked = !it.isChecked
                }
                val isChecked = fr.requireView().findViewById<SwitchCompat>(R.id.all_buckets_switch).isChecked
                with(fr.adapter) {
                    // Cleared first so the commit holds only this click's changes, which here
                    // means every bucket.
                    itemsToUpdate.clear()
                    // Every bucket goes into itemsToUpdate whether the switch ends checked or
                    // unchecked; only enabled differs.
                    items.forEach {
                        // Any subscription already attached to a bucket is disposed before its
                        // enabled flag is overwritten.
                        it.disposable?.dispose()
                        it.enabled = isChecked
                        itemsToUpdate.add(it)
                    }
                    // The list is redrawn first, and then the commit of itemsToUpdate is
                    // scheduled.
                    notifyDataSetChanged()
                    scheduleCommit()
                }
            }
            16 -> (fragment as ThemeFragment).setDarkTheme()
            17 -> (fragment as PickerFragment).onCancel()
            18 -> {
                val fr = fragment as FlashbacksFragment
                val navController = fr.findNavController()
                // Only the flashbacksMode value is taken from these args; the bundle itself is
                // built by hand below.
                val albumArgs = AlbumContentFragmentArgs(true)
                val args = Bundle().apply {
                    putBoolean("flashbacksMode", albumArgs.flashbacksMode)
                    // Shared-link mode is always off on this path; only flashbacksMode comes from
                    // AlbumContentFragmentArgs.
                    putBoolean("sharedLinkMode", false)
                }
                navController.navigate(R.id.fragment_open_album, args, null)
            }
            19 -> {
                val fr = fragment as CreateLinkFragment
                // The screen is left before the link is deleted; linkId and rootVM are still read
                // from the same fragment afterwards.
                fr.navigateBackSafely()
                val vm = fr.rootVM
                val sharedLinkId = fr.linkId
                // The share action is built from the view model's share and the link id read from
                // the fragment.
                PhotosBlockingOperationHandler.handle(PhotoAction.ShareLinkAction(vm.share, sharedLinkId))
            }
            20 -> {
                val fr = fragment as CreatePasswordFragment
                // The keyboard is hidden before validation, so it closes even when the password is
                // rejected.
                hideKeyboard(fr.requireView().findViewById<TextInputEditText>(R.id.edit_password))
                // The password is stored and the screen closed only when validation passes;
                // otherwise the user stays on this screen.
                if (fr.validatePassword(fr.password)) {
                    ShareLinkHelper.setPassword(fr.password)
                    fr.navigateBackSafely()
                }
            }
            21 -> (fragment as EditPasswordFragment).navigateBackSafely()
            22 -> {
                val fr = fragment as LinkAccessFragment
                // The permission is set first, and the icons are then refreshed so they show the
                // new value.
                fr.permission = SharedLinkItem.Permission.VIEW_ONLY
                fr.updatePermissionIcons()
            }
            23 -> (fragment as LinkExpirationFragment).navigateBackSafely()
            else -> (fragment as SimilarAutouploadSheet).findNavController()
                .navigate(R.id.fragment_photos_settings, null, null)
        }
    }

}
