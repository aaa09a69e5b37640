/*
 * Shows the result screen once cleaning has ended. It reads each cleaner's current state value
 * once when the view is ready and sums the item sizes of every cleaner in the Cleaned state. That
 * total goes into the title. It also adds one row per cleaner type whose freed size is above zero.
 * Later state changes do not update the screen. The OK button calls CleanerHelper.analyze(false).
 */
package com.evsatro.evsatro.ui.cleaner

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.evsatro.evsatro.tool.formatFileSize
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.telkomsigma.mobilecloudbisnis.R

class CleanerCleanedFragment : CleanerBaseFragment() {
    override val stubLayoutRes: Int = R.layout.fragment_cleaner_cleaned

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        view.findViewById<AppCompatButton>(R.id.ok_btn)
            .setOnClickListener { CleanerHelper.analyze(false) }
        
        // Cleaners in any state other than Cleaned add nothing, so the title shows a size of 0
        // when none has reached Cleaned.
        var total: Long = 0
        for (e in CleanerHelper.cleaners) {
            val s = e.value.stateFlow.value
            if (s is CleanerState.Cleaned<*>) {
                for (f in s.items) {
                    total += f.size
                }
            }
        }
        
        view.findViewById<AppCompatTextView>(R.id.title_txt).text =
            getString(R.string.l_cleaner_freedUpTitle, formatFileSize(total))
        
        
        for (e in CleanerHelper.cleaners) {
            val cleanerType = e.key
            val s = e.value.stateFlow.value
            
            if (s is CleanerState.Cleaned<*>) {
                // This is the same per-cleaner sum that fed the title total, recomputed here for
                // that cleaner's row.
                var size: Long = 0
                for (f in s.items) {
                    size += f.size
                }
                
                // A cleaner whose Cleaned items add up to 0 bytes gets no row.
                if (size > 0) {
                    // The row is inflated without a parent and attached below through addView.
                    val l = layoutInflater.inflate(R.layout.cleaner_cleaned_item, null)
                    
                    val itemType = l.findViewById<AppCompatTextView>(R.id.item_txt)
                    // Any type outside these four cases gets the literal label "Unknown".
                    val itemTitle: String = when (cleanerType) {
                        CleanerType.PHOTO -> getString(R.string.l_cleaner_uploadedPhotos)
                        CleanerType.DOWNLOAD -> getString(R.string.l_cleaner_downloads)
                        CleanerType.APK -> getString(R.string.l_cleaner_apkFiles)
                        CleanerType.THUMBNAIL -> getString(R.string.l_cleaner_thumbnails)
                        else -> "Unknown"
                    }
                    itemType.text = "$itemTitle - ${formatFileSize(size)}"
                    view.findViewById<LinearLayoutCompat>(R.id.description_layout)
                        ?.addView(l)
                }
            }
        }
    }
}
