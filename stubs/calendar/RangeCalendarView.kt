// Stand-in for the range-calendar view of a library the registry does not serve (the link-lifetime
// screen's calendar_view): a RecyclerView of the days of the coming year in week rows from Sunday;
// the first tap picks a start day, a later tap the end of the range, an earlier one starts anew.
package calendar

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.Date

class RangeCalendarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    // Null cells fill the week row before the first day.
    private val days: List<Date?>
    private var start: Date? = null
    private var end: Date? = null
    private var onStartSelected: ((Date) -> Unit)? = null
    private var onRangeSelected: ((Date, Date) -> Unit)? = null

    init {
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val last = (cal.clone() as Calendar).apply { add(Calendar.YEAR, 1) }
        val list = ArrayList<Date?>()
        repeat(cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY) { list.add(null) }
        while (cal.before(last)) {
            list.add(cal.time)
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }
        days = list
        layoutManager = GridLayoutManager(context, 7)
        adapter = DayAdapter()
    }

    fun scrollToDate(date: Date) {
        val index = days.indexOfFirst { it != null && sameDay(it, date) }
        if (index >= 0) scrollToPosition(index)
    }

    fun setOnStartSelectedListener(listener: (Date) -> Unit) {
        onStartSelected = listener
    }

    fun setOnRangeSelectedListener(listener: (Date, Date) -> Unit) {
        onRangeSelected = listener
    }

    // Listeners get copies, so a caller that changes its date leaves the calendar's days as they are.
    fun selectDay(position: Int) {
        val day = days[position] ?: return
        val from = start
        if (from == null || end != null || day.before(from)) {
            start = day
            end = null
            onStartSelected?.invoke(Date(day.time))
        } else {
            end = day
            onRangeSelected?.invoke(Date(from.time), Date(day.time))
        }
        adapter?.notifyDataSetChanged()
    }

    private fun sameDay(a: Date, b: Date): Boolean {
        val ca = Calendar.getInstance().apply { time = a }
        val cb = Calendar.getInstance().apply { time = b }
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
            ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
    }

    private inner class DayAdapter : Adapter<ViewHolder>() {
        override fun getItemCount() = days.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val text = TextView(parent.context).apply {
                gravity = Gravity.CENTER
                minHeight = (40 * resources.displayMetrics.density).toInt()
            }
            return object : ViewHolder(text) {}
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val text = holder.itemView as TextView
            val day = days[position]
            text.text = day?.let { Calendar.getInstance().apply { time = it }.get(Calendar.DAY_OF_MONTH).toString() } ?: ""
            val from = start
            val to = end ?: from
            text.isSelected = day != null && from != null && to != null && !day.before(from) && !day.after(to)
            text.setBackgroundColor(if (text.isSelected) 0x332196F3 else 0)
            text.setOnClickListener { selectDay(holder.bindingAdapterPosition) }
        }
    }
}
