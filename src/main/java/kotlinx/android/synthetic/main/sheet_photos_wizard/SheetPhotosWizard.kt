/*
 * Lookups of the photos wizard sheet's views from a fragment. Every read goes through
 * requireView(), so it throws IllegalStateException when the fragment has no view, and then runs
 * findViewById again, with nothing cached. Several names also appear in the contacts wizard
 * package, and the import decides which set a caller gets. The pager is typed ViewPager2, so
 * adapters and page callbacks can be set on it without a cast.
 */
package kotlinx.android.synthetic.main.sheet_photos_wizard

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.telkomsigma.mobilecloudbisnis.R

// Views of layout/sheet_photos_wizard.xml by id, as the Kotlin Android Extensions plugin generated them.

val Fragment.phone_layout: View
    get() = requireView().findViewById(R.id.phone_layout)

/**
 * This id differs from autoupload_switch further down. It is typed SwitchCompat, so its checked
 * state can be read and set, while autoupload_switch is read as a plain View.
 */
val Fragment.switch_autoupload: SwitchCompat
    get() = requireView().findViewById(R.id.switch_autoupload)

val Fragment.more_settings_btn: View
    get() = requireView().findViewById(R.id.more_settings_btn)

val Fragment.continue_btn: View
    get() = requireView().findViewById(R.id.continue_btn)

val Fragment.wizard_title: TextView
    get() = requireView().findViewById(R.id.wizard_title)

val Fragment.wizard_subtitle: TextView
    get() = requireView().findViewById(R.id.wizard_subtitle)

val Fragment.wizard_pager: ViewPager2
    get() = requireView().findViewById(R.id.wizard_pager)

val Fragment.toolbar_btn_timeline: View
    get() = requireView().findViewById(R.id.toolbar_btn_timeline)

val Fragment.toolbar_btn_search: View
    get() = requireView().findViewById(R.id.toolbar_btn_search)

val Fragment.toolbar_btn_albums: View
    get() = requireView().findViewById(R.id.toolbar_btn_albums)

val Fragment.autoupload_switch: View
    get() = requireView().findViewById(R.id.autoupload_switch)

val Fragment.top_btn_bg: View
    get() = requireView().findViewById(R.id.top_btn_bg)

val Fragment.enable_autoupload: View
    get() = requireView().findViewById(R.id.enable_autoupload)
