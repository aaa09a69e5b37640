package kotlinx.android.synthetic.main.fragment_files_local_media

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.telkomsigma.mobilecloudbisnis.R

// Views of layout/fragment_files_local_media.xml by id, as the Kotlin Android Extensions plugin generated them.

val Fragment.recycler_view: RecyclerView
    get() = requireView().findViewById(R.id.recycler_view)
