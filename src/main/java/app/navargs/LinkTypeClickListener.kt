/*
 * Click handler for the link-type screen. Action 0 navigates back; any other action selects
 * LIST_OF_USERS and redraws the radio buttons so they show that choice.
 */
package app.navargs

import android.view.View
import com.evsatro.evsatro.ui.photos.share.LinkTypeFragment
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem

class LinkTypeClickListener(
    private val fragment: LinkTypeFragment,
    private val action: Int
) : View.OnClickListener {

    companion object {
        private const val ACTION_BACK = 0
    }

    override fun onClick(v: View) {
        when (action) {
            ACTION_BACK -> fragment.navigateBackSafely()
            else -> {
                fragment.selectedType = SharedLinkItem.Type.LIST_OF_USERS
                fragment.updateRadioButtons()
            }
        }
    }
}
