/*
 * Accepts a page bitmap for a position and reports which position is currently shown.
 */
package ui.pdf

import android.graphics.Bitmap

interface PageRenderTarget {
    fun setBitmap(position: Int, bitmap: Bitmap?)
    fun isPageBound(position: Int): Boolean
}
