/*
 * Shows a running total of bytes found while the cleaners in CleanerHelper.cleaners scan, plus one
 * description row for each cleaner type that has found something. For each cleaner, a coroutine
 * tied to the view lifecycle collects that cleaner's state flow. On any emission it recomputes the
 * total over all cleaners, using their current Analyzing sizes and Analyzed item sizes, so the
 * figure covers every cleaner no matter which one emitted. The formatted size is split into number
 * and unit text views. The cancel button asks for confirmation before cancelling
 * CleanerHelper.activeJobs.
 */
package com.evsatro.evsatro.ui.cleaner

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.lifecycleScope
import com.evsatro.evsatro.tool.formatFileSize
import com.evsatro.evsatro.tool.unitChars
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.coroutines.launch

class CleanerAnalyzingFragment : CleanerBaseFragment() {
    // region Variables
    override val stubLayoutRes: Int = R.layout.fragment_cleaner_analyzing

    // Cleaner types that have found something so far
    private val cleanerTypesFound = mutableSetOf<CleanerType>()

    // Cleaner types whose description row is already shown
    private val addedTypes = mutableSetOf<CleanerType>()

    // endregion

    // region Overridden functions

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing addedTypes lets a recreated view add rows again to its new, empty description
        // layout; cleanerTypesFound is kept, so previously found types get their rows on the first
        // emission.
        addedTypes.clear()

    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {

        view.findViewById<AppCompatButton>(R.id.cancel_scanning_btn).setOnClickListener {
            Dialogs.showMessageDialog(
                context = requireActivity(),
                title = getString(R.string.l_cleaner_cancelScanDialogTitle),
                message = getString(R.string.l_cleaner_cancelScanDialogMessage),
                yesResId = R.string.a_common_Yes,
                noResId = R.string.a_common_No,
                onDialogCallback = StorageSettingsDialogListener(),
            )
        }

        CleanerHelper.cleaners.values.forEach { cleaner ->
            viewLifecycleOwner.lifecycleScope.launch {
                cleaner.stateFlow.collect { state ->
                    var totalSize = DEFAULT_INDEX.toLong()
                    CleanerHelper.cleaners.values.forEach {
                        // A cleaner still analyzing counts only when its size is positive; a zero
                        // size neither adds bytes nor marks its type as found.
                        val analyzing = it.stateFlow.value as? CleanerState.Analyzing
                        if (analyzing != null && analyzing.size > DEFAULT_INDEX.toLong()) {
                            totalSize += analyzing.size
                            cleanerTypesFound.add(it.cleanerType)
                        }
                        // Finished cleaners contribute item by item and skip zero-size items; for
                        // example, items of 0, 100 and 50 bytes add 150 and mark the type once.
                        val analyzed = it.stateFlow.value as? CleanerState.Analyzed<*>
                        if (analyzed != null) {
                            val items = analyzed.items
                            items.forEach { item ->
                                if (item.size > DEFAULT_INDEX.toLong()) {
                                    totalSize += item.size
                                    cleanerTypesFound.add(it.cleanerType)
                                }
                            }
                        }
                    }

                    // Update Values
                    val sizeStr = formatFileSize(
                        totalSize, trimZeros = true
                    )
                    // Index 0 of the split holds the number and index 1 the unit, so
                    // formatFileSize output is expected to have a space between them.
                    val splits = sizeStr.split(" ")
                    // For a zero number, every occurrence of the unit's first character is
                    // replaced with unitChars[2], and the number is shown as "0.0".
                    view.findViewById<AppCompatTextView>(R.id.unit_txt)?.text =
                        if (splits[DEFAULT_INDEX] == "0") splits[1].replace(
                            splits[1][0],
                            unitChars[2]
                        ) else splits[1]
                    view.findViewById<AppCompatTextView>(R.id.progress_txt)?.text =
                        if (splits[DEFAULT_INDEX] == "0") "0.0" else splits[DEFAULT_INDEX]

                    // Every type found so far is checked on each emission, but addedTypes lets
                    // each type get only one row per view.
                    cleanerTypesFound.forEach { type ->
                        if (!addedTypes.contains(type)) {
                            addedTypes.add(type)
                            val item =
                                layoutInflater.inflate(R.layout.cleaner_analyzing_item, null)
                            val tv = item.findViewById<AppCompatTextView>(R.id.item_txt)

                            // Only PHOTO, DOWNLOAD, APK and THUMBNAIL have a localized text; any
                            // other type shows the literal "Unknown".
                            val text = when (type) {
                                CleanerType.PHOTO -> getString(R.string.l_cleaner_scanFoundUploadedPhotos)
                                CleanerType.DOWNLOAD -> getString(R.string.l_cleaner_scanFoundUnusedFiles)
                                CleanerType.APK -> getString(R.string.l_cleaner_scanFoundUnusedAPKFiles)
                                CleanerType.THUMBNAIL -> getString(R.string.l_cleaner_scanFoundThumbnails)
                                else -> "Unknown"
                            }

                            tv.text = text
                            view.findViewById<LinearLayoutCompat>(R.id.description_layout)
                                ?.addView(item)
                        }
                    }
                }
            }
        }
    }

    // endregion

    companion object {
        /**
         * DEFAULT_INDEX serves both as the zero size threshold and as the index of the number in
         * the split size text.
         */
        const val DEFAULT_INDEX = 0
    }

    // region Nested Classes
    class StorageSettingsDialogListener : Dialogs.DialogCallback {
        /**
         * Confirming cancels every job in CleanerHelper.activeJobs with no cause; dismissing the
         * dialog leaves scanning running.
         */
        override fun onPositiveClick() {
            CleanerHelper.activeJobs.forEach { (it.cancel(null)) }

        }

        override fun onDismissed() {
        }
    }
    // endregion
}
