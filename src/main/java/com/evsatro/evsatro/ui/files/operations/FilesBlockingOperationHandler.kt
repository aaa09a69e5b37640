/*
 * Turns each FileAction into a FileManager call, subscribes to it, and reports the outcome through
 * onOperationSuccess or onOperationError. createRequest returns the subscription's Disposable, or
 * null for OpenItem, which finishes before returning. Copy, move and link removal on several items
 * run one call per item with Completable.concat. The first failure then skips the remaining items,
 * and success is reported with a null result. cancelOperation disposes the current subscription,
 * resets state to Ready, clears activeOperation and, for ApplyIntention, cancels each item's
 * download.
 */
package com.evsatro.evsatro.ui.files.operations

import com.evsatro.evsatro.tool.logInfo
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.evsatro.ui.files.utils.getLocalFile
import app.fileops.FileAction
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import app.ui.shared.ConsumableEvent
import app.ui.shared.OperationState
import app.ui.shared.RequestHolder

object FilesBlockingOperationHandler : RequestHolder<FileAction>() {

	override fun createRequest(operation: FileAction): Disposable? {
		return when (operation) {
			is FileAction.OpenFolder -> {
				// If requestedPath is null, !! throws here before anything is subscribed, so
				// onOperationError is not reached; the current time in milliseconds goes in as the
				// second argument.
				FileManager.operations.createDirectory(operation.requestedPath!!, System.currentTimeMillis())
					.subscribeBy(
						onError = { onOperationError(operation, it) },
						onSuccess = { onOperationSuccess(operation, it) }
					)
			}
			is FileAction.RenameItem -> {
				FileManager.operations.rename(operation.item, operation.newName!!)
					.subscribeBy(
						onError = { onOperationError(operation, it) },
						onSuccess = { onOperationSuccess(operation, it) }
					)
			}
			is FileAction.DeleteItems -> {
				// Exactly one item uses delete and passes its result on. Any other count, empty
				// included, goes to multiDelete, which only signals completion, so success carries
				// null.
				if (operation.items.size == 1) {
					FileManager.operations.delete(operation.items[0])
						.subscribeBy(
							onError = { onOperationError(operation, it) },
							onSuccess = { onOperationSuccess(operation, it) }
						)
				} else {
					FileManager.operations.multiDelete(operation.items)
						.subscribeBy(
							onError = { onOperationError(operation, it) },
							onComplete = { onOperationSuccess(operation, null) }
						)
				}
			}
			is FileAction.CopyItems -> {
				// orEmpty treats a null list as empty. Null, empty and multi-item lists take the
				// else branch. For zero items concat has nothing to run, so it completes at once
				// and success is reported with null.
				if (operation.items.orEmpty().size == 1) {
					FileManager.operations.copy(operation.items!![0], operation.destination!!, true).subscribeBy(
						onError = { onOperationError(operation, it) },
						onSuccess = { onOperationSuccess(operation, it) }
					)
				} else {
					// Copies the items one after another
					Observable.fromIterable(operation.items.orEmpty()).toList()
						.flatMapCompletable { items ->
							Completable.concat(items.map {
								// ignoreElement drops each copy's result so only completion or
								// error counts. concat starts the next copy only after the
								// previous one completes.
								FileManager.operations.copy(it, operation.destination!!, true).ignoreElement()
							})
						}
						.subscribeBy(
							onError = { onOperationError(operation, it) },
							onComplete = { onOperationSuccess(operation, null) }
						)
				}
			}
			is FileAction.MoveItems -> {
				// Same single versus sequential split as CopyItems, but calling move for each
				// item.
				if (operation.items.orEmpty().size == 1) {
					FileManager.operations.move(operation.items!![0], operation.destination!!, true).subscribeBy(
						onError = { onOperationError(operation, it) },
						onSuccess = { onOperationSuccess(operation, it) }
					)
				} else {
					// Moves the items one after another
					Observable.fromIterable(operation.items.orEmpty()).toList()
						.flatMapCompletable { items ->
							Completable.concat(items.map {
								FileManager.operations.move(it, operation.destination!!, true).ignoreElement()
							})
						}
						.subscribeBy(
							onError = { onOperationError(operation, it) },
							onComplete = { onOperationSuccess(operation, null) }
						)
				}
			}
			is FileAction.ShareItem -> {
				FileManager.operations.createLink(operation.item).subscribeBy(
					onError = { onOperationError(operation, it) },
					onSuccess = { onOperationSuccess(operation, it) }
				)
			}
			is FileAction.ShareItems -> {
				// One item reports deleteLink's own result. Otherwise the size is logged and the
				// links are removed in turn.
				if (operation.items.size == 1) {
					FileManager.operations.deleteLink(operation.items[0]).subscribeBy(
						onError = { onOperationError(operation, it) },
						onSuccess = { onOperationSuccess(operation, it) }
					)
				} else {
					logInfo(
						"FilesBlockingOperationHandler",
						"removeLink size: ${operation.items.size}",
						null
					)
					// toList regathers the items as a Single so the removals can be chained inside
					// one flatMapCompletable.
					Observable.fromIterable(operation.items).toList()
						.flatMapCompletable { items ->
							Completable.concat(items.map {
								FileManager.operations.deleteLink(it).ignoreElement()
							})
						}
						.subscribeBy(
							onError = { onOperationError(operation, it) },
							onComplete = { onOperationSuccess(operation, null) }
						)
				}
			}
			is FileAction.OpenItem -> {
				// Runs synchronously: the offline copy is removed, then a copy of the item marked
				// UNAVAILABLE is reported. Returning null leaves nothing for cancelOperation to
				// dispose.
				FileManager.offline.removeFile(operation.item!!)
				onOperationSuccess(
					operation,
					operation.item.copy(offlineStatus = FileItem.OfflineStatus.UNAVAILABLE)
				)
				null
			}
			is FileAction.ApplyIntention -> {
				// The item paths passed here are also used by cancelOperation to cancel each
				// download.
				FileManager.downloader.getCachedQueueObservable(operation.items).subscribeBy(
					onError = { onOperationError(operation, it) },
					onSuccess = { items ->
						// The result is the cached files of the requested items, in the order of
						// the queue; items without a cached file are left out.
						onOperationSuccess(operation, items
							.filter { item -> operation.items.any { it.path == item.path } }
							.mapNotNull { it.getLocalFile() })
					}
				)
			}
		}
	}

	override fun cancelOperation(data: FileAction) {
		// The safe call covers having no subscription, as after OpenItem.
		disposable?.dispose()
		// The cancelled action is reported as Ready, wrapped in a ConsumableEvent.
		state.value = ConsumableEvent(OperationState.Ready(data))
		activeOperation = null
		if (data is FileAction.ApplyIntention) {
			// Disposing the subscription is followed by one cancelFile call per requested item.
			for (item in data.items) {
				FileManager.downloader.cancelFile(item)
			}
		}
	}

}
