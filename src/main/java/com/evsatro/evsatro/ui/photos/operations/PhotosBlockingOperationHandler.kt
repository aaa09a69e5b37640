package com.evsatro.evsatro.ui.photos.operations

import com.evsatro.evsatro.tool.getString
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.telkomsigma.mobilecloudbisnis.R
import io.reactivex.rxkotlin.subscribeBy
import photos.action.PhotoAction
import app.ui.shared.RequestHolder
import vd.Disposable

/**
 * Maps each PhotoAction to one Rx call and returns its Disposable. Every branch reports failure
 * through onOperationError and success through onOperationSuccess.
 */
object PhotosBlockingOperationHandler : RequestHolder<PhotoAction>() {
    override fun handle(operation: PhotoAction): Disposable {
        return when (operation) {
            is PhotoAction.AddPhotosToAlbumAction -> {
                // A new SIMPLE album is created from the items, with albumId used as its name. A
                // null albumId gives an empty name.
                operation.albums.createAlbum(
                    name = operation.albumId ?: "",
                    type = AlbumItem.AlbumType.SIMPLE,
                    items = operation.items
                ).single.subscribeBy(
                    onError = { onOperationError(operation, it) },
                    onSuccess = { onOperationSuccess(operation) }
                )
            }
            is PhotoAction.RenameAlbumAction -> {
                // The album keeps its id and type. A null name is sent as an empty string.
                operation.albums.editAlbum(
                    operation.album.id,
                    operation.name ?: "",
                    operation.album.type
                ).single.subscribeBy(
                    onError = { onOperationError(operation, it) },
                    onSuccess = { onOperationSuccess(operation) }
                )
            }
            is PhotoAction.AddToAlbumAction -> {
                operation.albums.addPhotos(operation.album, operation.items).single.subscribeBy(
                    onError = { onOperationError(operation, it) },
                    onSuccess = { onOperationSuccess(operation) }
                )
            }
            is PhotoAction.ShareAlbumAction -> {
                operation.sharedLinks.createSharedLink(operation.album.id, operation.configuration).single.subscribeBy(
                    onError = { onOperationError(operation, it) },
                    onSuccess = { onOperationSuccess(operation) }
                )
            }
            is PhotoAction.EditSharedLinkAction -> {
                operation.sharedLinks.editSharedLink(operation.link, operation.configuration).single.subscribeBy(
                    onError = { onOperationError(operation, it) },
                    onSuccess = { onOperationSuccess(operation) }
                )
            }
            is PhotoAction.DeleteSharedLinkAction -> {
                // The single link is wrapped in a list. The call completes without a value, so
                // success is signalled by onComplete.
                operation.sharedLinks.deleteSharedLinks(listOf(operation.link)).completable.subscribeBy(
                    onError = { onOperationError(operation, it) },
                    onComplete = { onOperationSuccess(operation) }
                )
            }
            is PhotoAction.SharePhotosAction -> {
                operation.sharedLinks.createSharedLink(operation.photos, operation.configuration).single.subscribeBy(
                    onError = { onOperationError(operation, it) },
                    onSuccess = { onOperationSuccess(operation) }
                )
            }
            is PhotoAction.RestoreAllFromTrashAction -> {
                // The trash calls are subscribed without .single, and their result arrives through
                // onSuccess.
                operation.timeline.operations.restoreAllPhotos().subscribeBy(
                    onError = { onOperationError(operation, it) },
                    onSuccess = { onOperationSuccess(operation) }
                )
            }
            is PhotoAction.RestoreFromTrashAction -> {
                operation.timeline.operations.restorePhotos(operation.photos).subscribeBy(
                    onError = { onOperationError(operation, it) },
                    onSuccess = { onOperationSuccess(operation) }
                )
            }
            is PhotoAction.DeleteAllFromTrashAction -> {
                operation.timeline.operations.clearTrash().subscribeBy(
                    onError = { onOperationError(operation, it) },
                    onSuccess = { onOperationSuccess(operation) }
                )
            }
            is PhotoAction.DeleteFromTrashAction -> {
                operation.timeline.operations.deletePhotosPermanently(operation.photos).subscribeBy(
                    onError = { onOperationError(operation, it) },
                    onSuccess = { onOperationSuccess(operation) }
                )
            }
            is PhotoAction.DeleteFromTimelineAction -> {
                operation.timeline.operations.deletePhotos(operation.photos).subscribeBy(
                    onError = { onOperationError(operation, it) },
                    onSuccess = { onOperationSuccess(operation) }
                )
            }
            is PhotoAction.DeleteFromAlbumAction -> {
                operation.albums.deletePhotos(operation.album, operation.photos).single.subscribeBy(
                    onError = { onOperationError(operation, it) },
                    onSuccess = { onOperationSuccess(operation) }
                )
            }
            is PhotoAction.DeleteAlbumsAction -> {
                // Deleting albums yields no value, so success is signalled by onComplete.
                operation.albums.deleteAlbums(operation.items).completable.subscribeBy(
                    onError = { onOperationError(operation, it) },
                    onComplete = { onOperationSuccess(operation) }
                )
            }
            is PhotoAction.CreateFamilyAction -> {
                // The family is created with the localized default name.
                PhotoManager.familyManager.operations
                    .createFamily(getString(R.string.l_family_defaultFamilyName, null), true)
                    .subscribeBy(
                        onError = { onOperationError(operation, it) },
                        onComplete = { onOperationSuccess(operation) }
                    )
            }
            is PhotoAction.ClearAction -> {
                PhotoManager.familyManager.operations.deleteFamily().subscribeBy(
                    onError = { onOperationError(operation, it) },
                    onComplete = { onOperationSuccess(operation) }
                )
            }
            is PhotoAction.FamilyMemberAction -> {
                // Only the member carried by this action is removed.
                PhotoManager.familyManager.operations.deleteFamilyMembers(listOf(operation.member)).subscribeBy(
                    onError = { onOperationError(operation, it) },
                    onComplete = { onOperationSuccess(operation) }
                )
            }
            is PhotoAction.CopyToPersonalAction -> {
                // Copying to personal runs on the family timeline, and copying to family runs on
                // the personal one. The source timeline performs the copy.
                PhotoManager.familyTimeline.operations.copyPhotosToPersonal(operation.photos).single.subscribeBy(
                    onError = { onOperationError(operation, it) },
                    onSuccess = { onOperationSuccess(operation) }
                )
            }
            is PhotoAction.CopyToFamilyAction -> {
                PhotoManager.timeline.operations.copyPhotosToFamily(operation.photos).single.subscribeBy(
                    onError = { onOperationError(operation, it) },
                    onSuccess = { onOperationSuccess(operation) }
                )
            }
            is PhotoAction.DownloadToPhoneAction -> {
                // Each photo contributes an equal share of the overall progress
                val progressStep = 1.0f / operation.photos.size
                // With an empty photo list the step is Infinity, because float division does not
                // throw. These counters are local to this branch, so each download counts from
                // zero.
                var progress = 0f
                var downloadedCount = 0
                var itemProgress = 0f
                // Each status emission counts as one more photo done. With 4 photos the step is
                // 0.25, and three emissions report 0.75. Success comes from completion, not from
                // the count.
                operation.timeline.operations.downloadPhotos(operation.photos, operation.destination)
                    .statusObservable
                    .subscribeBy(
                        onError = { onOperationError(operation, it) },
                        onComplete = { onOperationSuccess(operation) },
                        onNext = {
                            downloadedCount++
                            itemProgress = downloadedCount * progressStep
                            progress = itemProgress
                            onOperationProgress(operation, progress)
                        }
                    )
            }
        }
    }
}
