package app.ui

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.h_2

/**
 * onFinished runs on every call to k, whatever view holder is passed.
 */
class ItemAnimationEndListener(val onFinished: () -> Unit) : h_2() {
    override fun k(viewHolder: RecyclerView.ViewHolder) {
        onFinished()
    }
}
