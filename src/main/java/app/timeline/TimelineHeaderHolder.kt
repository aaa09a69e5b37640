/*
 * Holds a timeline header row's text and checkbox views. It routes a click anywhere on the row to
 * onHeaderClick through ActionClickListener.
 */
package app.timeline

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.telkomsigma.mobilecloudbisnis.R
import ui.click.ActionClickListener

class TimelineHeaderHolder(v: View, onHeaderClick: (Int) -> Unit) :
    RecyclerView.ViewHolder(v) {

    companion object {
        const val TYPE_HEADER = 0
    }

    val headerText: TextView = v.findViewById(R.id.timeline_header_text)
    val selectCheckBox: AppCompatCheckBox = v.findViewById(R.id.header_checkbox)

    init {
        v.setOnClickListener(ActionClickListener(this, onHeaderClick))
    }
}
