/*
 * Finds the link type screen's views by id: three options (anyone, password_protected,
 * list_of_users), each with a divider view (anyone_div, password_div, users_div) and an icon. Each
 * getter searches the fragment's view anew through requireView and throws IllegalStateException
 * when the fragment has no view.
 */
package kotlinx.android.synthetic.main.fragment_link_type

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.telkomsigma.mobilecloudbisnis.R

// Views of layout/fragment_link_type.xml by id, as the Kotlin Android Extensions plugin generated them.

val Fragment.anyone: View
    get() = requireView().findViewById(R.id.anyone)

val Fragment.password_protected: View
    get() = requireView().findViewById(R.id.password_protected)

val Fragment.list_of_users: View
    get() = requireView().findViewById(R.id.list_of_users)

val Fragment.anyone_div: View
    get() = requireView().findViewById(R.id.anyone_div)

val Fragment.password_div: View
    get() = requireView().findViewById(R.id.password_div)

val Fragment.users_div: View
    get() = requireView().findViewById(R.id.users_div)

/**
 * The icons are typed ImageView, while the options and dividers are plain View.
 */
val Fragment.anyone_ic: ImageView
    get() = requireView().findViewById(R.id.anyone_ic)

val Fragment.password_protected_ic: ImageView
    get() = requireView().findViewById(R.id.password_protected_ic)

val Fragment.list_of_users_ic: ImageView
    get() = requireView().findViewById(R.id.list_of_users_ic)
