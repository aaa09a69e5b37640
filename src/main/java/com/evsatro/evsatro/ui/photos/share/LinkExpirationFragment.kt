/*
 * Lets the user pick a link's expiry day and time and passes it to ShareLinkHelper on confirm. The
 * day comes from calendar_view, and the hour and minute come from a NumberPickerBSDFragment. Every
 * change runs applySelectedTime, which puts the time onto selectedDate and, only for a future
 * moment, formats it with backendDateTimeFormat into expiryText. Setting expiryText enables or
 * disables the confirm button, and confirm hands expiryText to setExpiryDate before navigating
 * back. Any expiry already stored is parsed when the view is set up, so the calendar, the time and
 * the button start from it.
 */
package com.evsatro.evsatro.ui.photos.share

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.navArgs
import com.evsatro.evsatro.tool.currentLocale
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.android.synthetic.main.fragment_link_lifetime.*
import app.navargs.LinkExpirationFragmentArgs
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Date
import java.util.Locale

class LinkExpirationFragment: PhotosBaseFragment() {

    override val stubLayoutRes: Int = R.layout.fragment_link_lifetime
    override val toolbarLayoutRes: Int = R.layout.toolbar_two_lines_back_confirm

    private val navArgs: LinkExpirationFragmentArgs by navArgs()
    /**
     * Defaults to the current moment, with the time fields at 0, so 00:00 is shown until an expiry
     * is loaded or a time is picked.
     */
    private var selectedDate = Calendar.getInstance().time
    var selectedHour = 0
    var selectedMinute = 0
    private var confirmButton: View? = null
    /**
     * Null or blank disables confirm, so confirming needs either a preloaded expiry or a future
     * moment built by applySelectedTime.
     */
    var expiryText: String? = null
        set(value) {
            field = value
            confirmButton?.isEnabled = !value.isNullOrBlank()
        }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.a_common_setLinkLifetime)
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener {
            navigateBackSafely()
        }
        toolbar.findViewById<TextView>(R.id.toolbar_subtitle)?.text = navArgs.toolbarSubtitle
        confirmButton = toolbar.findViewById<View>(R.id.toolbar_confirm)?.apply {
            isEnabled = false
        }
        confirmButton?.setOnClickListener {
            ShareLinkHelper.setExpiryDate(expiryText)
            navigateBackSafely()
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        val oldExpires = ShareLinkHelper.configState.value.expires
        if (!oldExpires.isNullOrEmpty()) {
            expiryText = oldExpires

            val calendar = Calendar.getInstance()
            // If parsing returns null, the current time is used in its place.
            calendar.time = ShareLinkHelper.backendDateTimeFormat.parse(oldExpires) ?: Date()

            calendar_view.apply {
                itemAnimator = null
                scrollToDate(selectedDate)
                calendar.time?.let { scrollToDate(it) }
            }
            selectedDate = calendar.time
            // Hour and minute are taken from the stored expiry so time_txt and the picker open on
            // it.
            selectedHour = calendar[Calendar.HOUR_OF_DAY]
            selectedMinute = calendar[Calendar.MINUTE]
        }
        // For a range, only its end date becomes the expiry day, and the time already chosen is
        // applied to it again.
        calendar_view.setOnRangeSelectedListener { startDate, endDate ->
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            selectedDate = endDate
            applySelectedTime()
        }
        calendar_view.setOnStartSelectedListener { startDate ->
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            selectedDate = startDate
            applySelectedTime()
        }

        val dfs = DateFormatSymbols(currentLocale)
        // shortWeekdays is indexed by Calendar day constants, so index 1 is Sunday through 7 for
        // Saturday, and index 0 is not used.
        val wd = dfs.shortWeekdays
        sunday.text = wd[1].uppercase(Locale.ROOT)
        monday.text = wd[2].uppercase(Locale.ROOT)
        tuesday.text = wd[3].uppercase(Locale.ROOT)
        wednesday.text = wd[4].uppercase(Locale.ROOT)
        thursday.text = wd[5].uppercase(Locale.ROOT)
        friday.text = wd[6].uppercase(Locale.ROOT)
        saturday.text = wd[7].uppercase(Locale.ROOT)

        time_txt.text = formatTime()
        time_txt.setOnClickListener {
            NumberPickerBSDFragment(
                requireContext(),
                selectedHour,
                selectedMinute,
            ) { _, hour: Int, minute: Int ->
                selectedHour = hour
                selectedMinute = minute
                time_txt.text = formatTime()
                applySelectedTime()
            }.show(childFragmentManager, NumberPickerBSDFragment.TAG)
        }
    }

    /**
     * Zero-pads both parts to two digits, for example hour 9 and minute 5 give "09:05", and 14 and
     * 30 give "14:30".
     */
    fun formatTime(): String {
        val sb = StringBuilder()
        if (selectedHour < 10) sb.append("0")
        sb.append(selectedHour).append(":")
        if (selectedMinute < 10) sb.append("0")
        sb.append(selectedMinute)
        return sb.toString()
    }

    // Puts the chosen time on the selected day; only a moment in the future can be confirmed
    fun applySelectedTime() {
        // lastDate is the same Date object as selectedDate, so setting hours and minutes on it
        // changes selectedDate itself, in local time. For example, today at 00:00 while the clock
        // reads 10:00 is not after now, so expiryText becomes null and confirm is disabled.
        val lastDate = selectedDate
        lastDate.hours = selectedHour
        lastDate.minutes = selectedMinute
        val now = Calendar.getInstance().time
        if (lastDate.after(now)) {
            val formatted = ShareLinkHelper.backendDateTimeFormat.format(selectedDate)
            expiryText = formatted
        } else {
            selectedDate = lastDate
            expiryText = null
        }
    }
}
