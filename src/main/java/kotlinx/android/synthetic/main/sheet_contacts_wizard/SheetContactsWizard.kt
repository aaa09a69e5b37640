/*
 * Lookups of the contacts wizard sheet's views from a fragment. Every read goes through
 * requireView(), so it works only while the fragment has a view and throws IllegalStateException
 * before the view is created or after it is destroyed; it then runs findViewById anew, with no
 * caching. phone_layout, wizard_title, wizard_subtitle and continue_btn also exist in the photos
 * wizard package, and the import decides which one applies.
 */
package kotlinx.android.synthetic.main.sheet_contacts_wizard

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.telkomsigma.mobilecloudbisnis.R

// Views of layout/sheet_contacts_wizard.xml by id, as the Kotlin Android Extensions plugin generated them.

val Fragment.switch_backup: SwitchCompat
    get() = requireView().findViewById(R.id.switch_backup)

val Fragment.wizard_title: TextView
    get() = requireView().findViewById(R.id.wizard_title)

val Fragment.wizard_subtitle: TextView
    get() = requireView().findViewById(R.id.wizard_subtitle)

val Fragment.phone_layout: View
    get() = requireView().findViewById(R.id.phone_layout)

val Fragment.enable_daily_backup: View
    get() = requireView().findViewById(R.id.enable_daily_backup)

val Fragment.continue_btn: View
    get() = requireView().findViewById(R.id.continue_btn)

val Fragment.enable_backup: View
    get() = requireView().findViewById(R.id.enable_backup)
