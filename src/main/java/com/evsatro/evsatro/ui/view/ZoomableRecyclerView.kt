package com.evsatro.evsatro.ui.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView drawn at [zoomScale] and shifted by [panX] and [panY]; animators set these and
 * invalidate. [isZoomAnimating] is true while such an animation runs.
 */
class ZoomableRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    var isZoomAnimating = false
    var zoomScale = 1f
    var panX = 0f
    var panY = 0f

    override fun dispatchDraw(canvas: Canvas) {
        canvas.save()
        canvas.translate(panX, panY)
        canvas.scale(zoomScale, zoomScale)
        super.dispatchDraw(canvas)
        canvas.restore()
    }
}
