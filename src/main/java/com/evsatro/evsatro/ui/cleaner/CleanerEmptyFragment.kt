/*
 * Shown when there is nothing to clean. Its one button starts a fresh analysis by calling
 * CleanerHelper.analyze(true).
 */
package com.evsatro.evsatro.ui.cleaner

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import com.telkomsigma.mobilecloudbisnis.R

class CleanerEmptyFragment : CleanerBaseFragment() {
    override val stubLayoutRes: Int = R.layout.fragment_cleaner_empty
    
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        view.findViewById<AppCompatButton>(R.id.scan_again_btn)
            .setOnClickListener { CleanerHelper.analyze(true) }
    }
}
