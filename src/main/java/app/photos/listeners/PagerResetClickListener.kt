/*
 * Click listener that finds the pager in the fragment's view, sets its L flag to false and calls
 * v(0, 0, false, false). It does nothing if the view or pager is missing.
 */
package app.photos.listeners

import android.view.View
import com.evsatro.evsatro.ui.photos.PhotosHomeFragment
import com.evsatro.evsatro.ui.view.LockableViewPager
import com.telkomsigma.mobilecloudbisnis.R

class PagerResetClickListener(val fragment: PhotosHomeFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        (fragment.view?.findViewById<android.view.View>(R.id.pager) as LockableViewPager?)?.apply {
            L = false
            v(0, 0, false, false)
        }
    }
}
