package kotlinx.android.synthetic.main.fragment_open_with

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.telkomsigma.mobilecloudbisnis.R

// Views of layout/fragment_open_with.xml by id, as the Kotlin Android Extensions plugin generated them.

val Fragment.file_name: TextView
    get() = requireView().findViewById(R.id.file_name)

val Fragment.file_icon: ImageView
    get() = requireView().findViewById(R.id.file_icon)

val Fragment.file_size: TextView
    get() = requireView().findViewById(R.id.file_size)

val Fragment.open_with_btn: View
    get() = requireView().findViewById(R.id.open_with_btn)
