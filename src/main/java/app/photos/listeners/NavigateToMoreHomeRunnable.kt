package app.photos.listeners

import com.evsatro.evsatro.ui.photos.PhotosOpBaseFragment
import com.telkomsigma.mobilecloudbisnis.R
import navigation.AppRuntime

class NavigateToMoreHomeRunnable(val fragment: PhotosOpBaseFragment) : Runnable {
    override fun run() {
        // Navigates with no arguments and no navigation options.
        AppRuntime.findNavController(fragment).navigate(R.id.action_to_more_home, null, null)
    }
}
