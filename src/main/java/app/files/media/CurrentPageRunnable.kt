/*
 * Feeds the ViewPager2's current position to the fragment's pageChangeCallback as though that page
 * had just been selected.
 */
package app.files.media

import androidx.viewpager2.widget.ViewPager2
import com.evsatro.evsatro.ui.files.open.FilesMediaFragment
import com.telkomsigma.mobilecloudbisnis.R

class CurrentPageRunnable(
    private val fragment: FilesMediaFragment,
) : Runnable {

    override fun run() {
        fragment.run {
            // The cast is non-null, so running this after the fragment's view is gone throws.
            val currentItem = (view?.findViewById<android.view.View>(R.id.view_pager2) as ViewPager2).currentItem
            pageChangeCallback.onPageSelected(currentItem)
        }
    }
}
