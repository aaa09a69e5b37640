/*
 * Turns each photo, album, share, trash, family, copy and download action into a call on the
 * matching photo-library manager and subscribes to it at once, so the work starts when
 * createRequest runs. Most managers come from the action itself; the family calls and the two copy
 * calls go through the global PhotoManager. Branches with a result use onSuccess, branches without
 * one use onComplete, and the download also reports progress through onNext.
 */
package com.evsatro.evsatro.ui.photos.operations

import com.evsatro.evsatro.tool.getString
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.telkomsigma.mobilecloudbisnis.R
import io.reactivex.rxkotlin.subscribeBy
import photos.action.PhotoAction
import app.ui.shared.RequestHolder
import io.reactivex.disposables.Disposable
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import kotlin.jvm.internal.Ref

/**
 * Maps each PhotoAction to one Rx call and returns its Disposable. Every branch reports failure
 * through its error handler (onOperationError) and success through its result handler
 * (onOperationSuccess, with the call's result as metadata).
 */
object PhotosBlockingOperationHandler : RequestHolder<PhotoAction>() {
    /**
     * Returns the live subscription so the caller can dispose it, or null for an action type not
     * listed below. A fresh error handler and result handler are built for each call and given the
     * action, so each one reports against the action that started it.
     */
    override fun createRequest(operation: PhotoAction): Disposable? {
        // when is used as an expression, so the subscribeBy result of the matching branch is the
        // return value.
        return when (operation) {
            is PhotoAction.AddPhotosToAlbumAction -> {
                // albumId is passed as the new album's name. A null name becomes an empty string,
                // null items give an empty album, and the album is always created as SIMPLE.
                operation.albums.createAlbum(
                    name = operation.albumId ?: "",
                    type = AlbumItem.AlbumType.SIMPLE,
                    photos = operation.items ?: emptyList()
                ).single.subscribeBy(
                    onError = CreateAlbumErrorHandler(operation),
                    onSuccess = CreateAlbumResultHandler(operation)
                )
            }
            is PhotoAction.AlbumItemAction -> {
                // The album must be non-null or this throws. Only the name changes: the album's
                // own id and type are passed back, and a null name is sent as an empty string.
                val album = operation.album!!
                operation.albums.editAlbum(album.id, operation.name ?: "", album.type).single.subscribeBy(
                    onError = RenameAlbumErrorHandler(operation),
                    onSuccess = RenameAlbumResultHandler(operation)
                )
            }
            is PhotoAction.AddItemsToAlbumAction -> {
                // albumId and items are passed unchanged, with no defaults.
                operation.albums.addPhotos(operation.albumId, operation.items).single.subscribeBy(
                    onError = AddToAlbumErrorHandler(operation),
                    onSuccess = AddToAlbumResultHandler(operation)
                )
            }
            is PhotoAction.ShareAlbumAction -> {
                // Requires a non-null album. A missing configuration falls back to a default
                // SharedLinkItem.Configuration, the same fallback the other share branches use.
                operation.share.createSharedLink(
                    operation.album!!.id, operation.configuration ?: SharedLinkItem.Configuration()
                ).single.subscribeBy(
                    onError = ShareAlbumErrorHandler(operation),
                    onSuccess = ShareAlbumResultHandler(operation)
                )
            }
            is PhotoAction.ShareAlbumLinkAction -> {
                // Edits the link keyed by albumId, which must be non-null here, unlike in the
                // delete branch below.
                operation.share.editSharedLink(
                    operation.albumId!!, operation.configuration ?: SharedLinkItem.Configuration()
                ).single.subscribeBy(
                    onError = EditSharedLinkErrorHandler(operation),
                    onSuccess = EditSharedLinkResultHandler(operation)
                )
            }
            is PhotoAction.ShareLinkAction -> {
                // listOfNotNull turns a null albumId into an empty list instead of throwing, so
                // deleteSharedLinks then receives no ids. Completion carries no value, so the
                // result handler receives nothing.
                operation.share.deleteSharedLinks(listOfNotNull(operation.albumId)).completable.subscribeBy(
                    onError = DeleteSharedLinkErrorHandler(operation),
                    onComplete = DeleteSharedLinkResultHandler(operation)
                )
            }
            is PhotoAction.ShareItemsAction -> {
                // Creates a link for the selected items rather than for an album.
                operation.share.createSharedLink(
                    operation.items, operation.configuration ?: SharedLinkItem.Configuration()
                ).single.subscribeBy(
                    onError = SharePhotosErrorHandler(operation),
                    onSuccess = SharePhotosResultHandler(operation)
                )
            }
            is PhotoAction.TrashItemAction -> {
                // The trash calls are Singles, and their result arrives through onSuccess.
                operation.timelineTrash.operations.restoreAllPhotos().subscribeBy(
                    onError = RestoreAllFromTrashErrorHandler(operation),
                    onSuccess = RestoreAllFromTrashResultHandler(operation)
                )
            }
            is PhotoAction.TrashItemsAction -> {
                // Restores only the given items, whereas the branch above restores the whole
                // trash.
                operation.timelineTrash.operations.restorePhotos(operation.items).subscribeBy(
                    onError = RestoreFromTrashErrorHandler(operation),
                    onSuccess = RestoreFromTrashResultHandler(operation)
                )
            }
            is PhotoAction.TrashAllAction -> {
                // Empties the trash without taking a list of items.
                operation.timelineTrash.operations.clearTrash().subscribeBy(
                    onError = DeleteAllFromTrashErrorHandler(operation),
                    onSuccess = DeleteAllFromTrashResultHandler(operation)
                )
            }
            is PhotoAction.RestoreItemsAction -> {
                // Permanently deletes the given items from the trash.
                operation.timelineTrash.operations.deletePhotosPermanently(operation.items).subscribeBy(
                    onError = DeleteFromTrashErrorHandler(operation),
                    onSuccess = DeleteFromTrashResultHandler(operation)
                )
            }
            is PhotoAction.TimelineItemsAction -> {
                // Deletes the items through the timeline carried by the action.
                operation.timeline.operations.deletePhotos(operation.items).subscribeBy(
                    onError = DeleteFromTimelineErrorHandler(operation),
                    onSuccess = DeleteFromTimelineResultHandler(operation)
                )
            }
            is PhotoAction.AlbumItemsAction -> {
                // Removes the items from the album identified by albumId, using .single like the
                // other album calls.
                operation.albums.deletePhotos(operation.albumId, operation.items).single.subscribeBy(
                    onError = DeleteFromAlbumErrorHandler(operation),
                    onSuccess = DeleteFromAlbumResultHandler(operation)
                )
            }
            is PhotoAction.RemoveFromAlbumAction -> {
                // A null albumIds list becomes an empty list, and completion is handled through
                // onComplete.
                operation.albums.deleteAlbums(operation.albumIds ?: emptyList()).completable.subscribeBy(
                    onError = DeleteAlbumsErrorHandler(operation),
                    onComplete = DeleteAlbumsResultHandler(operation)
                )
            }
            is PhotoAction.DismissAction -> {
                // Creates a family named with the localized default-name string, through the
                // global family manager rather than one carried by the action.
                PhotoManager.familyManager.operations
                    .createFamily(getString(R.string.l_family_defaultFamilyName, null), true)
                    .subscribeBy(
                        onError = CreateFamilyErrorHandler(operation),
                        onComplete = CreateFamilyResultHandler(operation)
                    )
            }
            is PhotoAction.ClearAction -> {
                // Deletes the whole family and takes no arguments from the action.
                PhotoManager.familyManager.operations.deleteFamily().subscribeBy(
                    onError = DeleteFamilyErrorHandler(operation),
                    onComplete = DeleteFamilyResultHandler(operation)
                )
            }
            is PhotoAction.FamilyMemberAction -> {
                // Wraps the single member in a list because deleteFamilyMembers takes a list.
                PhotoManager.familyManager.operations.deleteFamilyMembers(listOf(operation.member)).subscribeBy(
                    onError = DeleteFamilyMemberErrorHandler(operation),
                    onComplete = DeleteFamilyMemberResultHandler(operation)
                )
            }
            is PhotoAction.PhotosAction -> {
                // Copies the items from the family timeline into the personal one.
                PhotoManager.familyTimeline.operations.copyPhotosToPersonal(operation.items).single.subscribeBy(
                    onError = CopyToPersonalErrorHandler(operation),
                    onSuccess = CopyToPersonalResultHandler(operation)
                )
            }
            is PhotoAction.DeletePhotosAction -> {
                // The reverse of the branch above: copies items from PhotoManager.timeline into
                // the family timeline.
                PhotoManager.timeline.operations.copyPhotosToFamily(operation.items).single.subscribeBy(
                    onError = CopyToFamilyErrorHandler(operation),
                    onSuccess = CopyToFamilyResultHandler(operation)
                )
            }
            is PhotoAction.UploadPhotosAction -> {
                // Each photo contributes an equal share of the overall progress. With an empty
                // photo list the step is Infinity, because float division does not throw. The
                // counters are local to this download, so each download counts from zero.
                operation.timeline.operations.downloadPhotos(operation.items, operation.folder)
                    .statusObservable
                    .subscribeBy(
                        onError = DownloadToPhoneErrorHandler(operation),
                        onComplete = DownloadToPhoneResultHandler(operation),
                        onNext = DownloadToPhoneProgressHandler(
                            Ref.IntRef(), Ref.FloatRef(), 1.0f / operation.items.size, Ref.FloatRef(), operation
                        )
                    )
            }
            else -> null
        }
    }
}
