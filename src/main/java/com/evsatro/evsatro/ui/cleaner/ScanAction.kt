/*
 * Starts a fresh analysis that ignores the minimum-size setting.
 */
package com.evsatro.evsatro.ui.cleaner

internal object ScanAction : () -> Unit {
    override operator fun invoke() {
        CleanerHelper.analyze(ignoreMinSizeSetting = true)
    }
}
