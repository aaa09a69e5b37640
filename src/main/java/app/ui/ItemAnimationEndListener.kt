package app.ui

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DefaultItemAnimator

/**
 * onFinished runs on every call to onAnimationFinished, whatever view holder is passed.
 */
class ItemAnimationEndListener(val onFinished: () -> Unit) : DefaultItemAnimator() {
    override fun onAnimationFinished(viewHolder: RecyclerView.ViewHolder) {
        onFinished()
    }
}
