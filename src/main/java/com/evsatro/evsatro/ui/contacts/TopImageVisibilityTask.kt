package com.evsatro.evsatro.ui.contacts

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.telkomsigma.mobilecloudbisnis.R

// Shows the top image only when the measured view has any height left for it.
class TopImageVisibilityTask(
    private val view: View,
    private val fragment: ContactsHomeFragment,
) : Runnable {

    /**
     * A zero height means the layout left no room, so the image is removed rather than hidden.
     */
    override fun run() {
        (fragment.findCachedView(R.id.top_img) as AppCompatImageView?)?.setVisibleOrGone(view.height > 0)
    }
}
