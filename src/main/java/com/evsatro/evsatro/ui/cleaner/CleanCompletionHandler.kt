/*
 * Completion callback that logs the cleaner's type and removes the given job from
 * CleanerHelper.activeJobs, whatever the cause, so failure and cancellation are treated the same.
 */
package com.evsatro.evsatro.ui.cleaner

import com.evsatro.evsatro.tool.logInfo
import com.evsatro.cloudikecleaner.core.cleaner.Cleaner
import kotlinx.coroutines.CompletionHandler
import kotlinx.coroutines.Job

internal class CleanCompletionHandler(
    private val cleaner: Cleaner,
    private val job: Job
) : CompletionHandler {
    override fun invoke(cause: Throwable?) {
        logInfo("CleanerHelper", "${cleaner.cleanerType} cleaner job is Completed", null)
        CleanerHelper.activeJobs.remove(job)
    }

}
