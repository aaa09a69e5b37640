/*
 * Click handler for the photos tabs. On tab 0 it passes the click to the fragment's back handling,
 * and on any other tab it switches the pager to page 1.
 */
package app.photos.listeners

import android.view.View
import com.evsatro.evsatro.ui.photos.PhotosHomeFragment
import com.evsatro.evsatro.ui.view.LockableViewPager
import com.telkomsigma.mobilecloudbisnis.R

class PhotosTabClickListener(
    val fragment: PhotosHomeFragment,
    val tabIndex: Int,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The behavior is fixed by the tabIndex given at creation, not by which view was clicked.
        when (tabIndex) {
            0 -> {
                fragment.onBackPressed()
            }
            else -> {
                // Without a view or a pager, nothing changes.
                val pager = fragment.view?.findViewById<android.view.View>(R.id.pager) as LockableViewPager?
                pager?.currentItem = 1
            }
        }
    }
}
