/*
 * Observes whole-data change notifications from a RecyclerView adapter on behalf of an
 * InfinitePageIndicator.
 */
package app.ui.shared

import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.utils.InfinitePageIndicator

internal class IndicatorRecyclerObserver(
    private val indicator: InfinitePageIndicator
): RecyclerView.AdapterDataObserver() {
    override fun onChanged() {
        InfinitePageIndicator.adapterCountOf(indicator)
        indicator.childCount
    }
}
