/*
 * Shows a finished storage analysis and lets the user choose which categories to clean. onCreate
 * gathers the non-empty item list and total size of each cleaner that is in the Analyzed state,
 * and onViewReady then fills in the total, the device storage bar and one row per category. Each
 * row compares the selection in CleanerHelper.analysisResults with the found items in itemsByType,
 * and refreshSelection keeps the checkbox and the clean button in step with that selection.
 */
package com.evsatro.evsatro.ui.cleaner

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.callbacks.ClickDispatcher
import cleaner.CleanerCheckListener
import cleaner.OnClickDispatcher
import cleaner.StorageProgressUpdater
import com.evsatro.evsatro.tool.formatFileSize
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.ui.view.CheckBoxState
import com.evsatro.evsatro.ui.view.CustomCheckBox
import com.evsatro.cloudikecleaner.core.cleaner.CleanerState
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.data.dto.TrashItem
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import kotlin.jvm.internal.Ref
import androidx.core.view.OneShotPreDrawListener

class CleanerAnalyzedFragment : CleanerBaseFragment() {
    companion object {
        const val DEFAULT_INDEX = 0
    }

    override val stubLayoutRes: Int = R.layout.fragment_cleaner_analyzed
    override val toolbarLayoutRes: Int = R.layout.toolbar_title_btn
    override val showsBackButton: Boolean = false

    /**
     * Holds every item the analysis found for each type, and only types with at least one item;
     * the selection itself lives in CleanerHelper.analysisResults.
     */
    val itemsByType: MutableMap<CleanerType, List<TrashItem>> = mutableMapOf()
    var totalSize: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        CleanerHelper.cleaners.forEach { (type, cleaner) ->
            val theList = (cleaner.stateFlow.value as? CleanerState.Analyzed<*>)?.items?.takeIf { it.isNotEmpty() }

            theList?.let {
                val size = it.sumOf { item -> item.size }
                itemsByType[type] = it
                totalSize += size
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        super.onToolbarReady(toolbar)

        // If the toolbar layout has no action button, the block is skipped; otherwise that button
        // becomes the scan trigger.
        toolbar.findViewById<TextView>(R.id.toolbar_action_btn)?.apply {
            setText(R.string.a_common_scan)
            setOnClickListener(::onToolbarActionClick)
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<AppCompatButton>(R.id.clean_btn)
            .setOnClickListener(CleanerClickListener(this, 0))

        // The total is shown with two fraction digits: the digit after '.' in the format becomes 2
        val floatFormat = getString(R.string.l_common_byteCountFormatFloat)
        val dotIndex = floatFormat.indexOf('.')
        // Relies on a '.' in the format and replaces the single character after it; for example, a
        // pattern "%.1f" would become "%.2f".
        val twoDigitsFormat = floatFormat.replaceRange(dotIndex + 1, dotIndex + 2, "2")

        // Splitting at spaces separates number and unit, so "1.25 GB" gives ["1.25", "GB"]; the
        // formatted text must contain a space.
        val justValue = formatFileSize(totalSize, twoDigitsFormat, trimZeros = true).split(" ")

        requireView().findViewById<AppCompatTextView>(R.id.clean_total_txt).text = justValue[DEFAULT_INDEX]
        requireView().findViewById<AppCompatTextView>(R.id.clean_unit_txt).text = justValue[1]

        val storageInfo = CleanerHelper.getStorageInfo()
        val totalSpace = storageInfo.total
        val usedSpace = storageInfo.used
        val maxVal = formatFileSize(totalSpace, getString(R.string.l_common_byteCountFormatInteger), 1000L)
        val currentVal = formatFileSize(usedSpace, getString(R.string.l_common_byteCountFormatFloat), 1000L)
        val galleryText = getString(
            R.string.l_common_galleryProgressFormat, currentVal, maxVal
        )

        with(requireView().findViewById<AppCompatTextView>(R.id.storage_info)) {
            // The percentage is computed as a Float, so 24 GB used of 64 GB gives 37.5.
            text = getString(
                R.string.l_common_usedSpaceFormat,
                galleryText,
                usedSpace.toFloat() * 100 / totalSpace
            )
        }

        with(requireView().findViewById<ProgressBar>(R.id.storage_actual_progress)) {
            // toInt truncates, so 37.5 sets the bar to 37.
            progress = (usedSpace.toFloat() * 100 / totalSpace).toInt()

            // Runs once just before the bar is next drawn and then removes itself; it is given the
            // bar, this fragment and the storage figures.
            OneShotPreDrawListener.add(
                this, StorageProgressUpdater(this, this@CleanerAnalyzedFragment, storageInfo)
            )
        }

        CleanerHelper.cleaners.keys.forEach { cleanerType ->
            findItemLayout(cleanerType).setVisibleOrGone(!itemsByType[cleanerType].isNullOrEmpty())

            // Both sizes are handed to the checkbox listener as shared references
            val totalItemsSize = Ref.LongRef()
            itemsByType[cleanerType]?.forEach { totalItemsSize.element += it.size }
            if (totalItemsSize.element > 0) {
                val selectedSize = Ref.LongRef()
                // Sums what is currently selected for this type; the !! requires
                // CleanerHelper.analysisResults to hold an entry for every type that has found
                // items.
                CleanerHelper.analysisResults[cleanerType]!!.forEach { selectedSize.element += it.size }
                findSubtitleView(cleanerType)?.text =
                    CleanerHelper.formatSizeRatio(selectedSize.element, totalItemsSize.element, false)

                refreshSelection(cleanerType)
                findCheckBox(cleanerType)?.setOnClickListener(
                    CleanerCheckListener(selectedSize, cleanerType, this, totalItemsSize)
                )

                // Thumbnail and photo rows get a ClickDispatcher, while the other types get an
                // OnClickDispatcher.
                if (cleanerType == CleanerType.THUMBNAIL || cleanerType == CleanerType.PHOTO) {
                    findItemLayout(cleanerType)?.setOnClickListener(ClickDispatcher(this, 2, cleanerType))
                } else {
                    findItemLayout(cleanerType)?.setOnClickListener(OnClickDispatcher(this, 0, cleanerType))
                }
            }
        }
    }

    fun onToolbarActionClick(v: View) {
        withStoragePermission(ScanAction)
    }

    /**
     * Only the four listed types map to a checkbox; any other type yields null, and the ?. calls
     * in this class then do nothing.
     */
    fun findCheckBox(type: CleanerType): CustomCheckBox? = when (type) {
        CleanerType.PHOTO -> requireView().findViewById(R.id.photos_checkbox)
        CleanerType.DOWNLOAD -> requireView().findViewById(R.id.downloads_checkbox)
        CleanerType.APK -> requireView().findViewById(R.id.apk_checkbox)
        CleanerType.THUMBNAIL -> requireView().findViewById(R.id.thumbnails_checkbox)
        else -> null
    }

    /**
     * Uses the same four-type mapping as findCheckBox, for whole rows.
     */
    fun findItemLayout(type: CleanerType): ConstraintLayout? = when (type) {
        CleanerType.PHOTO -> requireView().findViewById(R.id.photos_item)
        CleanerType.DOWNLOAD -> requireView().findViewById(R.id.downloads_item)
        CleanerType.APK -> requireView().findViewById(R.id.apk_item)
        CleanerType.THUMBNAIL -> requireView().findViewById(R.id.thumbnails_item)
        else -> null
    }

    fun findSubtitleView(type: CleanerType): AppCompatTextView? = when (type) {
        CleanerType.PHOTO -> requireView().findViewById(R.id.photos_subtitle)
        CleanerType.DOWNLOAD -> requireView().findViewById(R.id.downloads_subtitle)
        CleanerType.APK -> requireView().findViewById(R.id.apk_subtitle)
        CleanerType.THUMBNAIL -> requireView().findViewById(R.id.thumbnails_subtitle)
        else -> null
    }

    /**
     * The checkbox state comes from comparing counts: with 10 found items, 10 selected gives
     * CHECKED, 0 gives UNCHECKED and 4 gives SEMICHECKED. Both lookups use !!, so the type must be
     * in both maps.
     */
    fun refreshSelection(type: CleanerType) {
        findCheckBox(type)?.state = (
            when (CleanerHelper.analysisResults[type]!!.size) {
                itemsByType[type]!!.size -> CheckBoxState.CHECKED
                0 -> CheckBoxState.UNCHECKED
                else -> CheckBoxState.SEMICHECKED
            }
        )

        // The button reflects the selection across all types, not just the type passed in.
        var selectedSize = 0L

        CleanerHelper.analysisResults.values.forEach { itemList ->
            selectedSize += itemList.sumOf { item -> item.size }
        }

        // The button is disabled while nothing is selected and shows the plain clean label;
        // otherwise its label includes the formatted selected size.
        requireView().findViewById<AppCompatButton>(R.id.clean_btn).isEnabled = selectedSize > 0

        requireView().findViewById<AppCompatButton>(R.id.clean_btn).text = if (selectedSize == 0L) {
            getString(R.string.a_common_clean)
        } else {
            getString(R.string.a_common_cleanSize, formatFileSize(selectedSize))
        }
    }
}
