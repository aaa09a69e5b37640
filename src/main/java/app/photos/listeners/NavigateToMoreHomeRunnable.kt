/*
 * Runnable that moves the given fragment's navigation to the more-home destination.
 */
package app.photos.listeners

import com.evsatro.evsatro.ui.photos.PhotosOpBaseFragment
import com.telkomsigma.mobilecloudbisnis.R
import androidx.navigation.fragment.NavHostFragment

class NavigateToMoreHomeRunnable(val fragment: PhotosOpBaseFragment) : Runnable {
    override fun run() {
        // Throws IllegalStateException if the fragment has no NavController.
        NavHostFragment.findNavController(fragment).navigate(R.id.action_to_more_home, null, null)
    }
}
