/*
 * Uploads one local media item to a proxy endpoint with a resumable protocol, making blocking
 * Retrofit calls inside an RxJava Completable. upload() picks a path from the item's original
 * status. PENDING and ERROR start fresh under a new random upload id. INTERRUPTED and any other
 * status ask the server for its offset with HEAD and send the rest with PATCH. Both paths read the
 * file through a content Uri, compare its size with the recorded size, check the emitter for
 * disposal after each network call, and record the result through the database repository.
 */
package com.evsatro.cloudikephotos.core.upload.repository.network.uploaders

import android.content.ContentUris
import android.content.Context
import android.util.Base64
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.core.rest.dto.ClientDataDto
import com.evsatro.cloudikephotos.core.rest.dto.MediaItemDto
import com.evsatro.cloudikephotos.core.rest.dto.UploadParamsDto
import com.evsatro.cloudikephotos.core.timeline.scanlocal.LocalMediaTypeContainer
import com.evsatro.cloudikephotos.core.upload.data.FatalAccessError
import com.evsatro.cloudikephotos.core.upload.data.FileModifiedException
import com.evsatro.cloudikephotos.core.upload.data.UploadCancelledException
import com.evsatro.cloudikephotos.core.upload.data.internal.UploaderItem
import com.evsatro.cloudikephotos.core.upload.repository.database.UploadDatabaseRepository
import com.evsatro.cloudikephotos.core.upload.repository.network.UploadService
import com.evsatro.cloudikephotos.core.upload.repository.network.data.ProxyRequestProgressBody
import com.evsatro.cloudikephotos.core.upload.repository.network.utils.GeoHelper
import com.evsatro.cloudikephotos.core.utils.BarredFile
import com.evsatro.cloudikephotos.core.utils.setRequireOriginal
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class UploaderProxy(
	private val context: Context,
	private val proxyUrlTemplate: String,
	private val fileNameFormat: SimpleDateFormat,
	private val httpClientBuilder: OkHttpClient.Builder,
	private val retrofitBuilder: Retrofit.Builder,
	private val geoHelper: GeoHelper,
	private val databaseRepository: UploadDatabaseRepository,
	private val logger: TargetLogger
) : Uploader {

	/**
	 * Built once, on first use. Its dispatcher is also handed to every request body, so the
	 * service calls and the bodies share one client.
	 */
	private val httpClientWithoutLogger by lazy { httpClientBuilder.build() }

	/**
	 * First access builds the shared client as well, so the Retrofit builder is configured only
	 * once.
	 */
	private val service: UploadService by lazy {
		with(retrofitBuilder) {
			client(httpClientWithoutLogger)
			build().create(UploadService::class.java)
		}
	}

	/**
	 * Some server states can't be resumed: no id, no offset, or a length that no longer matches.
	 * These reset the item to pending and return normally, so upload() completes and the item can
	 * be retried from scratch.
	 */
	@Throws(FatalAccessError::class, FileModifiedException::class, UploadCancelledException::class)
	private fun continueUploadPhoto(item: UploaderItem, emitter: CompletableEmitter) {
		// With no id there is no URL, and prepareUploadUrl would throw on its non-null assertion.
		if (item.upload.proxyUploadId.isNullOrBlank()) {
			logger.logW("Photo had state INTERRUPTED, but does not have proxyUploadId. Marking it as PENDING. $item")
			databaseRepository.markUploaderPending(item)
			return
		}

		logger.logI("Continuing upload photo")
		val file = BarredFile(item.file.path)

		logger.logV("Prepare and send HEAD request to get the upload offset")
		val url = prepareUploadUrl(item)
		val headResp = service.headResumablePhoto(url, TUS_RESUMABLE_VERSION).blockingGet()
		// Cancellation is noticed only after the blocking call returns, never while it is in
		// flight.
		if (emitter.isDisposed) throw UploadCancelledException()

		val status = headResp.raw().code
		// Any other code, for example 404 for an unknown id, fails the Completable with
		// HttpException.
		val successfulStatuses = listOf(200, 201)
		if (status !in successfulStatuses) {
			logger.logW("Head response code: $status, throwing HttpException")
			throw HttpException(headResp)
		}

		logger.logD("Head response code: $status, upload offset: ${headResp.raw().header("Upload-Offset")}")
		// A header that isn't a number makes toLong throw, and upload() passes that on to onError.
		val offset = headResp.raw().header("Upload-Offset")?.toLong()

		if (offset == null) {
			logger.logW("Upload-offset not specified in head response for photo: $item")
			databaseRepository.markUploaderPending(item)
			return
		}

		val uploadLength = headResp.raw().header("Upload-Length")?.toLong()
		// Example: the server expects 5000 bytes but the file now has 5200. The offset no longer
		// describes this file, so the upload starts over.
		if (uploadLength == null || uploadLength != file.length()) {
			logger.logW("Upload-length from head response is $uploadLength not equal to file size ${file.length()}. $item")
			databaseRepository.markUploaderPending(item)
			return
		}

		// Only the header's presence is checked; its value is ignored.
		if (headResp.raw().header("Upload-Confirmed") != null) {
			logger.logE("Photo already confirmed. No uploading required. $item")
			val finalGetResp = service.getResumablePhoto(url, TUS_RESUMABLE_VERSION).blockingGet()
			if (emitter.isDisposed) throw UploadCancelledException()

			logger.logV("Mark entity as done")
			databaseRepository.markUploaderDone(item, finalGetResp.backendResponse.mediaItem, logger)
			return
		}

		val container = LocalMediaTypeContainer.fromEntityMediaTypeStr(item.attribute.mediaType)
			?: throw FatalAccessError("Can't get Uri for $item")
		val contentUri =
			ContentUris.withAppendedId(container.mediaUri, item.file.localId).setRequireOriginal(context)
		// Counting starts at the offset, so bytes sent in earlier runs are included: offset 3000
		// plus a 1000-byte segment gives 4000.
		val progressObserver = ProgressObserver(offset)
		val totalBytes = file.length()
		val body = ProxyRequestProgressBody(
			itemUri = contentUri,
			context = context,
			size = totalBytes,
			offset = offset,
			contentType = "application/offset+octet-stream".toMediaTypeOrNull()!!,
			progressObserver = progressObserver,
			httpClientDispatcher = httpClientWithoutLogger.dispatcher,
			emitter = emitter,
			uploaderItem = item
		)
		// The server's length already matched file.length(), so this compares the file with the
		// recorded attribute size and rejects empty files.
		if (file.length() == 0L || file.length() != item.attribute.size) {
			throw FileModifiedException("File size changed before upload. File: ${file.path}, size: ${file.length()}; $item")
		}
		logger.logV("Patch resumable photo")
		val resp = service.patchResumablePhoto(
			url = url,
			offset = offset.toString(),
			tusResumable = TUS_RESUMABLE_VERSION,
			patch = body
		).blockingGet()
		if (emitter.isDisposed) throw UploadCancelledException()

		// Here the PATCH response itself is stored, whereas the confirmed branch stores the media
		// item from the GET.
		databaseRepository.markUploaderDone(item, resp, logger)
		logger.logV("Photo upload done $item")
	}

	/**
	 * Serializes the upload metadata to JSON and encodes it as one "b64:"-prefixed string for the
	 * PUT call.
	 */
	@Throws(IOException::class)
	private fun prepareUploadParams(item: UploaderItem): String {
		val geo = geoHelper.createGeoDto(item.attribute.latitude, item.attribute.longitude, logger)
		val clientData = ClientDataDto(
			deviceReference = item.file.path,
			createdAt = item.file.takenAt,
			modifiedAt = item.file.modifiedAt
		)
		// The name comes from the taken-at time formatted with fileNameFormat plus the file's own
		// extension, so it doesn't depend on the device file name.
		val fileName = BarredFile(item.file.path).let { file ->
			val convertedTakenAt = fileNameFormat.format(Date(item.file.takenAt))
			"$convertedTakenAt.${file.extension}"
		}
		val uploadParams = UploadParamsDto(
			fileName = fileName,
			size = item.attribute.size,
			checksum = item.attribute.checksum,
			meta = UploadParamsDto.Meta(
				clientData = clientData,
				geo = geo
			),
			restore = false
		)
		logger.logV("Upload params - $uploadParams")
		val encodedBytes = Gson()
			.toJson(uploadParams)
			.toByteArray()
		// URL_SAFE swaps + and / for - and _, and NO_WRAP keeps the result on one line; padding is
		// kept.
		return "b64:${Base64.encodeToString(encodedBytes, Base64.NO_WRAP or Base64.URL_SAFE)}"
	}

	/**
	 * Every "{upload_id}" in the template is replaced. Callers must set the id first, or the
	 * assertion throws.
	 */
	private fun prepareUploadUrl(item: UploaderItem): String {
		val proxyUploadId = item.upload.proxyUploadId!!
		return proxyUrlTemplate.replace("{upload_id}", proxyUploadId)
	}

	/**
	 * A fresh UUID is made on every call and saved with updateUpload before any request, so an
	 * interrupted transfer can later be resumed by continueUploadPhoto under the same id.
	 */
	@Throws(FileModifiedException::class, UploadCancelledException::class, IOException::class)
	private fun uploadPhotoFromBeginning(item: UploaderItem, emitter: CompletableEmitter) {
		logger.logI("Uploading photo from beginning")
		val fileSize = BarredFile(item.file.path).length()

		val container = LocalMediaTypeContainer.fromEntityMediaTypeStr(item.attribute.mediaType)
			?: throw FatalAccessError("Can't get Uri for $item")
		val contentUri =
			ContentUris.withAppendedId(container.mediaUri, item.file.localId).setRequireOriginal(context)

		// Assign unique proxy upload id
		item.upload.proxyUploadId = UUID.randomUUID().toString()
		databaseRepository.updateUpload(item.upload)
		logger.logV("Proxy upload id: ${item.upload.proxyUploadId}")

		// Falls back in order: the recorded mime string, then the resolver's type for the Uri,
		// then DEFAULT_CONTENT_TYPE.
		val mimeType = item.attribute.mimeType.toMediaTypeOrNull() ?: let {
			logger.logW("Can not parse mime type: '${item.attribute.mimeType}'. Trying to parse mime type from Uri: '$contentUri'")
			context.contentResolver.getType(contentUri)?.toMediaTypeOrNull() ?: let {
				logger.logW("Failed to obtain content type from uploader item using default '$DEFAULT_CONTENT_TYPE'")
				DEFAULT_CONTENT_TYPE.toMediaTypeOrNull()
			}
		}
		val url = prepareUploadUrl(item)
		val params = prepareUploadParams(item)
		// Checked before the body is built so that a cancelled item never opens the stream.
		if (emitter.isDisposed) {
			throw UploadCancelledException()
		}

		// The whole file is sent, so counting starts at zero.
		val progressObserver = ProgressObserver(0)
		val body = ProxyRequestProgressBody(
			itemUri = contentUri,
			context = context,
			size = fileSize,
			offset = 0L,
			contentType = mimeType,
			progressObserver = progressObserver,
			httpClientDispatcher = httpClientWithoutLogger.dispatcher,
			emitter = emitter,
			uploaderItem = item
		)

		// fileSize was read at the start; a mismatch with the recorded size or an empty file
		// aborts before any bytes are sent.
		if (fileSize == 0L || fileSize != item.attribute.size) {
			throw FileModifiedException("File size changed before upload. Actual size: $fileSize; Item: $item")
		}
		logger.logV("Put resumable photo")
		val resp = service.putResumablePhoto(url, params, body).blockingGet()
		if (emitter.isDisposed) throw UploadCancelledException()

		// Retrofit treats 204 as success, but it carries no body, so body()!! below would fail; it
		// becomes an HttpException instead.
		if (resp.raw().code == 204) {
			throw HttpException(resp)
		}
		if (!resp.isSuccessful) {
			throw HttpException(resp)
		}

		val mediaItem: MediaItemDto = resp.body()!!
		databaseRepository.markUploaderDone(item, mediaItem, logger)
		logger.logV("Photo upload done $item")
	}

	/**
	 * The work runs on whichever thread subscribes, since every call inside blocks. Every
	 * exception, cancellation included, goes to onError. The early pending-reset returns end in
	 * onComplete.
	 */
	override fun upload(uploaderItem: UploaderItem): Completable {
		return Completable.create { emitter ->
			try {
				logger.logI("Start uploading item - $uploaderItem")
				// PENDING and ERROR have no usable server state and restart; every other status
				// assumes a proxy upload may already exist.
				when (uploaderItem.originalStatus) {
					PhotoMasterEntity.UploadStatus.PENDING -> uploadPhotoFromBeginning(uploaderItem, emitter)
					PhotoMasterEntity.UploadStatus.INTERRUPTED -> continueUploadPhoto(uploaderItem, emitter)
					PhotoMasterEntity.UploadStatus.ERROR -> uploadPhotoFromBeginning(uploaderItem, emitter)
					// Any other status resumes the existing proxy upload
					else -> continueUploadPhoto(uploaderItem, emitter)
				}
				emitter.onComplete()
			} catch (e: Throwable) {
				emitter.onError(e)
			}
		}
	}

	/**
	 * Holds a running byte total, starting from the offset the upload resumes at.
	 */
	inner class ProgressObserver(private var totalBytesUploaded: Long) :
		ProxyRequestProgressBody.ProgressObserver {
		override fun onSegmentUpload(bytes: Int) {
			totalBytesUploaded += bytes
		}
	}

	companion object {
		/**
		 * Sent with the HEAD, GET and PATCH calls; the PUT call here doesn't take it.
		 */
		private const val TUS_RESUMABLE_VERSION = "1.0.0"

		const val CHIPS = "Upload Proxy"

		/**
		 * Last fallback when neither the item nor the content resolver gives a parsable type.
		 */
		private const val DEFAULT_CONTENT_TYPE = "application/octet-stream"
	}
}
