/*
 * Routes clicks from many screens through one View.OnClickListener: each instance pairs a target
 * object with an integer action code. onClick casts the target to the type that code expects and
 * runs that screen's handler. The handlers navigate back, open a destination through the
 * navigation controller, update a view model, show a dialog, sheet result or time picker, or log
 * an analytics event before acting. Instances share no state; every value comes from the target's
 * own fields and views, so the target must still hold its view when the click fires. Codes without
 * a branch of their own fall through to an alpha animation on the target.
 */
package com.evsatro.evsatro.ui.cleaner

import com.evsatro.evsatro.analytics.AnalyticsTracker
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.tool.ViewUtils
import com.evsatro.evsatro.tool.hasStoragePermission
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.cleaner.select.CleanerSelectFragment
import com.evsatro.evsatro.ui.contacts.ContactsHomeFragment
import com.evsatro.evsatro.ui.contacts.ContactsHomeFragment.Companion.onFrequencyClick
import com.evsatro.evsatro.ui.contacts.recover.ContactsRecoverFragment
import com.evsatro.evsatro.ui.files.select.SelectBaseFragment
import com.evsatro.evsatro.ui.more.about.AboutFragment
import com.evsatro.evsatro.ui.more.about.FeedbackFragment
import com.evsatro.evsatro.ui.more.import_.ImportFragment
import com.evsatro.evsatro.ui.more.notifications.NotificationsFragment
import com.evsatro.evsatro.ui.photos.albums.AlbumsFragment
import com.evsatro.evsatro.ui.photos.albums.MemoriesFragment
import com.evsatro.evsatro.ui.photos.albums.create.CreateAlbumFragment
import com.evsatro.evsatro.ui.photos.albums.select.SelectAlbumFragment
import com.evsatro.evsatro.ui.photos.family.AddPhotosFragment
import com.evsatro.evsatro.ui.photos.flashbacks.FlashbacksFragment
import com.evsatro.evsatro.ui.photos.search.SearchFragment
import com.evsatro.evsatro.ui.photos.search.SearchResultsView
import com.evsatro.evsatro.ui.photos.share.CollaboratorsFragment
import com.evsatro.evsatro.ui.photos.share.CreateLinkFragment
import com.evsatro.evsatro.ui.photos.share.CreatePasswordFragment
import com.evsatro.evsatro.ui.photos.share.EditPasswordFragment
import com.evsatro.evsatro.ui.photos.share.LinkAccessFragment
import com.evsatro.evsatro.ui.photos.share.LinkExpirationFragment
import com.evsatro.evsatro.ui.photos.share.LinkTypeFragment
import com.evsatro.evsatro.ui.photos.share.ShareLinkHelper
import com.evsatro.evsatro.ui.photos.similar.SimilarActionSheet
import com.evsatro.evsatro.ui.photos.similar.SimilarAutouploadSheet
import com.evsatro.evsatro.ui.photos.timeline.TimelineFilterActionSheet
import com.evsatro.evsatro.ui.utils.openAppStore
import com.evsatro.evsatro.ui.view.FontEditText
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikephotos.core.timeline.TimelineFilter
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.telkomsigma.mobilecloudbisnis.R
import app.ui.shared.ConsumableEvent
import search.SearchPlaceholderInfo
import views.AlphaAnimatedView
import ui.click.ActionClickListener

/**
 * The target and action are fixed at construction. The action must be one of the companion codes,
 * and the target must be an instance of the type its branch casts to; otherwise the cast throws
 * ClassCastException at click time, not when the listener is built.
 */
class CleanerClickListener(
    val target: Any,
    val action: Int,
) : View.OnClickListener {

    /**
     * The clicked view v is used only for haptic feedback in some branches; everything else is
     * read from target. For example, action 19 casts target to CreateLinkFragment, gives a
     * keyboard-tap haptic on v, and navigates to the link-access destination with the toolbar
     * subtitle taken from its nav args.
     */
    override fun onClick(v: View) {
        when (action) {
            // Both cleaner screens go through withStoragePermission, so the clean-all or analyze
            // action is passed in rather than run directly: the analyzed screen hands over
            // cleaning and the cleaned screen a new analysis.
            CLEANER_ANALYZED_FRAGMENT -> (target as CleanerAnalyzedFragment).withStoragePermission(CleanAllAction)
            CLEANER_CLEANED_FRAGMENT -> (target as CleanerCleanedFragment).withStoragePermission(AnalyzeAction)
            CLEANER_SELECT_FRAGMENT -> (target as CleanerSelectFragment).navigateBackSafely()
            CONTACTS_HOME_FREQUENCY -> (target as ContactsHomeFragment).onFrequencyClick()
            CONTACTS_RECOVER_FRAGMENT -> (target as ContactsRecoverFragment).apply {
                navigateBackSafely()
                // The recovery is cancelled only after navigating back.
                contactsVM.cancelRecover()
            }

            SELECT_BASE_FRAGMENT -> (target as SelectBaseFragment).confirmSelection()
            ABOUT_FRAGMENT_RATE_APP -> (target as AboutFragment).apply {
                // Opening the store needs a context, so a fragment without one skips it, but the
                // rate-app event is still logged.
                context?.let { openAppStore(it) }
                AnalyticsTracker.logEvent(null, "about_rateapp_click")
            }

            FEEDBACK_FRAGMENT -> (target as FeedbackFragment).navigateBackSafely()
            IMPORT_FRAGMENT -> (target as ImportFragment).navigateBackSafely()
            NOTIFICATIONS_FRAGMENT -> (target as NotificationsFragment).navigateBackSafely()
            ALBUMS_FRAGMENT_ADD_ALBUM -> (target as AlbumsFragment).apply {
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                findNavController().navigate(R.id.fragment_create_album)
            }

            MEMORIES_FRAGMENT_ONE_MEMORY -> (target as MemoriesFragment).apply {
                findNavController().navigate(R.id.fragment_albums_actions)
            }

            CREATE_ALBUM_FRAGMENT_CONFIRM -> (target as CreateAlbumFragment).apply {
                // The keyboard is hidden before the album is created; the name comes from the edit
                // text in the fragment's view and the album's contents from the adapter's current
                // items.
                ViewUtils.hideKeyboard(activity)
                vm.createAlbum(
                    view?.findViewById<FontEditText>(R.id.album_name_text_edit)?.text.toString(),
                    adapter.items
                )
            }

            SELECT_ALBUM_FRAGMENT_CONFIRM -> (target as SelectAlbumFragment).apply {
                navigateBackSafely()
            }

            ADD_PHOTOS_FRAGMENT -> (target as AddPhotosFragment).onConfirm()

            FLASHBACKS_FRAGMENT -> (target as FlashbacksFragment).apply {
                // Both flags go to the create-album destination so it can add photos at once and
                // return to flashbacks afterwards.
                val args = bundleOf("add_photos_on_start" to true, "backToFlashbacks" to true)
                // The selection is cleared and refilled with only the photo on screen, keyed by
                // its id, so the create-album screen starts with one photo, or with none when
                // there is no current photo.
                selectedPhotoItems.clear()
                getCurrentPhotoItem()?.let { selectedPhotoItems.put(it.id, it) }
                findNavController().navigate(R.id.fragment_create_album, args)
            }

            // The results view is allowed to show its empty state before the shared-albums query
            // runs, so an empty result displays the placeholder built below from the
            // my-public-links string and icon.
            SEARCH_FRAGMENT_SHARED_ALBUMS -> (target as SearchFragment).apply {
                (view?.findViewById<View>(R.id.search_results) as SearchResultsView).canShowEmptyState =
                    true
                // The query is bound to the view lifecycle of the fragment returned by
                // getFindNavFragment, which must be non-null here.
                vm.showMySharedAlbums(
                    getFindNavFragment()!!.viewLifecycleOwner,
                    SearchPlaceholderInfo(
                        getString(R.string.a_photos_searchMyPublicLinks),
                        R.drawable.ic_search_my_public_links_ph
                    ),
                )
            }

            SEARCH_RESULTS_VIEW_CREATE_LINK -> (target as SearchResultsView).apply {
                // Photo selection wins, and a null item controller counts as not in multiple
                // choice. If photos are in multiple choice, the link is made for the count of
                // selected photos; else, when albums are, it is made for the first selected album
                // with false as the third argument; if neither, the click does nothing.
                if (itemController?.isMultipleChoice() == true) {
                    ShareLinkHelper.openItemsCountCreateLink(
                        fragment!!.findNavController(),
                        fragment!!.vm.selectedPhotoItems.size
                    )
                } else if (albumsController!!.isMultipleChoice()) {
                    ShareLinkHelper.openAlbumCreateLink(
                        fragment!!.findNavController(),
                        fragment!!.vm.selectedAlbumItems.values.first(),
                        false
                    )
                }
            }

            COLLABORATORS_FRAGMENT_CONFIRM -> (target as CollaboratorsFragment).navigateBackSafely()
            CREATE_LINK_FRAGMENT_ACCESS -> (target as CreateLinkFragment).apply {
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                findNavController().navigate(
                    R.id.fragment_photos_link_access,
                    bundleOf("toolbarSubtitle" to navArgs.toolbarSubtitle)
                )
            }

            // Passing an explicit null String picks the String overload of setText and empties the
            // field; the edit_password view must exist in the fragment's view or the cast fails.
            CREATE_PASSWORD_FRAGMENT_CLEAR -> ((target as CreatePasswordFragment).view?.findViewById<View>(
                R.id.edit_password
            ) as TextInputEditText).setText(null as String?)

            EDIT_PASSWORD_FRAGMENT_SAVE -> (target as EditPasswordFragment).apply {
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                // Nothing is saved at this point: a confirmation dialog with Yes and Cancel
                // buttons is shown, and ClearLinkCallback, holding this fragment, receives the
                // user's answer.
                Dialogs.showMessageDialog(
                    activity,
                    getString(R.string.l_common_setPassConfirmationMessage),
                    getString(R.string.l_common_setPassConfirmation),
                    R.string.a_common_yes,
                    R.string.a_common_cancel,
                    EditPasswordFragment.ClearLinkCallback(this)
                )
            }

            LINK_ACCESS_FRAGMENT_CONFIRM -> (target as LinkAccessFragment).navigateBackSafely()
            LINK_EXPIRATION_FRAGMENT_SELECT_TIME -> (target as LinkExpirationFragment).apply {
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                // The picker opens in 24-hour format at the fragment's current selectedHour and
                // selectedMinute, so reopening it starts from the last chosen time.
                MaterialTimePicker.Builder()
                    .setTimeFormat(TimeFormat.CLOCK_24H)
                    .setHour(selectedHour)
                    .setMinute(selectedMinute)
                    .build().apply {
                        show(parentFragmentManager, "TimePicker")
                        // The picker passes itself to the listener, so the chosen hour and
                        // minute are read from it rather than from the fragment fields.
                        addOnPositiveButtonClickListener(ActionClickListener(target, 5, this))
                    }
            }

            LINK_TYPE_FRAGMENT_SELECT_PUBLIC -> (target as LinkTypeFragment).apply {
                // The type field is set first, then the radio buttons are refreshed so they match
                // it.
                selectedType = SharedLinkItem.Type.PUBLIC
                updateRadioButtons()
            }

            SIMILAR_ACTION_SHEET_SHARE -> (target as SimilarActionSheet).apply {
                AnalyticsTracker.logEvent(
                    null,
                    "similar_photos_actions_share"
                )
                // The sheet is dismissed before navigating; the link screen then gets the size of
                // the view model's selected photos.
                dismiss()
                ShareLinkHelper.openItemsCountCreateLink(
                    findNavController(),
                    viewModel.selectedPhotoItems.size
                )
            }

            SIMILAR_AUTOUPLOAD_SHEET_SWITCH -> (target as SimilarAutouploadSheet).apply {
                // Only a checked switch leads to enabling autoupload; an unchecked one shows an
                // error toast about the similar-photos search that asks the user to enable
                // autoupload. In every case the sheet is dismissed at the end.
                if ((view?.findViewById<View>(R.id.switch_autoupload) as SwitchCompat).isChecked) {
                    if (hasStoragePermission()) {
                        // With storage permission, the preference is set before the view model's
                        // permission recheck and refresh run.
                        Prefs.isAutouploadEnabled = true
                        viewModel.recheckPermissionsAndRefresh()
                    } else {
                        // Without storage permission, autoupload is left unchanged and only a
                        // permission-request event is sent to the view model.
                        viewModel.requestPermissionsFlow.value = ConsumableEvent(true)
                    }
                } else {
                    Toasts.showError(
                        activity,
                        getString(R.string.l_notification_similarPhotosSearch),
                        getString(R.string.l_common_enableAutoupload)
                    )
                }
                dismiss()
            }

            TIMELINE_FILTERS_ACTION_SHEET_NOT_UPLOADED -> (target as TimelineFilterActionSheet).apply {
                // The filter event is logged, then the not-uploaded upload-status filter is
                // applied through the view model, and only then is the sheet dismissed.
                AnalyticsTracker.logEvent(
                    null,
                    "photos_filters_notuploaded"
                )
                viewModel.apply {
                    setUploadStatusAndApplyFilter(TimelineFilter.ByUploadStatus.NOT_UPLOADED)
                }
                dismiss()
            }

            else -> (target as AlphaAnimatedView).animateAlpha()
        }
    }

    /**
     * The action codes are private and run from 0 to 27 without gaps, so callers outside this
     * class pass the raw integer. Any other value reaches the else branch and needs an
     * AlphaAnimatedView target.
     */
    companion object {
        private const val CLEANER_ANALYZED_FRAGMENT = 0
        private const val CLEANER_CLEANED_FRAGMENT = 1
        private const val CLEANER_SELECT_FRAGMENT = 2
        private const val CONTACTS_HOME_FREQUENCY = 3
        private const val CONTACTS_RECOVER_FRAGMENT = 4
        private const val SELECT_BASE_FRAGMENT = 5
        private const val ABOUT_FRAGMENT_RATE_APP = 6
        private const val FEEDBACK_FRAGMENT = 7
        private const val IMPORT_FRAGMENT = 8
        private const val NOTIFICATIONS_FRAGMENT = 9
        private const val ALBUMS_FRAGMENT_ADD_ALBUM = 10
        private const val MEMORIES_FRAGMENT_ONE_MEMORY = 11
        private const val CREATE_ALBUM_FRAGMENT_CONFIRM = 12
        private const val SELECT_ALBUM_FRAGMENT_CONFIRM = 13
        private const val ADD_PHOTOS_FRAGMENT = 14
        private const val FLASHBACKS_FRAGMENT = 15
        private const val SEARCH_FRAGMENT_SHARED_ALBUMS = 16
        private const val SEARCH_RESULTS_VIEW_CREATE_LINK = 17
        private const val COLLABORATORS_FRAGMENT_CONFIRM = 18
        private const val CREATE_LINK_FRAGMENT_ACCESS = 19
        private const val CREATE_PASSWORD_FRAGMENT_CLEAR = 20
        private const val EDIT_PASSWORD_FRAGMENT_SAVE = 21
        private const val LINK_ACCESS_FRAGMENT_CONFIRM = 22
        private const val LINK_EXPIRATION_FRAGMENT_SELECT_TIME = 23
        private const val LINK_TYPE_FRAGMENT_SELECT_PUBLIC = 24
        private const val SIMILAR_ACTION_SHEET_SHARE = 25
        private const val SIMILAR_AUTOUPLOAD_SHEET_SWITCH = 26
        private const val TIMELINE_FILTERS_ACTION_SHEET_NOT_UPLOADED = 27
    }
}
