package kotlinx.android.synthetic.main.fragment_link_access

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.telkomsigma.mobilecloudbisnis.R

// Views of layout/fragment_link_access.xml by id, as the Kotlin Android Extensions plugin generated them.

val Fragment.view_only: View
    get() = requireView().findViewById(R.id.view_only)

val Fragment.allow_editing: View
    get() = requireView().findViewById(R.id.allow_editing)

val Fragment.view_only_ic: ImageView
    get() = requireView().findViewById(R.id.view_only_ic)

val Fragment.allow_editing_ic: ImageView
    get() = requireView().findViewById(R.id.allow_editing_ic)
