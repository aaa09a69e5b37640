/*
 * Handles a tap on a language row: it shows that row's check mark, reports the position to the
 * callback, then stores it as the adapter's shared selected position.
 */
package settings

import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import com.evsatro.evsatro.ui.more.settings.LangSelectorAdapter
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.telkomsigma.mobilecloudbisnis.R

class LangSelectorClickListener(
    private val holder: LangSelectorAdapter.ItemViewHolder,
    private val onItemClicked: (Int) -> Unit,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.itemView.findViewById<AppCompatImageView>(R.id.check_mark).setVisibleOrGone(true)
        onItemClicked.invoke(position)
        // Set after the callback, so during invoke the adapter still holds the previous selection.
        LangSelectorAdapter.selectedPosition = position
    }
}
