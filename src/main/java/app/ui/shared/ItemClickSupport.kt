/*
 * Base listener for item views. bindItem stores the position, data and id as view tags and
 * registers this object for click, long-click and touch. The handlers read the tags back and pass
 * them to the subclass's onItemClick and onItemLongClick.
 */
package app.ui.shared

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import com.telkomsigma.mobilecloudbisnis.R

abstract class ItemClickSupport: View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {


    fun bindItem(v: View, pos: Int, data: Any?, id: Any?) {
        v.setTag(R.id.recycler_item_click_support_view, v)
        v.setTag(R.id.recycler_item_click_support_pos, pos)
        v.setTag(R.id.recycler_item_click_support_data, data)
        v.setTag(R.id.recycler_item_click_support_id, id)

        v.setOnClickListener(this)
        v.setOnLongClickListener(this)
        v.setOnTouchListener(this)
    }

    override fun onClick(v: View) {
        // The cast fails if the view was not set up with bindItem first, since the tag is then
        // null.
        val pos = v.getTag(R.id.recycler_item_click_support_pos) as Int
        val data = v.getTag(R.id.recycler_item_click_support_data)
        val id = v.getTag(R.id.recycler_item_click_support_id)
        onItemClick(v, pos, data, id)
    }

    override fun onLongClick(v: View): Boolean {
        val pos = v.getTag(R.id.recycler_item_click_support_pos) as Int
        val data = v.getTag(R.id.recycler_item_click_support_data)
        val id = v.getTag(R.id.recycler_item_click_support_id)
        return onItemLongClick(pos, data, id)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Returning false leaves the touch unconsumed, so the click and long-click callbacks still
        // fire.
        return false
    }

    abstract fun onItemClick(view: View?, position: Int, data: Any?, id: Any?)
    abstract fun onItemLongClick(position: Int, data: Any?, id: Any?): Boolean
}
