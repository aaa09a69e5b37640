/*
 * Routes clicks from many screens through one listener: the integer kind picks a branch, and that
 * branch casts the shared target to the one screen type it expects and runs that screen's action.
 * Pairing a kind with a target of another type throws ClassCastException only when the view is
 * tapped, not when the listener is built. The actions range from finishing an activity and
 * navigating, to starting uploads, restores or a sign-in flow, to toggling password masking. Any
 * kind outside 0 to 28 falls to the else branch, which expects a SimilarActionSheet.
 */
package app.callbacks

import com.evsatro.evsatro.analytics.AnalyticsTracker
import android.content.Intent
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.LoginActivity
import com.evsatro.evsatro.tool.ApiClient
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.getString as getString2
import com.evsatro.evsatro.ui.utils.showKeyboard
import com.evsatro.evsatro.tool.logDebug
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.MainActivity
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.UpdateHardBlockActivity
import com.evsatro.evsatro.ui.contacts.ContactsHomeFragment
import com.evsatro.evsatro.ui.contacts.recover.ContactsSelectorFragment
import com.evsatro.evsatro.ui.contacts.restore.BackupsRestoreFragment
import com.evsatro.evsatro.ui.contacts.restore.BackupsSelectorFragment
import com.evsatro.evsatro.ui.files.FilesAddActionSheet
import com.evsatro.evsatro.ui.files.FilesHomeFragment
import com.evsatro.evsatro.ui.files.download.DownloadFragment
import com.evsatro.evsatro.ui.files.open.FilesMediaFragment
import com.evsatro.evsatro.ui.files.select.LocalMediaFragment
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.more.import_.ImportFragment
import com.evsatro.evsatro.ui.photos.PhotosHomeFragment
import com.evsatro.evsatro.ui.photos.SearchTabState
import com.evsatro.evsatro.ui.photos.albums.AlbumsFragment
import com.evsatro.evsatro.ui.photos.albums.MemoriesFragment
import com.evsatro.evsatro.ui.photos.albums.create.CreateAlbumFragment
import com.evsatro.evsatro.ui.photos.albums.picker.PickerFragment
import com.evsatro.evsatro.ui.photos.family.AddPhotosFragment
import com.evsatro.evsatro.ui.photos.family.ManageFamilyFragment
import com.evsatro.evsatro.ui.photos.flashbacks.FlashbacksFragment
import com.evsatro.evsatro.ui.photos.preview.PreviewFragment
import com.evsatro.evsatro.ui.photos.search.SearchFragment
import com.evsatro.evsatro.ui.photos.search.SearchResultsView
import com.evsatro.evsatro.ui.photos.share.CollaboratorsFragment
import com.evsatro.evsatro.ui.photos.share.CreatePasswordFragment
import com.evsatro.evsatro.ui.photos.share.LinkAccessFragment
import com.evsatro.evsatro.ui.photos.share.LinkExpirationFragment
import com.evsatro.evsatro.ui.photos.share.LinkTypeFragment
import com.evsatro.evsatro.ui.photos.share.ShareLinkHelper
import com.evsatro.evsatro.ui.photos.similar.SimilarActionSheet
import com.evsatro.evsatro.ui.photos.timeline.TimelineActionSheet
import com.evsatro.evsatro.ui.utils.isOnlineOrShowToast
import com.evsatro.evsatro.ui.utils.openAppStore
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.CheckableImageView
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikefiles.core.upload.FileUploader
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.google.android.material.textfield.TextInputEditText
import com.telkomsigma.mobilecloudbisnis.R
import java.util.Calendar
import search.SearchUiState
import app.ui.shared.MaskedPasswordTransformation

/**
 * target is stored as Any and is cast only inside onClick, so kind and target must be chosen
 * together by whoever creates the listener.
 */
class ClickHandler2(val target: Any, val kind: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when(kind){
            0->{
                val act = target as MainActivity
            AnalyticsTracker.logEvent(null, "onboarding_getstarted_click")
            val intent = Intent(act, LoginActivity::class.java)
                // FLAG_ACTIVITY_CLEAR_TOP clears any activities stacked above an existing
                // LoginActivity in the task. The current activity is then finished, and passing 0
                // for both resources turns off the transition animation.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                with(act) {
                    startActivity(intent)
                    finish()
                    overridePendingTransition(0, 0)
                }
            }
            // The cast is to a nullable type, so a null target does nothing; a non-null target
            // that is not an AlertDialog still throws.
            1-> (target as AlertDialog?)?.dismiss()
            2->{
                val act = target as UpdateHardBlockActivity
            openAppStore(act)
            }
            // The with block makes the ContactsHomeFragment companion the implicit receiver, so
            // members declared there are in scope for this call on the fragment.
            3-> with(ContactsHomeFragment) { (target as ContactsHomeFragment).onBackupContactsClick() }
            4-> (target as ContactsSelectorFragment).onRestoreRequested()
            5->{
                val f = target as BackupsRestoreFragment
                val vm = f.contactsVM
                logDebug("ContactsVM", "restoreBooks()")
                // restoredBooks is read once into a local, so the null check and the restore call
                // see the same value. When it is null, the click does nothing.
                val booksToRestore = vm.restoredBooks
                if (booksToRestore != null)
                    ContactManager.restoreProcessor.restore(booksToRestore)
            }

            6-> BackupsSelectorFragment.showAllowRestoreDialog(target as BackupsSelectorFragment)
            7->{
                val frag = target as FilesAddActionSheet
        // When no upload action is set, the sheet stays open and nothing happens.
        frag.onUploadMediaAction?.let{  frag.dismissWithAction(it) }
            }
            8-> FilesHomeFragment.showAddActionSheet(target as FilesHomeFragment, view)
            9->{
                val f = target as DownloadFragment
        f.showCancelDialog()}
            10->{
                val f = target as FilesMediaFragment

        // The !! throws NullPointerException if the fragment has no current file item when delete
        // is tapped.
        f.confirmDelete(listOf(f.currentFileItem!!))}
            11->{
                val frag = target as LocalMediaFragment
        // The selected paths are copied into a List and uploaded to pathToUpload in UPDATE
        // overwrite mode. Navigation back happens as soon as this call returns.
        FilesHelper.uploadFilesFromPaths(
            filePaths = frag.selectedPaths.toList(),
            dirPath = frag.pathToUpload,
            overwriteMode = FileUploader.OverwriteMode.UPDATE
        )
        frag.navigateBackSafely()
            }
            12->{
                val f = target as ImportFragment
                // When offline, the sign-in intent is not launched and a short toast shows the
                // offline error text instead.
                if (ApiClient.isNetworkAvailable()) {
                    logVerbose(f.TAG, "startGoogleAuth")
                    // The result of the sign-in activity goes to whatever callback
                    // googleSignInLauncher was registered with.
                    f.googleSignInLauncher.launch(f.googleSignInClient.value.signInIntent)
                } else {
                    val msg = getString2(R.string.l_notification_offlineError, null)
                    Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show()
                }
            }
            13->{
                val f = target as PhotosHomeFragment
                f.toolbarInput.text = null
                // The clicked view is the clear control itself, so it hides itself once the text
                // is emptied.
                view.setVisibleOrGone(false)
                f.rootVM.resetSearchQuery()
                // Posting defers the keyboard request until after the current message, when the
                // input can take focus.
                f.toolbarInput.post { f.showKeyboard(f.toolbarInput) }
            // The state is set only when it differs, so a tap while suggestions are already
            // editable sends no extra update.
            if (f.rootVM.searchTabFlow.value != SearchTabState.SUGGESTIONS_EDITABLE)
                f.rootVM.setSearchTabState(SearchTabState.SUGGESTIONS_EDITABLE)
            }
            14->{
                val f = target as AlbumsFragment
                f.findNavController().navigate(R.id.fragment_memories, null, null)
            }
            15-> (target as MemoriesFragment).navigateBackSafely()
            16->{
                val f = target as CreateAlbumFragment
                // clearBackStack picks the route: the navigation action to home, or a plain back
                // step to the previous screen.
                if (f.clearBackStack)
                    f.findNavController().navigate(R.id.action_create_album_to_home, null, null)
                else
                    f.navigateBackSafely()
            }
            17->{
                val f = target as PickerFragment
        f.onConfirm()}
            18->{
                val f = target as AddPhotosFragment

        f.onCancel()}
            19->{
                val f = target as ManageFamilyFragment
        f.navigateBackSafely()}
            20->{
                val f = target as FlashbacksFragment
            f.navigateBackSafely()}
            21->{
                val f = target as PreviewFragment
                // A share link is opened only when setSelectedItem returns true, and it is passed
                // the current count of selected photo items.
                if (f.setSelectedItem())
                    ShareLinkHelper.openItemsCountCreateLink(f.findNavController(), f.rootVM.selectedPhotoItems.size)
            }
            22->{
                val f = target as SearchFragment
                if (f.isOnlineOrShowToast())
                    f.showSharedWithMe()
            }
            23->{
                val s = target as SearchResultsView

            // A null itemController counts as not in multiple choice, because of the != true test.
            // Outcomes: Idle and not multi opens trash; not Idle and not multi opens album actions
            // only if interactionController is in multiple choice; Idle and multi opens
            // trash-selected; not Idle and multi shows the photos sheet.
            if (s.itemController?.isMultipleChoice() != true) {
                // Each fragment!! throws if the results view has no fragment attached.
                s.fragment!!.rootVM.searchStateData.value.let {
                    if (it is SearchUiState.Idle) {
                        s.fragment!!.findNavController().navigate(R.id.fragment_photos_trash, null, null)
                    } else {
                        if (s.interactionController!!.isMultipleChoice()) {
                            s.fragment!!.findNavController().navigate(R.id.fragment_albums_actions, null, null)
                        }
                    }
                }
            } else {
                s.fragment!!.rootVM.searchStateData.value.let {
                    if (it is SearchUiState.Idle) {
                        s.fragment!!.findNavController().navigate(R.id.fragment_photos_trash_selected, null, null)
                    } else {
                        s.fragment!!.showPhotosSheet()
                    }
                }}
        }
            24->{
                val f = target as CollaboratorsFragment
        // Clears the collaborator search field; the buffer type keeps the text editable.
        f.requireView().findViewById<TextInputEditText>(R.id.query_txt).setText("", TextView.BufferType.EDITABLE)}
            25->{
                val f = target as CreatePasswordFragment
        // The caret position is read before the masking is swapped and put back on the last line
        // of this branch.
        val cursorPosition = f.requireView().findViewById<TextInputEditText>(R.id.edit_password).selectionStart
        f.requireView().findViewById<CheckableImageView>(R.id.hide_password).apply {
            isChecked = !isChecked
        }
        f.requireView().findViewById<TextInputEditText>(R.id.edit_password).apply {
            // A PasswordTransformationMethod becomes null, which shows the text plainly. Anything
            // else, including null, becomes MaskedPasswordTransformation, so repeated taps
            // alternate between the two.
            transformationMethod =
                if (transformationMethod is PasswordTransformationMethod) null else MaskedPasswordTransformation()
        }
        f.requireView().findViewById<TextInputEditText>(R.id.edit_password).setSelection(cursorPosition)}
            26->{
                val f = target as LinkAccessFragment
            // The permission is set before the icons are refreshed, so updatePermissionIcons sees
            // the new value.
            f.permission = SharedLinkItem.Permission.ALLOW_EDITING
            f.updatePermissionIcons()}
            27->{
                val f = target as LinkExpirationFragment
            // expiryText is parsed with the backend format. If that moment is earlier than now,
            // for example an expiry of one minute ago, an error toast shows and the screen stays
            // open. Otherwise the date is stored and the screen closes. Either !! throws if the
            // text is null or does not parse.
            if (ShareLinkHelper.backendDateTimeFormat.parse(f.expiryText!!)!!.before(Calendar.getInstance().time)) {
                Toasts.showError(f.requireActivity(), f.getString(R.string.l_notification_invalidLinkLifetime))
            } else {
                ShareLinkHelper.setExpiryDate(f.expiryText)
                f.navigateBackSafely()
            }}
            28->{
                val f = target as LinkTypeFragment
                        ShareLinkHelper.setType(f.selectedType!!)
        // isCreatingLink is set after the type is stored and before navigating back.
        ShareLinkHelper.isCreatingLink = true
        f.navigateBackSafely()}
            else->{
                val f = target as SimilarActionSheet

        f.dismiss()
        // activity is null when the sheet is not attached, and then no follow-up sheet is shown.
        // Otherwise a TimelineActionSheet opens with the full_screen value copied from this sheet
        // and similar-photo actions turned on.
        f.activity?.let { act ->
            TimelineActionSheet()
                .apply { arguments = Bundle().apply {
                    putBoolean("full_screen", f.fullScreen)
                    putBoolean("show_similar_photo_actions", true)
                } }
                .show(act.supportFragmentManager, "PhotosActionSheet")
        }}
        }

    }

}
