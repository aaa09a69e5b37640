package listeners

import android.view.View

/**
 * Click on the toolbar search button of the files home. The files search has no screen of its
 * own and the button stays hidden, so a click does nothing.
 */
class SearchClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}
