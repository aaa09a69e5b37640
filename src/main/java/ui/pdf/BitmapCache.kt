/*
 * Plain holder of a position-to-bitmap map, a key queue and a running byte counter.
 */
package ui.pdf

import android.graphics.Bitmap
import java.util.LinkedList

class BitmapCache {
    var cacheSize = 0
    val bitmaps = hashMapOf<Int, Bitmap>()
    val keys = LinkedList<Int>()
}
