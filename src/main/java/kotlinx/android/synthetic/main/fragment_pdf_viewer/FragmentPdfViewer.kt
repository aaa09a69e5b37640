/*
 * Finds the PDF viewer's list, error message and page counter by id, each declared twice. The
 * Activity version uses the activity's own findViewById and the Fragment version uses requireView.
 * The receiver type picks the version, so the same name works in both.
 */
package kotlinx.android.synthetic.main.fragment_pdf_viewer

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.telkomsigma.mobilecloudbisnis.R

// Views of layout/fragment_pdf_viewer.xml by id, as the Kotlin Android Extensions plugin generated them.

val Activity.zoom_rv: RecyclerView
    get() = findViewById(R.id.zoom_rv)

val Fragment.zoom_rv: RecyclerView
    get() = requireView().findViewById(R.id.zoom_rv)

val Activity.error_msg: View
    get() = findViewById(R.id.error_msg)

val Fragment.error_msg: View
    get() = requireView().findViewById(R.id.error_msg)

val Activity.page_counter: TextView
    get() = findViewById(R.id.page_counter)

val Fragment.page_counter: TextView
    get() = requireView().findViewById(R.id.page_counter)
