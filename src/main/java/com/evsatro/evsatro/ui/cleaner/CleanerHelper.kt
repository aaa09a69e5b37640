/*
 * CleanerHelper is a shared singleton that holds the cleaner setup. prepareCleaner checks the
 * saved credentials, initialises the cleaner manager, fetches one cleaner per type into cleaners,
 * and then calls analyze if permission allows. analyze launches one coroutine per cleaner and
 * tracks each Job in activeJobs until its completion callback removes it. The object also offers
 * storage, permission and size-formatting helpers.
 */
package com.evsatro.evsatro.ui.cleaner

import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.tool.DEFAULT_UNIT
import com.evsatro.evsatro.tool.formatFileSize
import com.evsatro.evsatro.tool.hasStoragePermission
import com.evsatro.evsatro.tool.logInfo
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikecleaner.core.CleanerManager
import com.evsatro.cloudikecleaner.core.CleanerManagerFactory
import com.evsatro.cloudikecleaner.core.cleaner.Cleaner
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.data.dto.TrashItem
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import runtime.AppRuntime
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import com.evsatro.evsatro.tool.appContext
import android.os.StatFs
import cleaner.StorageInfo

object CleanerHelper {
    // Jobs that are still running; each one removes itself on completion
    val activeJobs = mutableSetOf<Job>()
    /**
     * Only prepareCleaner fills this map: it clears it and stores four entries. Because it is a
     * HashMap, analyze visits the cleaners in no fixed order.
     */
    val cleaners = hashMapOf<CleanerType, Cleaner>()

    /**
     * analyze empties this map and inserts one empty list per cleaner, in the order it visits
     * them.
     */
    val analysisResults = linkedMapOf<CleanerType, MutableList<TrashItem>>()

    /**
     * Builds "part / whole" using base 1000 when decFormat is true and DEFAULT_UNIT otherwise; a
     * part of zero or less prints a literal "0 / ".
     */
    fun formatSizeRatio(part: Long, whole: Long, decFormat: Boolean) = StringBuilder().apply {
        if (part > 0) append(formatFileSize(part, base = if (decFormat) 1000L else DEFAULT_UNIT)).append(" / ")
        else append("0 / ")
        append(formatFileSize(whole, base = if (decFormat) 1000L else DEFAULT_UNIT))
    }.toString()


    fun getCleanerManager() = CleanerManagerFactory.cleanerManager

    /**
     * From Android 11 on the cleaner needs access to all files; below that, the storage write
     * permission.
     */
    fun hasManageStoragePermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
        else ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

    /** Size and used space of the device's internal storage. */
    fun getStorageInfo(): StorageInfo {
        val stat = StatFs(Environment.getDataDirectory().path)
        // Used space is total minus available, so 64,000 total and 20,000 available bytes gives
        // 44,000.
        return StorageInfo(stat.totalBytes, stat.totalBytes - stat.availableBytes)
    }

    /**
     * Passed into each analysis launch; any exception handed to it is logged through
     * App.logException with report = true.
     */
    val exceptionHandler: CoroutineExceptionHandler = CoroutineErrorHandler()

    private class CoroutineErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            App.logException(exception, exception.message, report = true)
        }
    }

    /**
     * If the base URL or token is blank, or the user id is missing or not positive, it logs and
     * returns, leaving the existing cleaners untouched. prepareToWork must finish before any
     * getCleaner call.
     */
    suspend fun prepareCleaner() {
        val baseUrl = AppRuntime.getBaseUrl()
        val accessToken = Prefs.getToken()
        val userId = Prefs.getUserId()
        if (baseUrl.isNullOrBlank() || accessToken.isNullOrBlank() || userId == null || userId <= 0) {
            logInfo("CleanerHelper", "Cleaner can't be prepared", null)
            return
        }

        getCleanerManager().prepareToWork(
            clientId = accessToken,
            baseUrl = baseUrl,
            userProfileId = userId.toString(),
            userAgent = CommonUtils.getUserAgent()
        )

        cleaners.clear()
        cleaners[CleanerType.DOWNLOAD] = getCleanerManager().getCleaner(CleanerType.DOWNLOAD)
        cleaners[CleanerType.APK] = getCleanerManager().getCleaner(CleanerType.APK)
        cleaners[CleanerType.THUMBNAIL] = getCleanerManager().getCleaner(CleanerType.THUMBNAIL)
        cleaners[CleanerType.PHOTO] = getCleanerManager().getCleaner(CleanerType.PHOTO)


        // Without permission, the cleaners stay registered and analysisResults keeps its previous
        // contents.
        if (hasStoragePermission()) analyze()
        else logInfo("CleanerHelper", "No permissions to analyze", null)
    }

    /**
     * ignoreMinSizeSetting is passed on as force. With no prepared cleaners, the call only empties
     * analysisResults.
     */
    internal fun analyze(ignoreMinSizeSetting: Boolean = true) {
        analysisResults.clear()

        cleaners.forEach { (type, cleaner) ->
            analysisResults[type] = arrayListOf()
            val job = getCleanerManager().scope.launch(exceptionHandler) {
                cleaner.analyze(force = ignoreMinSizeSetting)
            }.also { activeJobs.add(it) }
            // Registered after the job joins activeJobs; a job that has already finished runs the
            // handler at once, so it is still removed.
            job.invokeOnCompletion {
                logInfo("CleanerHelper", "${cleaner.cleanerType} cleaner job is Completed", null)
                activeJobs.remove(job)
            }

        }
    }
}
