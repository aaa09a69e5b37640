package com.evsatro.evsatro.ui.cleaner

import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.tool.formatFileSize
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

/**
 * Holds one Cleaner per type and the latest analysis results; state is shared process-wide.
 */
object CleanerHelper {
    // Jobs that are still running; each one removes itself on completion
    val activeJobs = mutableSetOf<Job>()
    private val cleaners = hashMapOf<CleanerType, Cleaner>()

    /**
     * Entry order follows the iteration order of cleaners, which is a hash map, so it is not the
     * order the cleaners were added.
     */
    val analysisResults = linkedMapOf<CleanerType, ArrayList<TrashItem>>()

    /**
     * A zero or negative part is shown as a literal "0" rather than formatted. For example, part 0
     * and whole 1024 give "0 / " followed by the formatted 1024.
     */
    fun formatSizeRatio(part: Long, whole: Long, decFormat: Boolean) = StringBuilder().apply {
        if (part > 0) append(formatFileSize(part, dec = decFormat)).append(" / ")
        else append("0 / ")
        append(formatFileSize(whole, dec = decFormat))
    }.toString()


    fun getCleanerManager() = CleanerManagerFactory.cleanerManager

    private val exceptionHandler = CoroutineErrorHandler()

    private class CoroutineErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            App.e(exception, exception.message, sendToCrashlytics = true)
        }
    }

    /**
     * Returns without touching cleaners when the server URL or token is blank or the user id is
     * missing or not positive.
     */
    suspend fun prepareCleaner() {
        val baseUrl = AppRuntime.getServerUrl()
        val accessToken = Prefs.getAccessToken()
        val userId = Prefs.getUserId()
        if (baseUrl.isNullOrBlank() || accessToken.isNullOrBlank() || userId == null || userId <= 0) {
            logInfo("CleanerHelper", "Cleaner can't be prepared", null)
            return
        }

        getCleanerManager().prepareToWork(
            accessToken = accessToken,
            baseUrl = baseUrl,
            userId = userId.toString(),
            userAgent = CommonUtils.appUserAgent()
        )

        // Cleared before refilling so that preparing again replaces the previous cleaners rather
        // than mixing them.
        cleaners.clear()
        cleaners[CleanerType.DOWNLOAD] = getCleanerManager().getCleaner(CleanerType.DOWNLOAD)
        cleaners[CleanerType.APK] = getCleanerManager().getCleaner(CleanerType.APK)
        cleaners[CleanerType.THUMBNAIL] = getCleanerManager().getCleaner(CleanerType.THUMBNAIL)
        cleaners[CleanerType.PHOTO] = getCleanerManager().getCleaner(CleanerType.PHOTO)


        if (AppRuntime.hasPermissions(false)) analyze()
        else logInfo("CleanerHelper", "No permissions to analyze", null)
    }

    /**
     * Results are reset and each type gets an empty list before its job starts, so every type has
     * an entry even while analysis runs. Jobs are not awaited; this returns at once.
     */
    internal fun analyze(ignoreMinSizeSetting: Boolean = true) {
        analysisResults.clear()

        cleaners.forEach { (type, cleaner) ->
            analysisResults[type] = arrayListOf()
            // Uncaught failures go to exceptionHandler, which logs and reports them.
            val job = getCleanerManager().scope.launch(exceptionHandler) {
                cleaner.analyze(ignoreMinSizeSetting = ignoreMinSizeSetting)
            }.also { activeJobs.add(it) }
            // Runs on success, failure or cancellation, so finished jobs never stay in activeJobs.
            job.invokeOnCompletion {
                logInfo("CleanerHelper", "${cleaner.cleanerType} cleaner job is Completed", null)
                activeJobs.remove(job)
            }

        }
    }
}
