/*
 * Applies a filter choice from the timeline filter sheet: 0 clears both filters, and any other
 * code shows videos only. Each path logs a personal or family event, sets both filter fields on
 * the view model, calls applyFilters and then dismisses the sheet.
 */
package app.timeline

import android.view.View
import com.evsatro.evsatro.analytics.AnalyticsTracker
import com.evsatro.evsatro.ui.photos.timeline.TimelineFilterActionSheet
import com.evsatro.cloudikephotos.core.timeline.TimelineFilter

class FilterClickListener(private val sheet: TimelineFilterActionSheet, private val filterType: Int) :
    View.OnClickListener {

    override fun onClick(v: View) {
        when (filterType) {
            ALL_FILTER -> {
                // The event name depends on whether the view model reports a personal instance.
                AnalyticsTracker.logEvent(null, if (sheet.viewModel.isPersonalInstance()) {
                    "photos_filters_allitems"
                } else {
                    "familycloud_filters_allitems"
                })
                val vm = sheet.viewModel
                vm.uploadStatusFilter = TimelineFilter.ByUploadStatus.NOT_SET
                vm.mediaTypeFilter = TimelineFilter.ByMediaType.NOT_SET
                vm.applyFilters()
                // The sheet closes only after the filters have been applied.
                sheet.dismiss()
            }
            else -> {
                AnalyticsTracker.logEvent(null, if (sheet.viewModel.isPersonalInstance()) {
                    "photos_filters_videos"
                } else {
                    "familycloud_filters_videos"
                })
                val vm = sheet.viewModel
                // The upload-status filter is reset here as well, so choosing videos also drops
                // any earlier upload-status choice.
                vm.uploadStatusFilter = TimelineFilter.ByUploadStatus.NOT_SET
                vm.mediaTypeFilter = TimelineFilter.ByMediaType.VIDEOS
                vm.applyFilters()
                sheet.dismiss()
            }
        }
    }

    companion object {
        private const val ALL_FILTER = 0
    }

}
