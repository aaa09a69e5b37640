/*
 * Shows live cleaning progress. onCreate sums the analysis results into totalSize, which serves as
 * the denominator. onViewReady starts one collector per cleaner. On every emission, a collector
 * recomputes the bytes freed across all cleaners from their current state values. It then updates
 * the subtitle, the percentage text and the circular bar. It also appends a row the first time
 * each type reaches Cleaned. The collectors share cleanedTypes and shownTypes. The cancel dialog's
 * positive button cancels every job in CleanerHelper.activeJobs.
 */
package com.evsatro.evsatro.ui.cleaner

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.lifecycleScope
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.view.CircularProgressBar
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.coroutines.flow.collect

class CleanerCleaningFragment : CleanerBaseFragment() {
    override val stubLayoutRes: Int = R.layout.fragment_cleaner_cleaning
    
    /**
     * Records the types ever seen in the Cleaned state. It is never cleared, so it lasts for the
     * fragment's whole lifetime and survives view recreation.
     */
    private val cleanedTypes = mutableSetOf<CleanerType>()
    /**
     * Records the types that already have a row in the current view.
     */
    private val shownTypes = mutableSetOf<CleanerType>()
    
    private var totalSize = 0L
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // This runs once per fragment creation, so it only covers analysis results that already
        // exist at that point.
        CleanerHelper.analysisResults.forEach { (_, files) ->
            totalSize += files.sumOf { it.size }
        }
    }
    
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        view.findViewById<AppCompatButton>(R.id.cancel_cleaning_btn)
            .setOnClickListener { showDialog() }
        
        // A recreated view starts with no rows, so clearing this set lets every type already in
        // cleanedTypes get its row again.
        shownTypes.clear()
        
        // One collector per cleaner. launchWhenStarted suspends collection while the fragment's
        // view is below STARTED.
        CleanerHelper.cleaners.forEach { (_, cleaner) ->
            viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                cleaner.stateFlow.collect {
                    // Bytes freed so far across all cleaners
                    var sum = 0L
                    
                    // The sum uses every cleaner's current value, not just the emitting one, so
                    // each collector arrives at the same total. This inner cleaner shadows the
                    // outer one.
                    CleanerHelper.cleaners.forEach { (_, cleaner) ->
                        (cleaner.stateFlow.value as? CleanerState.Cleaning)?.let {
                            // A Cleaning state adds its size, and sizes of zero or below are
                            // skipped.
                            if (it.size > 0) sum += it.size
                        }
                        
                        (cleaner.stateFlow.value as? CleanerState.Cleaned<*>)?.let {
                            it.items.forEach { item ->
                                if (item.size > 0) sum += item.size
                            }
                            
                            cleanedTypes.add(cleaner.cleanerType)
                        }
                    }
                    
                    // The view is looked up on each emission through safe calls, so nothing is
                    // updated while the fragment has no view.
                    this@CleanerCleaningFragment.view
                        ?.findViewById<AppCompatTextView>(R.id.cleaning_subtitle)
                        ?.run {
                            text = CleanerHelper.formatSizeRatio(sum, totalSize, true)
                        }
                    
                    // For example, a sum of 250 against a totalSize of 1000 gives 25. With a
                    // totalSize of 0, the float division gives NaN or Infinity, and toInt turns
                    // these into 0 or Int.MAX_VALUE.
                    val prog = ((sum.toFloat() / totalSize.toFloat()) * 100).toInt()
                    
                    this@CleanerCleaningFragment.view
                        ?.findViewById<AppCompatTextView>(R.id.progress_txt)
                        ?.run {
                            text = prog.toString()
                        }
                    
                    this@CleanerCleaningFragment.view
                        ?.findViewById<CircularProgressBar>(R.id.progress_bar)
                        ?.run {
                            progress = prog.toFloat()
                        }
                    
                    // Checking shownTypes first means each type gets at most one row per view.
                    cleanedTypes.forEach { type ->
                        if (!shownTypes.contains(type)) {
                            shownTypes.add(type)
                            
                            val l = layoutInflater.inflate(R.layout.cleaner_analyzing_item, null)
                            val itemType = l.findViewById<AppCompatTextView>(R.id.item_txt)
                            val itemTitle: String = when (type) {
                                CleanerType.PHOTO -> getString(R.string.l_cleaner_uploadedPhotosRemoved)
                                CleanerType.DOWNLOAD -> getString(R.string.l_cleaner_downloadsCleared)
                                CleanerType.APK -> getString(R.string.l_cleaner_apkFilesRemoved)
                                CleanerType.THUMBNAIL -> getString(R.string.l_cleaner_thumbnailsCleared)
                                else -> "Unknown"
                            }
                            itemType.text = itemTitle
                            this@CleanerCleaningFragment.view
                                ?.findViewById<LinearLayoutCompat>(R.id.description_layout)
                                ?.addView(l)
                        }
                    }
                }
            }
        }
    }
    
    private fun showDialog() =
        Dialogs.showMessageDialog(
            requireContext(),
            getString(R.string.l_cleaner_cancelDlgText),
            getString(R.string.l_cleaner_cancelDlgTitle),
            R.string.a_cleaner_stopCleaning,
            R.string.a_cleaner_continueCleaning,
            CancelDialogListener()
        )
    
    /**
     * This is a nested class rather than an inner one, so it holds no fragment reference and acts
     * only on CleanerHelper.
     */
    class CancelDialogListener : Dialogs.DialogCallback {
        override fun onPositiveClick() {
            // Each active job is cancelled. This listener does not touch the UI.
            CleanerHelper.activeJobs.forEach { it.cancel() }
        }
        
        // Dismissing the dialog takes no action.
        override fun onDismissed() =
            Unit
    }
}
