/*
 * Spaces the cells of the photo grid by editing the margins of each cell's inner item_layout
 * rather than by setting outRect.
 */
package app.timeline

import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.view.SquareFrameLayout
import com.telkomsigma.mobilecloudbisnis.R

class PhotoGridItemDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only SquareFrameLayout cells are adjusted; other views keep their margins.
        if (view is SquareFrameLayout) {
            val spanIndex = (view.layoutParams as GridLayoutManager.LayoutParams).spanIndex
            val params =
                view.findViewById<FrameLayout>(R.id.item_layout).layoutParams as FrameLayout
                .LayoutParams
            // The first column gets no left margin. The top and bottom margins each take half of
            // the photo space, so rows end up one space apart: a space of 4 gives 2 above and 2
            // below each cell.
            params.leftMargin = if (spanIndex == 0) 0 else PhotosHelper.getPhotoSpace()
            params.topMargin = PhotosHelper.getPhotoSpace() / 2
            params.bottomMargin = PhotosHelper.getPhotoSpace() / 2
            view.findViewById<FrameLayout>(R.id.item_layout).layoutParams = params
        }
    }

}
