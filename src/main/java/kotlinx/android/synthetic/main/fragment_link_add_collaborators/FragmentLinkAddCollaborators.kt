/*
 * Finds the collaborator search screen's views by id from the fragment's view on every access. All
 * but mobile_description go through requireView, which throws IllegalStateException while the
 * fragment has no view. mobile_description uses view?. instead and yields null then, or when the
 * layout has no view with that id.
 */
package kotlinx.android.synthetic.main.fragment_link_add_collaborators

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.telkomsigma.mobilecloudbisnis.R

// Views of layout/fragment_link_add_collaborators.xml by id, as the Kotlin Android Extensions plugin generated them.

val Fragment.query_txt: TextInputEditText
    get() = requireView().findViewById(R.id.query_txt)

val Fragment.search_results: RecyclerView
    get() = requireView().findViewById(R.id.search_results)

val Fragment.mobile_description: View?
    get() = view?.findViewById(R.id.mobile_description)

val Fragment.collaborators_layout: View
    get() = requireView().findViewById(R.id.collaborators_layout)

val Fragment.clear_text_btn: View
    get() = requireView().findViewById(R.id.clear_text_btn)

val Fragment.allow_access_btn: View
    get() = requireView().findViewById(R.id.allow_access_btn)

val Fragment.collaborators_rv: RecyclerView
    get() = requireView().findViewById(R.id.collaborators_rv)
