/*
 * Finds the timeline screen's views by id from the fragment's view, searching anew on each access.
 * The status widget parts, the list and the button groups use view?. and are null while the
 * fragment has no view, such as after onDestroyView. The last three action buttons use requireView
 * and throw IllegalStateException then.
 */
package kotlinx.android.synthetic.main.fragment_timeline

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evsatro.evsatro.ui.photos.timeline.StickyRecyclerView
import com.telkomsigma.mobilecloudbisnis.R

// Views of layout/fragment_timeline.xml by id, as the Kotlin Android Extensions plugin generated them.

val Fragment.timeline_widget_title: TextView?
    get() = view?.findViewById(R.id.timeline_widget_title)

val Fragment.timeline_widget_subtitle: TextView?
    get() = view?.findViewById(R.id.timeline_widget_subtitle)

val Fragment.timeline_widget_icon: ImageView?
    get() = view?.findViewById(R.id.timeline_widget_icon)

val Fragment.timeline_widget_arrow: View?
    get() = view?.findViewById(R.id.timeline_widget_arrow)

val Fragment.timeline_widget_progress_bar: View?
    get() = view?.findViewById(R.id.timeline_widget_progress_bar)

val Fragment.timeline_widget_layout_clickable: View?
    get() = view?.findViewById(R.id.timeline_widget_layout_clickable)

/**
 * Shares its name and Fragment receiver with recycler_view of fragment_files_local_media, so a
 * file importing both by name is ambiguous; here the view is typed StickyRecyclerView.
 */
val Fragment.recycler_view: StickyRecyclerView?
    get() = view?.findViewById(R.id.recycler_view)

val Fragment.photos_status_widget: View?
    get() = view?.findViewById(R.id.photos_status_widget)

val Fragment.photos_action_btns: View?
    get() = view?.findViewById(R.id.photos_action_btns)

val Fragment.action_btn_share: View
    get() = requireView().findViewById(R.id.action_btn_share)

val Fragment.action_btn_more: View
    get() = requireView().findViewById(R.id.action_btn_more)

val Fragment.add_photos_btn: View
    get() = requireView().findViewById(R.id.add_photos_btn)
