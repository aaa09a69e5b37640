/*
 * Binding runs in two steps: the bitmap that the engine's cache holds for the position is shown at
 * once, and then the engine gets the position and the holder.
 */
package com.evsatro.evsatro.ui.files.open.pdf

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.cloudikefiles.R
import ui.pdf.PdfPageViewHolder

/**
 * One item per page of the engine's file; each bound page is rendered by the engine.
 */
class PdfPageAdapter(private val engine: PdfEngine) : RecyclerView.Adapter<PdfPageViewHolder>() {

    override fun getItemCount(): Int = engine.pageCount

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PdfPageViewHolder {
        val image = ImageView(parent.context).apply {
            id = R.id.image
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            // The height is the engine's scaled page height, so an item takes a page's space
            // before its bitmap arrives; a height that is not positive falls back to wrap content.
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                engine.pageSize.height.takeIf { it > 0 } ?: ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        return PdfPageViewHolder(image, engine)
    }

    override fun onBindViewHolder(holder: PdfPageViewHolder, position: Int) {
        holder.boundPosition = position
        holder.imageView.setImageBitmap(engine.mutex.bitmaps[position])
        engine.get(position, holder)
    }

    override fun onViewRecycled(holder: PdfPageViewHolder) {
        // -1 marks the holder as bound to no page, and dropping the bitmap keeps a recycled view
        // from showing an old page.
        holder.boundPosition = -1
        holder.imageView.setImageBitmap(null)
    }
}
