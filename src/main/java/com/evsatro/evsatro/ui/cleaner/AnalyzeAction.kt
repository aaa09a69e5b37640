/*
 * Callable that reruns CleanerHelper.analyze, whose default passes force = true.
 */
package com.evsatro.evsatro.ui.cleaner

internal object AnalyzeAction : (() -> Unit) {
    override fun invoke() {
        CleanerHelper.analyze()
    }

}
