package com.evsatro.evsatro.ui.photos.share

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet with an hour (0..23) and a minute (0..59) wheel, opened at the given time.
 * The OK button passes the picked time to onTimeSet and closes the sheet.
 */
class NumberPickerBSDFragment(
    private val pickerContext: Context,
    private val hour: Int,
    private val minute: Int,
    private val onTimeSet: (View, Int, Int) -> Unit,
) : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "NumberPickerBSDFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val hourPicker = NumberPicker(pickerContext).apply {
            minValue = 0
            maxValue = 23
            value = hour
        }
        val minutePicker = NumberPicker(pickerContext).apply {
            minValue = 0
            maxValue = 59
            value = minute
        }
        val wheels = LinearLayout(pickerContext).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(hourPicker)
            addView(minutePicker)
        }
        return LinearLayout(pickerContext).apply {
            orientation = LinearLayout.VERTICAL
            addView(wheels)
            addView(Button(pickerContext).apply {
                setText(android.R.string.ok)
                setOnClickListener {
                    onTimeSet(it, hourPicker.value, minutePicker.value)
                    dismiss()
                }
            })
        }
    }
}
