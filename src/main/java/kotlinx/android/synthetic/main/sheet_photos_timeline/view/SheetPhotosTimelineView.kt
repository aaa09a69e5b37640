/*
 * Lookups of the photos timeline sheet's views, read on the sheet's root view. Each property calls
 * findViewById with its id on every read, without caching. The count and the two titles are typed
 * TextView, so their text can be set directly. Every action_ property is a plain View, which is
 * enough for click listeners and visibility but gives no subtype API without a cast.
 */
package kotlinx.android.synthetic.main.sheet_photos_timeline.view

import android.view.View
import android.widget.TextView
import com.telkomsigma.mobilecloudbisnis.R

// Views of layout/sheet_photos_timeline.xml by id, as the Kotlin Android Extensions plugin generated them.

val View.photos_selected_count: TextView
    get() = findViewById(R.id.photos_selected_count)

val View.photos_selected_title: TextView
    get() = findViewById(R.id.photos_selected_title)

val View.info_title: TextView
    get() = findViewById(R.id.info_title)

val View.action_copy_to_personal: View
    get() = findViewById(R.id.action_copy_to_personal)

val View.action_copy_to_my_cloud: View
    get() = findViewById(R.id.action_copy_to_my_cloud)

val View.action_copy_to_family: View
    get() = findViewById(R.id.action_copy_to_family)

val View.action_upload: View
    get() = findViewById(R.id.action_upload)

val View.action_search_similar: View
    get() = findViewById(R.id.action_search_similar)

val View.action_info: View
    get() = findViewById(R.id.action_info)

val View.action_download: View
    get() = findViewById(R.id.action_download)

val View.action_delete_from_album: View
    get() = findViewById(R.id.action_delete_from_album)

val View.action_delete: View
    get() = findViewById(R.id.action_delete)

val View.action_add_to_album: View
    get() = findViewById(R.id.action_add_to_album)
