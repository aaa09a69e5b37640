/*
 * Sends a batch photo edit in chunks, or starts one server-side global operation, and returns an
 * OperationResult Single. editPhotos either reports the returned item IDs directly or hands the
 * created operations to WaitForOperationsOnSubs for polling. executeGlobalOperation delegates in
 * the same way to WaitForGlobalOperationOnSubs. Every request carries PhotoManager.token.
 */
package com.evsatro.cloudikephotos.core.timeline.util

import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.withRetry
import com.evsatro.cloudikephotos.core.rest.dto.GlobalOperationCreateReq
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationCreateRequest
import com.evsatro.cloudikephotos.core.rest.dto.PhotoOperationDto
import com.evsatro.cloudikephotos.core.timeline.OperationResult

import io.reactivex.Flowable
import io.reactivex.Single

fun editPhotos(
    userId: String,
    action: String,
    urlList: List<String>,
    isTrash: Boolean,
    evsatroService: EvsatroService,
    waitForOperations: Boolean = false
): Single<OperationResult> =
    Flowable.fromIterable(urlList.chunked(100))
        .flatMapSingle({
            (if (isTrash) {
                evsatroService.editTrashPhotoItems(
                    PhotoManager.token,
                    userId,
                    PhotoOperationCreateRequest(action, it)
                )
            } else {
                evsatroService.editPhotoItems(
                    PhotoManager.token,
                    userId,
                    PhotoOperationCreateRequest(action, it)
                )
            }).withRetry()
        }, false, 4)
        .collectInto(ArrayList<PhotoOperationDto>()) { list, dto -> list.add(dto) }
        .flatMap {
            // An empty urlList yields an empty list here. The waiter then succeeds with
            // OperationResult.default(), while the direct branch reports SUCCESS with 0 photos.
            return@flatMap if (waitForOperations) {
                Single.create(
                    WaitForOperationsOnSubs(
                        it, userId, isTrash, evsatroService
                    )
                )
            } else {
                // Without waiting, every output with a detail itemId counts as processed, whatever
                // its status, so the count is the length of that ID list, duplicates included.
                Single.just(OperationResult(
                    OperationResult.Code.SUCCESS,
                    numProcessedPhotos = it.flatMap { op ->
                        op.outputs?.mapNotNull { output -> output.detail?.itemId } ?: emptyList()
                    }.size,
                    successfulPhotoItemIds = it.flatMap { op ->
                        op.outputs?.mapNotNull { output -> output.detail?.itemId } ?: emptyList()
                    }
                ))
            }
        }

fun executeGlobalOperation(
    userId: String,
    request: GlobalOperationCreateReq,
    evsatroService: EvsatroService,
    waitForCompletion: Boolean = true
): Single<OperationResult> =
    evsatroService.createGlobalOperation(
        PhotoManager.token,
        userId,
        request
    ).withRetry().flatMap {
        // Without waiting, the created operation is ignored and a default result is emitted at
        // once.
        if (waitForCompletion) {
            Single.create(WaitForGlobalOperationOnSubs(it, userId, evsatroService))
        } else {
            Single.just(OperationResult.default())
        }
    }
