package preview

import android.os.Bundle
import androidx.navigation.NavArgs
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.evsatro.ui.photos.utils.TimelineType

/**
 * Arguments of the full-screen preview: the album it was opened from (if any), the photo shown
 * first, its position in the grid and which timeline the photos come from.
 */
data class PreviewFragmentArgs(
    val albumItem: AlbumItem? = null,
    val photoItem: PhotoItem? = null,
    val photoPosition: Int = 0,
    val timelineType: TimelineType = TimelineType.NOT_FILTERED,
) : NavArgs {

    fun toBundle(): Bundle = Bundle().apply {
        putParcelable("albumItem", albumItem)
        putParcelable("photoItem", photoItem)
        putInt("photoPosition", photoPosition)
        putSerializable("timelineType", timelineType)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PreviewFragmentArgs {
            bundle.classLoader = PreviewFragmentArgs::class.java.classLoader
            @Suppress("DEPRECATION")
            return PreviewFragmentArgs(
                bundle.getParcelable("albumItem"),
                bundle.getParcelable("photoItem"),
                bundle.getInt("photoPosition", 0),
                (bundle.getSerializable("timelineType") as? TimelineType) ?: TimelineType.NOT_FILTERED,
            )
        }
    }
}
