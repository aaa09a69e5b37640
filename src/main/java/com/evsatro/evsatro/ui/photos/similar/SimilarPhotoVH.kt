/*
 * Holds a similar-photo grid cell and its optional interaction controller; the shared cover size
 * is computed once, on first use, via calcAlbumItemWidth(2).
 */
package com.evsatro.evsatro.ui.photos.similar

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.ItemInteractionController

class SimilarPhotoVH(
    view: View,
) : RecyclerView.ViewHolder(view) {
    var interactionController: ItemInteractionController? = null

    companion object {
        val similarPhotoCoverSize: Int by lazy {
            PhotosHelper.calcAlbumItemWidth(2)
        }
    }
}
