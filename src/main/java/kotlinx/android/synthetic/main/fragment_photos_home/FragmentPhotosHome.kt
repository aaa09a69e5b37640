package kotlinx.android.synthetic.main.fragment_photos_home

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.telkomsigma.mobilecloudbisnis.R

// Views of layout/fragment_photos_home.xml by id, as the Kotlin Android Extensions plugin generated them.

val Fragment.pager: ViewPager
    get() = requireView().findViewById(R.id.pager)
