package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.Manifest
import android.content.Context
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.R
import android.provider.MediaStore
import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.events.EventManager
import com.evsatro.cloudikephotos.core.utils.checkPermissions
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.Observable

/**
 * Scans the device gallery into the personal database: every media container is paged through
 * MediaStore and each page is written by MediaRepoObserver. Local files that no page named are
 * deleted only after all containers were read to the end, so a cancelled or failed scan never
 * drops files it did not reach.
 */
class LocalScanOnSubs(
    private val eventManager: EventManager,
) : CompletableOnSubscribe {

    companion object {
        private const val TAG = "PhLocalScanOnSubs"

        @JvmField
        val REQUIRED_PERMISSIONS = listOf(Manifest.permission.READ_EXTERNAL_STORAGE)

        private val PROJECTION = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.BUCKET_ID,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.SIZE,
        )

        @JvmStatic
        fun checkMediaStorePermissions(context: Context): Boolean =
            checkPermissions(context, REQUIRED_PERMISSIONS).also {
                Logger.main().v(TAG, "Media store permissions granted: $it")
            }
    }

    override fun subscribe(emitter: CompletableEmitter) {
        Logger.main().i(TAG, "Start reading local media on thread ${Thread.currentThread().name}")
        val context = PhotoManager.context
        val db = PhotoManager.database(false)
        val daoHelper = LocalScanDaoHelper()
        val targetApiLevel = context.applicationInfo.targetSdkVersion
        try {
            daoHelper.beginUpdateFilesFromLocal(db)
            for (mediaTypeContainer in LocalMediaTypeContainer.entries) {
                val source = if (SDK_INT >= R && targetApiLevel >= R) {
                    MediaRepoOnSubs30(context.contentResolver, PROJECTION, mediaTypeContainer)
                } else {
                    MediaRepoOnSubsOld(context.contentResolver, PROJECTION, mediaTypeContainer)
                }
                val observer = MediaRepoObserver(context, db, daoHelper, mediaTypeContainer, eventManager)
                // Disposing the scan disposes the observer, which cancels the running query.
                emitter.setDisposable(observer)
                // The source pages on this thread, so this returns when the container is read.
                Observable.create(source).subscribe(observer)
                if (emitter.isDisposed || observer.wasCancelled) {
                    Logger.main().i(TAG, "Reading local media cancelled")
                    return
                }
                observer.error?.let {
                    emitter.onError(it)
                    return
                }
            }
            daoHelper.endUpdateFilesFromLocal(db)
            emitter.onComplete()
        } catch (e: Throwable) {
            emitter.tryOnError(e)
        } finally {
            Logger.main().i(TAG, "Finished reading local media")
        }
    }
}
