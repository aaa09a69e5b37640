/*
 * Handles a click on the about screen by its action code: 0 opens the send-feedback destination
 * with no arguments or options, and any other value calls the fragment's navigateBackSafely.
 */
package app.ui.listeners

import android.view.View
import androidx.navigation.fragment.NavHostFragment
import com.evsatro.evsatro.ui.more.about.AboutFragment
import com.telkomsigma.mobilecloudbisnis.R

class AboutClickListener(
    private val fragment: AboutFragment,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> NavHostFragment.findNavController(fragment).navigate(R.id.fragment_send_feedback, null, null)
            else -> fragment.navigateBackSafely()
        }
    }

}
