package com.evsatro.evsatro.ui.photos.timeline

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.telkomsigma.mobilecloudbisnis.R

/** Navigation from the photos action sheet: pick an album for the selection, or upload it. */
class TimelineActionSheetDirections private constructor() {
    companion object {
        fun toPhotosAlbums(): NavDirections = ActionOnlyNavDirections(R.id.fragment_select_album)

        fun toUploadFiles(): NavDirections = ActionOnlyNavDirections(R.id.action_to_upload_files)
    }
}
