/*
 * Starts one cleaning coroutine per entry in CleanerHelper.cleaners, each running CleanJobAction
 * over the shared analysis results under CleanerHelper's exception handler.
 */
package com.evsatro.evsatro.ui.cleaner

import kotlinx.coroutines.launch

internal object CleanAllAction : () -> Unit {
    override fun invoke() {
        val itemsByType = CleanerHelper.analysisResults
        val cleaners = CleanerHelper.cleaners

        cleaners.forEach { (type, cleaner) ->
            val job = CleanerHelper.getCleanerManager().scope.launch(CleanerHelper.exceptionHandler) {
                CleanJobAction(itemsByType, type, cleaner).run()
            }

            CleanerHelper.activeJobs.add(job)
            // If the job has already finished, the handler runs at once.
            job.invokeOnCompletion(CleanCompletionHandler(cleaner, job))
        }
    }
}
