package kotlinx.android.synthetic.main.fragment_files_wizard_home

import android.view.View
import androidx.fragment.app.Fragment
import com.telkomsigma.mobilecloudbisnis.R

// Views of layout/fragment_files_wizard_home.xml by id, as the Kotlin Android Extensions plugin generated them.

val Fragment.pressed_bg: View?
    get() = view?.findViewById(R.id.pressed_bg)
