/*
 * Shows a list of PageInfo pages in a RecyclerView. Each row inflates fragment_onboarding, and
 * binding copies the page's image resource, title and subtitle into that row's views. The subtitle
 * view is hidden when the subtitle is blank.
 */
package onboarding

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.telkomsigma.mobilecloudbisnis.R

class OnboardingAdapter : RecyclerView.Adapter<PageViewHolder>() {
    @JvmField
    var items: List<PageInfo>? = null

    /**
     * A null items list shows zero rows instead of failing.
     */
    override fun getItemCount(): Int = items?.size ?: 0

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        // items must be set before rows bind; while it is null the count is 0, so RecyclerView
        // requests no binding.
        val holderItem = items!![position]

        with(holder) {
            // Each findViewById ?.apply skips a view that the layout lacks instead of throwing.
            view.findViewById<AppCompatImageView>(R.id.img_content)?.apply {
                setImageResource(holderItem.imgResId)
            }

            view.findViewById<AppCompatTextView>(R.id.section_label)?.apply {
                text = holderItem.title
            }

            val subTitle = holderItem.subtitle

            view.findViewById<AppCompatTextView>(R.id.section_subtitle)?.apply {
                text = subTitle
            }

            view.findViewById<AppCompatTextView>(R.id.section_subtitle)?.apply {
                // Gone when the subtitle is null or only whitespace: "  " trims to empty and is
                // hidden, while "Step 2" is shown. The text was already set in either case.
                setVisibleOrGone(subTitle != null && subTitle.trim().isNotEmpty())
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row itself; parent still
        // supplies the layout params.
        val view = inflater.inflate(R.layout.fragment_onboarding, parent, false)

        return PageViewHolder(view)
    }
}
