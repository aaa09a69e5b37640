/*
 * A Runnable that pushes the end margin of a row's remove button past the given ConstraintLayout.
 * The new margin is that view's measured width plus twice its own end margin; for example, a width
 * of 120 px and a margin of 16 px give 152 px.
 */
package app.navargs

import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.marginEnd
import com.telkomsigma.mobilecloudbisnis.R

class EndMarginUpdater(
    private val view: ConstraintLayout,
    private val holder: DualActionViewHolder
) : Runnable {
    override fun run() {
        val layoutParams = holder.itemView.findViewById<FrameLayout>(R.id.remove_layout).layoutParams as ConstraintLayout.LayoutParams
        // measuredWidth stays zero until the view has been measured, so this must run after a
        // measure pass.
        layoutParams.marginEnd = view.measuredWidth + view.marginEnd * 2
        holder.itemView.findViewById<FrameLayout>(R.id.remove_layout).layoutParams = layoutParams
    }
}
