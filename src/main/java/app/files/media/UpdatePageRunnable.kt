/*
 * Reruns FilesMediaFragment.setupPage for the pager's current position when executed.
 */
package app.files.media

import androidx.viewpager2.widget.ViewPager2
import com.evsatro.evsatro.ui.files.open.FilesMediaFragment
import com.telkomsigma.mobilecloudbisnis.R

class UpdatePageRunnable(
    private val fragment: FilesMediaFragment,
) : Runnable {

    override fun run() {
        fragment.run {
            // Without a view or a pager, setupPage receives -1 instead.
            FilesMediaFragment.setupPage(this, (view?.findViewById<android.view.View>(R.id.view_pager2) as ViewPager2?)?.currentItem ?: -1)
        }
    }
}
