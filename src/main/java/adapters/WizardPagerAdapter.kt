package adapters

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.evsatro.evsatro.ui.photos.wizard.AlbumsPage
import com.evsatro.evsatro.ui.photos.wizard.SearchPage
import com.evsatro.evsatro.ui.photos.wizard.TimelinePage

/**
 * Demo pages of the photos wizard, in the photos screen's tab order: 0 search, 1 timeline,
 * 2 albums.
 */
class WizardPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int = 3

    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> SearchPage()
        1 -> TimelinePage()
        else -> AlbumsPage()
    }
}
