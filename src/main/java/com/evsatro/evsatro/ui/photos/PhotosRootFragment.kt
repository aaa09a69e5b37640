/*
 * Root photos navigation fragment that inflates fragment_photos_root and keeps findViewById
 * results by id until the view is destroyed.
 */
package com.evsatro.evsatro.ui.photos

import android.view.View
import com.telkomsigma.mobilecloudbisnis.R

class PhotosRootFragment : PhotosNavFragment() {
    override val stubLayoutRes: Int = R.layout.fragment_photos_root

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    private val viewCache: HashMap<Int, View?> = hashMapOf()

    /**
     * Only found views are stored, so a null lookup is retried on the next call; gives null when
     * there is no view.
     */
    override fun findCachedView(i: Int): View? {
        var recyclerview = viewCache[i]
        if (recyclerview == null) {
            view?.let { view ->
                recyclerview = view.findViewById(i)
                recyclerview?.let { viewCache[i] = it }
            }
        }
        return recyclerview
    }

    override fun clearCache() {
        viewCache.clear()
    }
}
