/*
 * Sizes the second progress bar to the share of total storage given by used minus the fragment's
 * totalSize, scaled to the reference bar's width.
 */
package cleaner

import android.widget.ProgressBar
import com.evsatro.evsatro.ui.cleaner.CleanerAnalyzedFragment
import com.telkomsigma.mobilecloudbisnis.R

class StorageProgressUpdater(
    private val bar: ProgressBar,
    private val fragment: CleanerAnalyzedFragment,
    private val storage: StorageInfo,
) : Runnable {

    override fun run() {
        val desiredStorageUsedBar = fragment.requireView()
            .findViewById<ProgressBar>(R.id.storage_desired_progress)
        val lp = desiredStorageUsedBar.layoutParams
        // measuredWidth stays 0 until the bar has been laid out, which makes the computed width 0.
        val maxWidth = bar.measuredWidth
        // Scale (used - totalSize) / total onto the measured width of the bar
        val desiredWidth =
            ((storage.used - fragment.totalSize).toFloat() / storage.total * maxWidth).toInt()
        // With used 60, totalSize 20, total 100 and a 500 px bar, the width is 200 px.
        lp.width = desiredWidth
        fragment.requireView()
            .findViewById<ProgressBar>(R.id.storage_desired_progress)
            .layoutParams = lp
    }
}
