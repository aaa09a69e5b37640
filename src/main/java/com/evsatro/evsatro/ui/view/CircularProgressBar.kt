/*
 * Draws a faint full ring with an accent-coloured arc over it. Setting progress or isIndeterminate
 * redraws the view. In indeterminate mode onDraw schedules the next frame itself, so the arc keeps
 * turning for as long as the view keeps being drawn.
 */
package com.evsatro.evsatro.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.evsatro.evsatro.ui.utils.dpToPx
import com.telkomsigma.mobilecloudbisnis.R

/**
 * A round progress indicator: an arc of progress percent (0..100) of the circle, or, while
 * indeterminate, a quarter arc that keeps turning.
 */
class CircularProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    var progress: Float = 0f
        set(value) {
            // Out-of-range values are clamped, so 150 becomes 100 and -5 becomes 0, and the arc
            // never exceeds a full circle.
            field = value.coerceIn(0f, 100f)
            invalidate()
        }

    var isIndeterminate: Boolean = true
        set(value) {
            field = value
            invalidate()
        }

    private val strokeWidthPx = dpToPx(4).toFloat()

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
        color = ContextCompat.getColor(context, R.color.accent_normal)
        // Same colour as the arc, but at about a quarter opacity.
        alpha = 0x40
    }

    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.accent_normal)
    }

    private val bounds = RectF()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 48 dp is the preferred size, and resolveSize keeps it unless the parent's spec forces a
        // size or caps it lower.
        val size = dpToPx(48)
        setMeasuredDimension(
            resolveSize(size, widthMeasureSpec),
            resolveSize(size, heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The stroke is centred on the oval's edge, so insetting by half its width keeps the whole
        // stroke inside the view.
        val inset = strokeWidthPx / 2
        bounds.set(inset, inset, width - inset, height - inset)
        canvas.drawOval(bounds, trackPaint)
        if (isIndeterminate) {
            // One turn per second, redrawn on every frame while shown.
            val start = (SystemClock.uptimeMillis() % 1000) * 360f / 1000
            // Canvas angles start at 3 o'clock and run clockwise, so 250 ms into a second the
            // quarter arc spans 90 to 180 degrees.
            canvas.drawArc(bounds, start, 90f, false, arcPaint)
            postInvalidateOnAnimation()
        } else {
            // Starts at -90, the top, and sweeps clockwise, so progress 25 gives a 90-degree arc.
            canvas.drawArc(bounds, -90f, progress * 360f / 100, false, arcPaint)
        }
    }
}
