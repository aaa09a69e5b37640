/*
 * Turns photo operation states into UI feedback: handleEvent sends each OperationState from a
 * ConsumableEvent to showProgress, handleSuccess, handleFailure or a plain reset, and each handled
 * state turns off action mode. Messages, dialogs and toasts are chosen by the PhotoAction carried
 * as the state's value, and results are read from the state's metadata. Failures end up as an
 * offline toast, a storage prompt or a labelled App.onOperationFailed report. The operationStates
 * map is emptied through clearCache whenever the view is destroyed, and onResume first runs any
 * pending nested navigation from the shared activity view model.
 */
package com.evsatro.evsatro.ui

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import app.ui.shared.ConsumableEvent
import app.ui.shared.OperationState
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ui.photos.PhotosOpBaseFragment
import com.evsatro.evsatro.ui.photos.operations.PhotosBlockingOperationHandler
import com.evsatro.evsatro.ui.photos.share.ShareLinkHelper
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.view.CircularProgressBar
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecommon.exceptions.share.CollaboratorsCountExceededException
import com.evsatro.cloudikecommon.exceptions.share.InvalidCollaboratorException
import com.evsatro.cloudikephotos.core.timeline.OperationResult
import com.evsatro.cloudikephotos.features.share.data.ShareOperationResult
import com.telkomsigma.mobilecloudbisnis.R
import photos.action.PhotoAction
import java.net.UnknownHostException
import java.util.Locale

/**
 * Base for fragments that react to photo operations; T is the operation value type carried by each
 * OperationState.
 */
abstract class OperationsBaseFragment<T> : BaseFragment() {

    /**
     * Obtained with activityViewModels, so this instance is shared by the host activity and every
     * fragment in it that asks for the same type; onResume uses it to carry out a pending nested
     * navigation.
     */
    val navActivityViewModel: NavActivityVM by activityViewModels()

    /**
     * Per-fragment store keyed by any object; clearCache empties it when the view is destroyed, so
     * entries are dropped with the view unless a subclass overrides clearCache.
     */
    val operationStates = mutableMapOf<Any, Any?>()

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears operationStates after the base teardown, so a recreated view starts with an empty
        // map.
        clearCache()
    }

    override fun onResume() {
        // Runs before super.onResume with this fragment's NavController; findNavController throws
        // IllegalStateException when no NavController can be found for the fragment, so every
        // subclass must be shown inside a navigation host.
        navActivityViewModel.doPendingNestedNavDestination(findNavController())
        super.onResume()
    }

    /**
     * Success states go to showProgress without being consumed, so handling the same event again
     * shows the progress again. Loading, Failure and Ready states are taken once through
     * getContentIfNotHandled, handled, and then content is set to null, so a later call on that
     * event falls into the null branch and does nothing.
     */
    fun handleEvent(event: ConsumableEvent<out OperationState<T>>) {
        when (val what = event.content) {
            is OperationState.Success -> showProgress(what)
            is OperationState.Loading -> event.getContentIfNotHandled()?.let {
                // The unchecked cast is needed because the event is declared with an out-projected
                // state type that hides T.
                handleSuccess(it as OperationState.Loading<T>)
                event.content = null
            }
            is OperationState.Failure -> event.getContentIfNotHandled()?.let {
                handleFailure(it as OperationState.Failure<T>)
                event.content = null
            }
            is OperationState.Ready -> event.getContentIfNotHandled()?.let {
                // Ready carries no result to report, so it only dismisses any progress dialog and
                // leaves action mode.
                hideProgressDialog()
                setActionMode(false)
                event.content = null
            }
            // Reached when content is null, for example after an earlier call handled and cleared
            // this event.
            null -> {}
        }
    }

    /**
     * Returns true when the failure led to an offline toast, a storage prompt or a labelled
     * report. It returns false for values with no label and for the AddItemsToAlbumAction
     * permission case, which shows its own toast, so an override can use the result to decide
     * whether to add handling.
     */
    open fun handleFailure(failure: OperationState.Failure<T>): Boolean {
        // Label passed to App.onOperationFailed; it stays null when no branch sets it, which makes
        // the method return false.
        var handler: String? = null
        hideProgressDialog()
        setActionMode(false)
        // Lookup failures are detected directly and one cause deep, so an UnknownHostException
        // wrapped once still shows the offline toast, while a deeper wrap does not.
        if (failure.error is UnknownHostException || failure.error?.cause is UnknownHostException) {
            Toasts.showOfflineError(activity)
            return true
        } else if (failure.error is QuotaExceededException) {
            // The full flag is true only in a PhotosOpBaseFragment that is not in its empty state;
            // showQuotaError checks the same condition again.
            showQuotaError(activity, null, null, this is PhotosOpBaseFragment && !isEmptyState)
            return true
        } else when (failure.value) {
            is PhotoAction.AddPhotosToAlbumAction -> handler = "Create album"
            is PhotoAction.AlbumItemAction -> handler = "Rename album"
            is PhotoAction.AddItemsToAlbumAction -> {
                // A missing storage permission is not reported as a failure: it shows an error
                // toast whose action requests media permissions, and the method then returns false
                // because no label is set.
                if (failure.error is PermissionsNotGrantedException) {
                    Toasts.showError(
                        activity,
                        getString(R.string.l_notification_storagePermNotGranted),
                        getString(R.string.a_notification_resumeUpload),
                    ) {
                        // The re-submission only happens in a PhotosOpBaseFragment with a non-null
                        // rootVM; in any other fragment the callback does nothing.
                        requestMediaPermissions {
                            (this as? PhotosOpBaseFragment)?.rootVM?.apply {
                                // The failed action's albums are not reused. The retry uses
                                // rootVM's current albums with the original albumId and items.
                                val failed = failure.value as PhotoAction.AddItemsToAlbumAction
                                val albumId = failed.albumId
                                val items = failed.items
                                PhotosBlockingOperationHandler.handle(
                                    PhotoAction.AddItemsToAlbumAction(albums, albumId, items)
                                )
                            }
                        }
                    }
                } else {
                    handler = "Add to album"
                }
            }
            is PhotoAction.ShareAlbumAction -> handler = "Share album"
            is PhotoAction.ShareLinkAction -> handler = "Delete shared link"
            is PhotoAction.ShareItemsAction -> handler = "Share photos"
            is PhotoAction.ShareAlbumLinkAction -> handler = "Edit shared link"
            is PhotoAction.TrashItemAction -> handler = "Restore all from trash"
            is PhotoAction.TrashItemsAction -> handler = "Restore from trash"
            is PhotoAction.TrashAllAction -> handler = "Delete all from trash"
            is PhotoAction.RestoreItemsAction -> handler = "Delete from trash"
            is PhotoAction.TimelineItemsAction -> handler = "Delete from timeline"
            is PhotoAction.AlbumItemsAction -> handler = "Delete from album"
            is PhotoAction.RemoveFromAlbumAction -> handler = "Delete albums"
            is PhotoAction.DismissAction -> handler = "Create Family"
            is PhotoAction.ClearAction -> handler = "Delete Family"
            is PhotoAction.FamilyMemberAction -> handler = "Delete Family member"
            is PhotoAction.DeletePhotosAction -> handler = "Copy to Family"
            is PhotoAction.PhotosAction -> handler = "Copy to Personal"
            is PhotoAction.UploadPhotosAction -> handler = "Download to phone"
        }
        // The return inside apply leaves handleFailure itself because apply is inline, so a
        // labelled failure is reported exactly once and the method returns true.
        handler?.apply {
            App.onOperationFailed(failure.error, this)
            return true
        }
        return false
    }

    /**
     * Called for Success states, possibly several times for the same event; most action types only
     * show a message through showMessage, while UploadPhotosAction shows a dialog with a progress
     * bar.
     */
    open fun showProgress(status: OperationState.Success<T>) {
        setActionMode(false)
        // Values not listed here, including a value that is not a PhotoAction, show nothing beyond
        // leaving action mode.
        when (status.value) {
            is PhotoAction.AddPhotosToAlbumAction ->
                showMessage(this, R.string.l_notification_creatingAlbum)
            is PhotoAction.AlbumItemAction ->
                showMessage(this, R.string.l_notification_renaming)
            is PhotoAction.AddItemsToAlbumAction ->
                showMessage(this, R.string.l_notification_addingToAlbum)

            is PhotoAction.ShareAlbumAction ->
                showMessage(this, R.string.l_notification_sharing)
            is PhotoAction.ShareAlbumLinkAction ->
                showMessage(this, R.string.l_notification_sharing)
            is PhotoAction.ShareLinkAction ->
                showMessage(this, R.string.a_albums_unshareAlbum)
            is PhotoAction.ShareItemsAction ->
                showMessage(this, R.string.l_notification_sharing)

            is PhotoAction.TrashItemAction ->
                showMessage(this, R.string.l_notification_restoring)
            is PhotoAction.TrashItemsAction ->
                showMessage(this, R.string.l_notification_restoring)
            is PhotoAction.TrashAllAction ->
                showMessage(this, R.string.l_notification_deleting)
            is PhotoAction.RestoreItemsAction ->
                showMessage(this, R.string.l_notification_deleting)
            is PhotoAction.TimelineItemsAction ->
                showMessage(this, R.string.l_notification_deleting)
            is PhotoAction.AlbumItemsAction ->
                showMessage(this, R.string.l_notification_deleting)
            is PhotoAction.RemoveFromAlbumAction ->
                showMessage(this, R.string.l_notification_deleting)

            is PhotoAction.DismissAction ->
                showMessage(this, R.string.l_notification_creating)
            is PhotoAction.ClearAction ->
                showMessage(this, R.string.l_notification_deleting)
            is PhotoAction.FamilyMemberAction ->
                showMessage(this, R.string.l_notification_deleting)

            is PhotoAction.DeletePhotosAction ->
                showMessage(this, R.string.l_notification_copying)
            is PhotoAction.PhotosAction ->
                showMessage(this, R.string.l_notification_copying)
            is PhotoAction.UploadPhotosAction -> {
                val message = getString(R.string.l_notification_saving)
                showErrorDialog(message, false)
                (status.metadata as? Float)?.also {
                    // Progress changes only when metadata is a Float; for example, metadata 0.4f
                    // sets the bar's progress to 0.4f. Other metadata, or a missing dialog or bar,
                    // leaves the bar as it was, and repeated Success events keep refreshing the
                    // same bar.
                    App.instance.progressDialog?.findViewById<CircularProgressBar>(R.id.dialog_progress_bar)?.progress =
                        it
                }
            }
        }
    }

    /**
     * Called once per consumed Loading event. For share actions the metadata must be a
     * ShareOperationResult, and for trash, restore, timeline and copy actions it must be an
     * OperationResult, because it is cast without a check.
     */
    open fun handleSuccess(status: OperationState.Loading<T>) {
        hideProgressDialog()
        setActionMode(false)
        when (val value = status.value) {
            is PhotoAction.AddPhotosToAlbumAction -> {
                Toasts.showSuccess(
                    activity,
                    getString(R.string.l_notification_albumCreated)
                )
            }
            is PhotoAction.AlbumItemAction -> {
                Toasts.showSuccess(
                    activity,
                    getString(R.string.l_notification_albumRenamed)
                )
            }
            is PhotoAction.AddItemsToAlbumAction -> {
                // The count comes from the action's own item list rather than from a result, so it
                // reports every item that was requested.
                val items = value.items
                Toasts.showSuccess(
                    activity,
                    resources.getQuantityString(
                        R.plurals.l_notification_itemsAddedtoAlbum,
                        items.size,
                        items.size
                    )
                )
            }
            is PhotoAction.ShareAlbumAction -> {
                // Collaborator errors are shown first. If invitationsSent is above zero, both
                // counts are formatted into the toast, for example 2 and 3 when two of three
                // collaborators were invited; otherwise the result goes to
                // ShareLinkHelper.shareLink with the album description.
                val result: ShareOperationResult = status.metadata as ShareOperationResult
                showCollaboratorErrors(result.caughtExceptions)
                if (result.invitationsSent > 0) Toasts.showSuccess(
                    activity,
                    getString(
                        R.string.l_notification_inviteSentToUsers,
                        result.invitationsSent,
                        result.totalCollaboratorCount
                    )
                )
                else ShareLinkHelper.shareLink(
                    activity,
                    result,
                    (value as PhotoAction.ShareAlbumAction).album?.description
                )
            }
            is PhotoAction.ShareAlbumLinkAction -> {
                // Same flow as ShareAlbumAction, with the description taken from this action's
                // album.
                val result = status.metadata as ShareOperationResult
                showCollaboratorErrors(result.caughtExceptions)
                if (result.invitationsSent > 0) Toasts.showSuccess(
                    activity,
                    getString(
                        R.string.l_notification_inviteSentToUsers,
                        result.invitationsSent,
                        result.totalCollaboratorCount
                    )
                )
                else ShareLinkHelper.shareLink(
                    activity,
                    result,
                    (value as PhotoAction.ShareAlbumLinkAction).album?.description
                )
            }
            is PhotoAction.ShareItemsAction -> {
                // Same flow for item shares, but shareLink gets a null description because there
                // is no album.
                val result: ShareOperationResult = status.metadata as ShareOperationResult
                showCollaboratorErrors(result.caughtExceptions)
                if (result.invitationsSent > 0) Toasts.showSuccess(
                    activity,
                    getString(
                        R.string.l_notification_inviteSentToUsers,
                        result.invitationsSent,
                        result.totalCollaboratorCount
                    )
                )
                else ShareLinkHelper.shareLink(activity, result, null)
            }
            is PhotoAction.ShareLinkAction -> {
                Toasts.showSuccess(
                    activity,
                    getString(R.string.l_notification_linkDeleted)
                )
            }
            is PhotoAction.TrashItemAction, is PhotoAction.TrashItemsAction -> {
                (status.metadata as OperationResult).apply {
                    // A partial success shows a count toast for the restored items.
                    // showOperationError still runs with the result code, using the
                    // restore-specific title and message if storage is low.
                    if (successfulPhotoItemIds.isNotEmpty()) {
                        Toasts.showSuccess(
                            activity,
                            resources.getQuantityString(
                                R.plurals.l_notification_itemsRestored,
                                successfulPhotoItemIds.size,
                                successfulPhotoItemIds.size
                            )
                        )
                    }
                    showOperationError(
                        code,
                        getString(R.string.l_notification_restorePhotoError),
                        getString(R.string.l_notification_spaceError)
                    )
                }
            }
            is PhotoAction.TrashAllAction -> {
                (status.metadata as OperationResult).apply {
                    // Only SUCCESS gives a toast; any other code goes to showOperationError with
                    // its default texts.
                    if (code == OperationResult.Code.SUCCESS)
                        Toasts.showSuccess(
                            activity,
                            getString(R.string.l_notification_trashBinIsEmpty)
                        )
                    else showOperationError(code)
                }
            }
            is PhotoAction.RestoreItemsAction, is PhotoAction.TimelineItemsAction -> {
                (status.metadata as OperationResult).apply {
                    // Counts numProcessedPhotos rather than the successful ids; with zero
                    // processed no toast is shown, but the code is still checked for errors.
                    if (numProcessedPhotos > 0) {
                        Toasts.showSuccess(
                            activity,
                            resources.getQuantityString(
                                R.plurals.l_notification_itemsDeleted,
                                numProcessedPhotos,
                                numProcessedPhotos
                            )
                        )
                    }
                    showOperationError(code)
                }
            }
            is PhotoAction.AlbumItemsAction -> {
                val items = value.items
                Toasts.showSuccess(
                    activity,
                    resources.getQuantityString(
                        R.plurals.l_notification_itemsRemovedFromAlbum,
                        items.size,
                        items.size
                    )
                )
            }
            is PhotoAction.RemoveFromAlbumAction -> {
                // Only the list of deleted album ids is needed.
                val albumIds = value.albumIds.orEmpty()
                // A null albumIds counts as zero albums. For exactly one album, the plural text
                // loses everything up to and including its first space, and the next character is
                // title-cased with Locale.ROOT, so a text such as "1 album deleted" would become
                // "Album deleted". Text without a space keeps its words and only has its first
                // character title-cased.
                Toasts.showSuccess(
                    activity,
                    resources.getQuantityString(
                        R.plurals.l_notification_albumsDeleted,
                        albumIds.size,
                        albumIds.size
                    ).run {
                        // A single deleted album gets a reworded, capitalized message
                        if (albumIds.size == 1) substringAfter(" ").replaceFirstChar { preChar ->
                            preChar.titlecase(Locale.ROOT)
                        } else this
                    }
                )
            }
            is PhotoAction.ClearAction -> {
                Toasts.showSuccess(
                    activity,
                    getString(R.string.l_notification_familyCloudDeleted)
                )
            }
            is PhotoAction.FamilyMemberAction -> {
                Toasts.showSuccess(
                    activity,
                    getString(R.string.l_notification_familyMemberDeleted)
                )
            }
            is PhotoAction.DeletePhotosAction -> {
                (status.metadata as OperationResult).apply {
                    if (successfulPhotoItemIds.isNotEmpty()) {
                        Toasts.showSuccess(
                            activity,
                            resources.getQuantityString(
                                R.plurals.l_notification_itemsCopiedToFamilyCloud,
                                successfulPhotoItemIds.size,
                                successfulPhotoItemIds.size
                            )
                        )
                        // The Family data is reloaded only when at least one item was copied, so a
                        // copy where every item failed does not trigger a reload.
                        PhotosHelper.reloadFamily()
                    }
                    // Passing full = true asks for the fuller storage prompt, but showQuotaError
                    // still declines it outside a PhotosOpBaseFragment that is not in its empty
                    // state.
                    showOperationError(
                        code,
                        full = true
                    )
                }
            }
            is PhotoAction.PhotosAction -> {
                (status.metadata as OperationResult).apply {
                    if (successfulPhotoItemIds.isNotEmpty()) {
                        Toasts.showSuccess(
                            activity,
                            resources.getQuantityString(
                                R.plurals.l_notification_itemsCopiedToPersonalCloud,
                                successfulPhotoItemIds.size,
                                successfulPhotoItemIds.size
                            )
                        )
                    }
                    showOperationError(code)
                }
            }
            is PhotoAction.UploadPhotosAction -> {
                val items = value.items
                Toasts.showSuccess(
                    activity,
                    resources.getQuantityString(
                        R.plurals.l_notification_itemsDownloaded,
                        items.size,
                        items.size
                    )
                )
            }
        }
    }

    /**
     * Shows one toast per matching exception, so two invalid collaborators give two identical
     * toasts. Other exception types are ignored, and an empty list shows nothing.
     */
    fun showCollaboratorErrors(errors: List<Throwable>) {
        for (error in errors) {
            if (error is InvalidCollaboratorException) {
                Toasts.showError(activity, getString(R.string.l_notification_checkInfo))
            } else if (error is CollaboratorsCountExceededException) {
                Toasts.showError(
                    activity,
                    getString(R.string.l_notification_usersListLimit)
                )
            }
        }
    }

    /**
     * The activity parameter, not the fragment's own, is used for the prompt, and a null activity
     * means nothing is shown.
     */
    fun showQuotaError(
        activity: FragmentActivity?,
        title: String?,
        message: String?,
        full: Boolean,
    ) {
        // Needs both the caller's full flag and a PhotosOpBaseFragment that is not in its empty
        // state. When both hold, the title becomes the out-of-storage text and the last argument
        // is false; otherwise the given title is kept and true is passed.
        val familyAvailable = full && (this as? PhotosOpBaseFragment)?.isEmptyState == false
        Toasts.showStorageCta(
            activity ?: return,
            if (familyAvailable) getString(R.string.l_notification_outOfStorage) else title,
            message,
            !familyAvailable
        )
    }

    override fun clearCache() {
        operationStates.clear()
    }

    /**
     * The default full flag is evaluated on each call, so it reflects the fragment's empty state
     * at that moment.
     */
    fun showOperationError(
        code: OperationResult.Code,
        title: String? = null,
        message: String? = null,
        full: Boolean = this is PhotosOpBaseFragment && !isEmptyState,
    ) {
        // Only two codes lead to any action: LOW_CLOUD_STORAGE opens the storage prompt, and
        // ANOTHER_ERROR is reported under the code's name. SUCCESS and every other code are
        // ignored, which lets callers pass the code unconditionally after a partial success.
        if (code == OperationResult.Code.LOW_CLOUD_STORAGE)
            showQuotaError(activity, title, message, full)
        else if (code == OperationResult.Code.ANOTHER_ERROR)
            reportError(code.name, null)

    }
}
