/*
 * Reuses the photos navigation fragment, swapping in only the more-section root layout.
 */
package com.evsatro.evsatro.ui.more

import com.evsatro.evsatro.ui.photos.PhotosNavFragment
import com.telkomsigma.mobilecloudbisnis.R

class MoreRootFragment : PhotosNavFragment() {

    override val stubLayoutRes: Int get() = R.layout.fragment_more_root
}
