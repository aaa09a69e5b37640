/*
 * Shows a bottom sheet with the details of one selected photo or video: a title chosen by media
 * type, its description, its dimensions and file size, and its creation date. The view model comes
 * from the activity's current primary fragment, which must be a PhotosNavFragment, and its
 * selection map is read once when the view is inflated. Nothing on the sheet updates if the
 * selection changes while it is open.
 */
package com.evsatro.evsatro.ui.photos.preview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.evsatro.evsatro.tool.formatFileSize
import com.evsatro.evsatro.tool.currentLocale
import com.evsatro.evsatro.ui.BaseBottomSheetDialogFragment
import com.evsatro.evsatro.ui.photos.PhotosNavFragment
import com.evsatro.evsatro.ui.photos.PhotosRootVM
import com.evsatro.evsatro.ui.utils.getCurrentPrimaryFragment
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.telkomsigma.mobilecloudbisnis.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class InfoActionSheet : BaseBottomSheetDialogFragment() {

    // View model owned by the photos navigation host, which holds the current selection
    private val vm: PhotosRootVM by lazy {
        // The cast throws if the primary fragment is of another type. With that fragment as the
        // owner, ViewModelProvider returns the same PhotosRootVM instance as the trash sheets
        // below.
        val fragment = getCurrentPrimaryFragment(requireActivity().supportFragmentManager)
            as PhotosNavFragment
        ViewModelProvider(fragment).get(PhotosRootVM::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = inflater.inflate(R.layout.sheet_photos_info, container, false).apply {
        // The call first() throws on an empty selection, so the sheet must only open with at least
        // one item. With several items selected, only the first in the map's iteration order is
        // shown.
        val selected = vm.selectedPhotoItems.values.first() as PhotoItem
        findViewById<AppCompatTextView>(R.id.info_title).text =
            getString(
                if (selected.mediaType == PhotoItem.MediaType.PHOTO) R.string.a_photo_info
                else R.string.a_video_info
            )

        findViewById<AppCompatTextView>(R.id.info_name).apply {
            text = selected.description
        }
        // The name, its label and its separator are hidden together when the description is null
        // or blank, so no empty row is left.
        findViewById<AppCompatTextView>(R.id.info_name).apply {
            setVisibleOrGone(!selected.description.isNullOrBlank())
        }
        findViewById<AppCompatTextView>(R.id.info_name_desc).apply {
            setVisibleOrGone(!selected.description.isNullOrBlank())
        }
        findViewById<View>(R.id.info_name_separator).apply {
            setVisibleOrGone(!selected.description.isNullOrBlank())
        }
        // For example, a width of 4000 and a height of 3000 give "4000 x 3000; " followed by the
        // text that formatFileSize builds from size.
        findViewById<TextView>(R.id.info_size)
            .text = "${selected.width} x ${selected.height}; ${formatFileSize(selected.size)}"

        // The pattern comes from a string resource, so each translation can supply its own, and
        // currentLocale sets the locale-dependent parts.
        val dateFormatter: DateFormat = SimpleDateFormat(
            getString(R.string.l_photo_info_dateFormat),
            currentLocale
        )
        // Date(long) treats createdAt as milliseconds since the epoch.
        findViewById<AppCompatTextView>(R.id.info_date)
            .text = dateFormatter.format(Date(selected.createdAt))
    }

    companion object {
        const val DEFAULT_POSITION = 0
    }
}
