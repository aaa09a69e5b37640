/*
 * Draws the separators of a horizontal path list as an item decoration. The paint is set up once
 * from the theme, and each draw pass puts one glyph midway between every pair of neighbouring
 * child views, vertically centred on the left view.
 */
package breadcrumbs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.TypedValue
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a "›" in the gap between two neighbouring folders of the path widget.
 */
class BreadcrumbDivider(context: Context) : RecyclerView.ItemDecoration() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        val value = TypedValue()
        // A theme attribute that points to a resource is looked up by its id; otherwise the
        // resolved value holds the colour itself.
        color = if (context.theme.resolveAttribute(android.R.attr.textColorSecondary, value, true) &&
            value.resourceId != 0
        ) context.getColor(value.resourceId) else value.data
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 14f, context.resources.displayMetrics
        )
        textAlign = Paint.Align.CENTER
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Stops one short of the end, so n children get n-1 dividers, and 0 or 1 child gets none.
        for (i in 0 until parent.childCount - 1) {
            val left = parent.getChildAt(i)
            val right = parent.getChildAt(i + 1)
            val x = (left.right + right.left) / 2f
            // Centres the glyph on the row: with descent 4 and ascent -14, the baseline sits 5 px
            // below the middle.
            val y = left.top + left.height / 2f - (paint.descent() + paint.ascent()) / 2f
            c.drawText("›", x, y, paint)
        }
    }
}
