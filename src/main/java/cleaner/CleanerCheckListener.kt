/*
 * Reacts to a tap on one category checkbox in the cleaner results. The box's current state decides
 * whether every analyzed item of that type, or none, is stored as the selection, and the shared
 * byte counter follows. The fragment then redraws that row and its size subtitle.
 */
package cleaner

import android.view.View
import com.evsatro.evsatro.ui.cleaner.CleanerAnalyzedFragment
import com.evsatro.evsatro.ui.cleaner.CleanerHelper
import com.evsatro.evsatro.ui.view.CheckBoxState
import com.evsatro.evsatro.ui.view.CustomCheckBox
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import kotlin.jvm.internal.Ref

class CleanerCheckListener(
    private val selectedBytes: Ref.LongRef,
    private val type: CleanerType,
    private val fragment: CleanerAnalyzedFragment,
    private val bytes: Ref.LongRef
) : View.OnClickListener {
    override fun onClick(v: View) {
        val state = (v as CustomCheckBox).state
        when (state) {
            CheckBoxState.CHECKED -> {
                // Copies the fragment's list into a new mutable list for the stored selection; the
                // !! throws if the fragment has no entry for this type.
                val list = fragment.itemsByType[type]!!.toMutableList()
                CleanerHelper.analysisResults.put(type, list)
                // Selecting the whole category selects all of its bytes, e.g. a type holding 500
                // bytes shows 500 of 500 in the subtitle.
                selectedBytes.element = bytes.element
            }
            CheckBoxState.UNCHECKED -> {
                CleanerHelper.analysisResults.put(type, ArrayList())
                selectedBytes.element = 0
            }
            // A partly checked box clears the selection exactly as an unchecked one does.
            CheckBoxState.SEMICHECKED -> {
                CleanerHelper.analysisResults.put(type, ArrayList())
                selectedBytes.element = 0
            }
        }
        fragment.refreshSelection(type)
        val tv = fragment.findSubtitleView(type)
        tv?.text = CleanerHelper.formatSizeRatio(selectedBytes.element, bytes.element, false)
    }
}
