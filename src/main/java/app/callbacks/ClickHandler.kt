/*
 * One click listener serves many screens by switching on an integer code and casting target to the
 * screen type that code expects. A branch may close or navigate back, open a confirmation dialog,
 * toggle a selection or navigate with bundle arguments. Other branches update a share link setting
 * or apply a timeline filter. The caller must pair each code with a target of the matching type,
 * because a mismatched pair throws ClassCastException at the cast. Any code outside 0 to 28
 * reaches the else branch, which expects a TimelineFilterActionSheet.
 */
package app.callbacks

import com.evsatro.evsatro.analytics.AnalyticsTracker
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ui.ActivityBase
import com.evsatro.evsatro.ui.BaseWebViewFragment
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.cleaner.CleanerAnalyzedFragment
import com.evsatro.evsatro.ui.cleaner.CleanerAnalyzingFragment
import com.evsatro.evsatro.ui.cleaner.CleanerCleaningFragment
import com.evsatro.evsatro.ui.contacts.ContactsHomeFragment
import com.evsatro.evsatro.ui.contacts.recover.ContactsRecoverFragment
import com.evsatro.evsatro.ui.contacts.recover.ContactsSelectorFragment
import com.evsatro.evsatro.ui.contacts.restore.BackupsRestoreFragment
import com.evsatro.evsatro.ui.files.FilesAddActionSheet
import com.evsatro.evsatro.ui.files.FilesBaseFragment
import com.evsatro.evsatro.ui.files.FilesHomeFragment
import com.evsatro.evsatro.ui.files.open.pdf.PdfFragment
import com.evsatro.evsatro.ui.files.select.SelectBaseFragment
import com.evsatro.evsatro.ui.more.about.FeedbackFragment
import com.evsatro.evsatro.ui.more.settings.bucket.BucketFragment
import com.evsatro.evsatro.ui.more.settings.theme.ThemeFragment
import com.evsatro.evsatro.ui.more.statistic.StatisticFragment
import com.evsatro.evsatro.ui.photos.albums.AlbumsFragment
import com.evsatro.evsatro.ui.photos.albums.MemoriesFragment
import com.evsatro.evsatro.ui.photos.albums.create.CreateAlbumFragment
import com.evsatro.evsatro.ui.photos.albums.select.SelectAlbumFragment
import com.evsatro.evsatro.ui.photos.family.ManageFamilyFragment
import com.evsatro.evsatro.ui.photos.flashbacks.FlashbacksFragment
import com.evsatro.evsatro.ui.photos.search.SearchFragment
import com.evsatro.evsatro.ui.photos.search.SearchResultsView
import com.evsatro.evsatro.ui.photos.share.CreateLinkFragment
import com.evsatro.evsatro.ui.photos.share.EditPasswordFragment
import com.evsatro.evsatro.ui.photos.share.LinkAccessFragment
import com.evsatro.evsatro.ui.photos.share.LinkTypeFragment
import com.evsatro.evsatro.ui.photos.share.ShareLinkHelper
import com.evsatro.evsatro.ui.photos.timeline.TimelineFilterActionSheet
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.cloudikephotos.core.timeline.TimelineFilter
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.telkomsigma.mobilecloudbisnis.R
import search.SearchPlaceholderInfo

/**
 * Click listener shared by many screens; [action] selects the handler that runs on [target].
 */
class ClickHandler(val target: Any, val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        // Each branch casts target itself, so the check that target fits the code happens only
        // when the click arrives, not when the handler is built.
        when (action) {
            0 -> (target as ActivityBase).finish()

            1 -> {
                val fragment = target as BaseWebViewFragment
                // The view model is told the web view is closed before the screen is left.
                fragment.viewModel.isWebViewOpened = false
                // Inside a NavActivity the fragment pops its own navigation; under any other host
                // the whole activity is finished, and with no activity attached nothing happens.
                if (fragment.activity is NavActivity) {
                    fragment.navigateBackSafely()
                } else {
                    fragment.activity?.finish()
                }
            }

            2 -> (target as CleanerAnalyzedFragment).onToolbarActionClick(view)

            3 -> {
                val fragment = target as CleanerAnalyzingFragment
                // The returned dialog is stored in rootVM.dialog, so the view model keeps a
                // reference to it; the title argument is null and the listener handles the stop or
                // continue choice.
                fragment.rootVM.dialog = Dialogs.showMessageDialog(
                    fragment.requireActivity(),
                    null,
                    fragment.getString(R.string.l_cleaner_stopScanningConfirmation),
                    R.string.a_cleaner_stopScanning,
                    R.string.a_cleaner_continueScanning,
                    CleanerAnalyzingFragment.StorageSettingsDialogListener()
                )
            }

            4 -> {
                val fragment = target as CleanerCleaningFragment
                fragment.rootVM.dialog = Dialogs.showMessageDialog(
                    fragment.requireActivity(),
                    null,
                    fragment.getString(R.string.l_cleaner_stopCleaningConfirmation),
                    R.string.a_cleaner_stopCleaning,
                    R.string.a_cleaner_continueCleaning,
                    CleanerCleaningFragment.CancelDialogListener()
                )
            }

            // The with block puts the ContactsHomeFragment companion object in scope as an
            // implicit receiver while the call runs on target.
            5 -> with(ContactsHomeFragment) { (target as ContactsHomeFragment).onRestoreContactsClick() }

            6 -> (target as ContactsRecoverFragment).navigateBackSafely()

            7 -> (target as ContactsSelectorFragment).navigateBackSafely()

            8 -> {
                val fragment = target as BackupsRestoreFragment
                // The screen is popped first, and then the restore held by contactsVM is
                // cancelled.
                fragment.navigateBackSafely()
                fragment.contactsVM.cancelRestore()
            }

            9 -> {
                val sheet = target as FilesAddActionSheet
                // This local action shadows the constructor property inside this branch; when
                // pendingAction is null the click does nothing.
                val action = sheet.pendingAction
                if (action != null) {
                    sheet.closeAndRun(action)
                }
            }

            10 -> (target as FilesBaseFragment).showSortDialog()

            11 -> {
                val fragment = target as FilesHomeFragment
                // The map is emptied first so that it ends up holding exactly the items selected
                // below, keyed by path.
                fragment.selectedFileItems.clear()
                val adapter = fragment.adapter
                // Toggles between selecting every file and clearing the selection
                if (adapter.interactionController!!.getSelectedCount() != adapter.currentList.size) {
                    // For example, 3 of 5 selected selects all 5; only 5 of 5 clears, leaving
                    // selectedFileItems empty.
                    adapter.setAllSelected(true)
                    for (item in adapter.currentList) {
                        // Items with the same path overwrite one another, so the map can hold
                        // fewer entries than currentList.
                        fragment.selectedFileItems.put(item.path, item)
                    }
                } else {
                    adapter.setAllSelected(false)
                }
                // The title and the action-dots state both read the adapter's count after the
                // toggle; the dots are disabled once nothing is selected. Each !! throws if
                // interactionController or actionDotsView is null.
                fragment.updateActionModeTitle(adapter.interactionController!!.getSelectedCount())
                fragment.actionDotsView!!.isEnabled =
                    adapter.interactionController!!.getSelectedCount() != 0
            }

            12 -> (target as PdfFragment).navigateBackSafely()

            13 -> (target as SelectBaseFragment).confirmSelection()

            14 -> (target as FeedbackFragment).onSendClicked()

            15 -> (target as BucketFragment).navigateBackSafely()

            16 -> (target as ThemeFragment).setDarkTheme()

            17 -> (target as StatisticFragment).navigateBackSafely()

            // Opens the album actions destination without arguments or navigation options.
            18 -> (target as AlbumsFragment).findNavController()
                .navigate(R.id.fragment_albums_actions, null, null)

            19 -> {
                val fragment = target as MemoriesFragment
                ShareLinkHelper.openAlbumCreateLink(
                    fragment.findNavController(),
                    fragment.selectedAlbumItems.values.first(),
                    false
                )
            }

            20 -> {
                val fragment = target as CreateAlbumFragment
                fragment.addPhotosOnStart = true
                fragment.findNavController().navigate(R.id.fragment_picker, null, null)
            }

            21 -> {
                val fragment = target as SelectAlbumFragment
                val bundle = Bundle()
                // clear_back_stack is always the negation of backToFlashbacks: a true
                // backToFlashbacks from navArgs sends clear_back_stack false, and a false one
                // sends true.
                bundle.putBoolean("add_photos_on_start", true)
                bundle.putBoolean("backToFlashbacks", fragment.navArgs.backToFlashbacks)
                bundle.putBoolean("clear_back_stack", !fragment.navArgs.backToFlashbacks)
                fragment.findNavController().navigate(R.id.fragment_create_album, bundle, null)
            }

            22 -> {
                val fragment = target as ManageFamilyFragment
                val activity = fragment.requireActivity() as AppCompatActivity
                val family = fragment.manageFamilyVM.family
                PhotosHelper.shareInvite(
                    activity,
                    if (family != null) PhotosHelper.getInviteLink(family) else null,
                    fragment.getString(R.string.l_family_sendInvite)
                )
            }

            23 -> {
                val fragment = target as FlashbacksFragment
                val bundle = Bundle()
                bundle.putBoolean("backToFlashbacks", true)
                // The app-wide photo selection is replaced by at most the current photo, keyed by
                // its id; when getCurrentPhotoItem returns null, select-album opens with an empty
                // selection.
                App.selectedPhotoItems.clear()
                val item = fragment.getCurrentPhotoItem()
                if (item != null) {
                    App.selectedPhotoItems.put(item.id, item)
                }
                fragment.findNavController().navigate(R.id.fragment_select_album, bundle, null)
            }

            24 -> {
                // The fragment's view must exist and contain search_results as a
                // SearchResultsView, or the cast below throws; its empty state is enabled before
                // deleted items are requested.
                val fragment = target as SearchFragment
                (fragment.view?.findViewById<android.view.View>(R.id.search_results) as SearchResultsView)
                    .canShowEmptyState = true
                val vm = fragment.vm
                // The parent fragment's view lifecycle is used, and requireParentFragment throws
                // if this fragment has no parent.
                val lifecycleOwner = fragment.requireParentFragment().viewLifecycleOwner
                val placeholder = SearchPlaceholderInfo(
                    fragment.getString(R.string.a_photos_searchDeleted),
                    R.drawable.ic_search_deleted_ph
                )
                // Deleted items are shown with the placeholder text and icon, and then the trash
                // timeline is reloaded from the backend.
                vm.showDeletedItems(lifecycleOwner, placeholder)
                fragment.vm.timelineTrash.reloadBackend(false)
            }

            25 -> {
                val fragment = target as CreateLinkFragment
                // A keyboard-tap haptic plays before the link-type screen opens.
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                val controller = fragment.findNavController()
                // The toolbar subtitle from this screen's navArgs is passed on unchanged.
                controller.navigate(
                    R.id.fragment_photos_link_type,
                    bundleOf("toolbarSubtitle" to fragment.navArgs.toolbarSubtitle),
                    null
                )
            }

            26 -> {
                val fragment = target as EditPasswordFragment
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                // Unlike the cleaner dialogs, this dialog is not stored anywhere, and the activity
                // passed may be null if the fragment is detached; MakePublicCallback receives the
                // fragment and handles the answer.
                Dialogs.showMessageDialog(
                    fragment.activity,
                    fragment.getString(R.string.l_common_deletePassConfirmationMessage),
                    fragment.getString(R.string.l_common_deletePassConfirmation),
                    R.string.a_common_yes,
                    R.string.a_common_cancel,
                    EditPasswordFragment.MakePublicCallback(fragment)
                )
            }

            27 -> {
                val fragment = target as LinkAccessFragment
                // The !! throws if no permission has been chosen on the screen.
                val permission = fragment.permission!!
                // Every other setting of the link configuration is kept; only the permission is
                // replaced.
                ShareLinkHelper.setPermission(permission)
                fragment.navigateBackSafely()
            }

            28 -> {
                val fragment = target as LinkTypeFragment
                // The radio buttons are refreshed after the type changes so that they show the
                // password-protected option as chosen.
                fragment.selectedType = SharedLinkItem.Type.PASSWORD_PROTECTED
                fragment.updateRadioButtons()
            }

            else -> {
                val sheet = target as TimelineFilterActionSheet
                // The event name depends on the instance: photos_filters_photos for a personal
                // instance, familycloud_filters_photos otherwise.
                AnalyticsTracker.logEvent(
                    null,
                    if (sheet.viewModel.isPersonalInstance()) "photos_filters_photos" else "familycloud_filters_photos"
                )
                val vm = sheet.viewModel
                val type = TimelineFilter.ByMediaType.PHOTOS
                // The upload-status filter is reset to NOT_SET, so only the PHOTOS media type
                // applies when applyFilters runs, and only then is the sheet dismissed.
                vm.uploadStatusFilter = TimelineFilter.ByUploadStatus.NOT_SET
                vm.mediaTypeFilter = type
                vm.applyFilters()
                sheet.dismiss()
            }
        }
    }
}
