/*
 * Displays one rendered PDF page and stores its bitmap in a byte-bounded, oldest-first cache kept
 * on the engine's mutex object.
 */
package ui.pdf

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.cloudikefiles.R
import com.evsatro.evsatro.ui.files.open.pdf.PdfEngine

class PdfPageViewHolder(
    view: View,
    val engine: PdfEngine
) : RecyclerView.ViewHolder(view), PageRenderTarget {
    val imageView: ImageView = view.findViewById(R.id.image)

    /**
     * -1 means no page is bound; setBitmap drops results whose position differs, so late renders
     * reaching a recycled holder are ignored.
     */
    var boundPosition = -1

    override fun setBitmap(position: Int, bitmap: Bitmap?) {
        if (boundPosition == position && bitmap != null) {
            engine.mutex.apply {
                // A position that is already cached keeps its old entry, and the new bitmap is
                // only shown. Eviction runs before adding, so 99 MB cached plus a 5 MB page leaves
                // 104 MB.
                if (engine.mutex.bitmaps[position] == null) {
                    // Evict the oldest pages while the cache holds more than 100 MB
                    while (cacheSize > 104857600) {
                        keys.poll()?.let {
                            cacheSize -= bitmaps[it]!!.byteCount
                            bitmaps.remove(it)
                        }
                    }
                    keys.offer(position)
                    bitmaps[position] = bitmap
                    cacheSize += bitmap.byteCount
                }
            }
            imageView.setImageBitmap(bitmap)
        }
    }

    override fun isPageBound(position: Int): Boolean = boundPosition == position
}
