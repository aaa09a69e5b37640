/*
 * Finds the link lifetime screen's views by id: a time text, a RangeCalendarView and seven weekday
 * labels from sunday to saturday. Every getter goes through requireView, so reading one before the
 * view exists or after it is destroyed throws IllegalStateException. Each read searches the view
 * tree again.
 */
package kotlinx.android.synthetic.main.fragment_link_lifetime

import android.widget.TextView
import androidx.fragment.app.Fragment
import calendar.RangeCalendarView
import com.telkomsigma.mobilecloudbisnis.R

// Views of layout/fragment_link_lifetime.xml by id, as the Kotlin Android Extensions plugin generated them.

val Fragment.time_txt: TextView
    get() = requireView().findViewById(R.id.time_txt)

val Fragment.calendar_view: RangeCalendarView
    get() = requireView().findViewById(R.id.calendar_view)

val Fragment.sunday: TextView
    get() = requireView().findViewById(R.id.sunday)

val Fragment.monday: TextView
    get() = requireView().findViewById(R.id.monday)

val Fragment.tuesday: TextView
    get() = requireView().findViewById(R.id.tuesday)

val Fragment.wednesday: TextView
    get() = requireView().findViewById(R.id.wednesday)

val Fragment.thursday: TextView
    get() = requireView().findViewById(R.id.thursday)

val Fragment.friday: TextView
    get() = requireView().findViewById(R.id.friday)

val Fragment.saturday: TextView
    get() = requireView().findViewById(R.id.saturday)
