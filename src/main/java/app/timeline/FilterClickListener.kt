package app.timeline

import android.view.View
import app.callbacks3.AnalyticsTracker
import com.evsatro.evsatro.ui.photos.timeline.TimelineFilterActionSheet
import com.evsatro.cloudikephotos.core.timeline.TimelineFilter

/**
 * Filter type 0 shows all items. Any other value shows videos only. Both reset the upload status
 * filter to NOT_SET.
 */
class FilterClickListener(private val sheet: TimelineFilterActionSheet, private val filterType: Int) :
    View.OnClickListener {

    override fun onClick(v: View) {
        when (filterType) {
            ALL_FILTER -> {
                AnalyticsTracker.logEvent(null, if (sheet.getViewModel().isPersonalInstance()) {
                    "photos_filters_allitems"
                } else {
                    "familycloud_filters_allitems"
                })
                val vm = sheet.getViewModel()
                // Both filters are set before applyFilters, so they take effect together in one
                // pass.
                vm.uploadStatusFilter = TimelineFilter.ByUploadStatus.NOT_SET
                vm.mediaTypeFilter = TimelineFilter.ByMediaType.NOT_SET
                vm.applyFilters()
                // The cache is cleared only after the filters have been applied.
                sheet.clearCache()
            }
            else -> {
                AnalyticsTracker.logEvent(null, if (sheet.getViewModel().isPersonalInstance()) {
                    "photos_filters_videos"
                } else {
                    "familycloud_filters_videos"
                })
                val vm = sheet.getViewModel()
                vm.uploadStatusFilter = TimelineFilter.ByUploadStatus.NOT_SET
                vm.mediaTypeFilter = TimelineFilter.ByMediaType.VIDEOS
                vm.applyFilters()
                sheet.clearCache()
            }
        }
    }

    companion object {
        private const val ALL_FILTER = 0
    }

}
