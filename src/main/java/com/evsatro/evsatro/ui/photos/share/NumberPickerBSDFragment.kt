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
 * The OK button passes the picked time to onTimeSet and closes the sheet. One that the system
 * rebuilds (after a rotation) has no onTimeSet to pass the time to: it closes, and a tap on the
 * time opens a new one.
 */
class NumberPickerBSDFragment() : BottomSheetDialogFragment() {
    private var hour = 0
    private var minute = 0
    private var onTimeSet: ((View, Int, Int) -> Unit)? = null

    constructor(pickerContext: Context, hour: Int, minute: Int, onTimeSet: (View, Int, Int) -> Unit) : this() {
        this.hour = hour
        this.minute = minute
        this.onTimeSet = onTimeSet
    }

    companion object {
        const val TAG = "NumberPickerBSDFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (onTimeSet == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val hourPicker = NumberPicker(inflater.context).apply {
            minValue = 0
            maxValue = 23
            value = hour
        }
        val minutePicker = NumberPicker(inflater.context).apply {
            minValue = 0
            maxValue = 59
            value = minute
        }
        val wheels = LinearLayout(inflater.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(hourPicker)
            addView(minutePicker)
        }
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(wheels)
            addView(Button(inflater.context).apply {
                setText(android.R.string.ok)
                setOnClickListener {
                    onTimeSet?.invoke(it, hourPicker.value, minutePicker.value)
                    dismiss()
                }
            })
        }
    }
}
