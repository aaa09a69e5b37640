/*
 * Builds the stream that uploads stored media events. A five-minute ticker merged with
 * forcePostFlowable is combined with the latest network state. When connected, the storage is
 * drained and each request is posted, up to four at once. When offline, a single Unit is emitted
 * instead. Failed posts become error responses, so one failure neither stops the other posts nor
 * ends the stream.
 */
package com.evsatro.cloudikephotos.core.timeline.eventstorage

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.dto.ClientEventsCreateReq
import com.evsatro.cloudikephotos.core.utils.NetworkMonitor

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody

import retrofit2.HttpException
import retrofit2.Response

object MediaEventPost {

    private const val TAG = "PhMediaEventPost"
    private const val INTERVAL = 300L // seconds (5 min)

    fun createFlowable(
        eventStorage: MediaEventStorage,

        token: String,
        userId: String,
        evsatroService: EvsatroService,
        forcePostFlowable: Flowable<Long>,
    ): Flowable<Unit> {
        // combineLatest fires only after both sources have emitted, then on each emission of
        // either, so a network change after the first tick also starts a drain. The outer
        // flatMap's concurrency of 1 lets one drain run at a time, and onBackpressureLatest keeps
        // only the newest pending trigger.
        return Flowables.combineLatest(
            Flowable.merge(
                Flowable.interval(INTERVAL, INTERVAL, TimeUnit.SECONDS, Schedulers.computation()),
                forcePostFlowable
            ),
            NetworkMonitor.sharedObservable.toFlowable(BackpressureStrategy.LATEST)
        ) { _, networkState -> networkState.connected }
            .onBackpressureLatest()
            .flatMap({ connected: Boolean ->
                if (connected) {
                    // Reading from the storage removes each chunk as it is taken, up to four posts
                    // are in flight at once, and delayErrors is set to true.
                    Flowable.fromIterable(eventStorage)
                        .onBackpressureBuffer()
                        .flatMapSingle(
                            { req: ClientEventsCreateReq ->
                                postClientEvents(evsatroService, token, userId, req)
                            },
                            true,
                            4
                        )
                } else {
                    Logger.main().v(TAG, "No network connection: not to sending events")
                    Flowable.just(Unit)
                }
            }, 1)
            .map { Unit }
    }

    internal fun postClientEvents(
        service: EvsatroService,
        token: String,
        userId: String,
        req: ClientEventsCreateReq
    ) = service.postClientEvents(auth = token, userId = userId, request = req)
        .subscribeOn(Schedulers.io())
        .onErrorReturn { createErrorResponse(req, it) }

    // Turns a failed request into an error response so the stream keeps going
    private fun createErrorResponse(req: ClientEventsCreateReq, e: Throwable): Response<ResponseBody> {
        Logger.main().e(TAG, "Failed to send event request $req", e)
        // An HTTP failure keeps its status and the server's error body, or an empty body if there
        // is none, so a 401 stays a 401.
        val errorResponse = if (e is HttpException) {
            val code = e.code()
            val errorBody = e.response()?.errorBody() ?: "".toResponseBody()
            Response.error<ResponseBody>(code, errorBody)
        } else {
            // Retrofit only accepts error codes of 400 and above.
            Response.error<ResponseBody>(500, "".toResponseBody())
        }
        return errorResponse
    }

}
