/*
 * Snaps items like LinearSnapHelper, but shifts each horizontal snap by a fifth of the item's
 * width.
 */
package com.evsatro.evsatro.ui.photos.albums

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper

class CenteringSmoothScroller : LinearSnapHelper() {

    override fun calculateDistanceToFinalSnap(
        layoutManager: RecyclerView.LayoutManager,
        targetView: View
    ): IntArray {
        val result = super.calculateDistanceToFinalSnap(layoutManager, targetView)!!
        // Integer division: a 500 px item adds 100 px to x, while y stays unchanged.
        result[0] =  result[0] + targetView.width / 5
        return result
    }
}
