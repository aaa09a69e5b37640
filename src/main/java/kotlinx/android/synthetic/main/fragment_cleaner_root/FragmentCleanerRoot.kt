package kotlinx.android.synthetic.main.fragment_cleaner_root

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import com.telkomsigma.mobilecloudbisnis.R

// Views of layout/fragment_cleaner_root.xml by id, as the Kotlin Android Extensions plugin generated them.

val Fragment.cleaner_host_fragment: FragmentContainerView
    get() = requireView().findViewById(R.id.cleaner_host_fragment)
