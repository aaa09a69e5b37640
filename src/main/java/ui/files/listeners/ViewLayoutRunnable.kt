/*
 * Deferred layout work for the files home screen, run as a Runnable with an action code. Code 0
 * decides whether the file list uses nested scrolling. It compares the list's scroll range with
 * the height left after the app bar, the bottom navigation and any visible widgets. Any other code
 * shows the floating action button.
 */
package ui.files.listeners

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.files.FilesHomeFragment
import androidx.core.view.isVisible
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.google.android.material.imageview.ShapeableImageView
import com.telkomsigma.mobilecloudbisnis.R

class ViewLayoutRunnable(val fragment: FilesHomeFragment, val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                val recyclerView =
                    fragment.findCachedView(R.id.recycler_view) as RecyclerView?

                val contentHeight = recyclerView?.computeVerticalScrollRange() ?: 0

                // A missing list or an empty scroll range gives 0, which leaves both nested
                // scrolling and the bottom navigation unchanged.
                if (contentHeight > 0) {
                    // A hidden widget takes no room, so each widget adds widgetHeight only while
                    // it is visible; both casts throw if the view is absent.
                    val sortWidgetHeight = if ((fragment.findCachedView(R.id.sort_widget) as LinearLayoutCompat).isVisible
                    ) fragment.widgetHeight else 0

                    val folderWidgetHeight =
                        if ((fragment.findCachedView(R.id.folders_widget_recycler_view) as RecyclerView).isVisible) fragment.widgetHeight else 0

                    // Nested scrolling only when the list is taller than the space left for it
                    val enableScroll = (contentHeight > (fragment.getContentHeight) - fragment.getAppBarHeight - fragment.getBottomNavHeight - sortWidgetHeight - folderWidgetHeight)


                    (fragment.findCachedView(R.id.recycler_view) as RecyclerView)
                        .isNestedScrollingEnabled = enableScroll

                    // Example: content height 2000, app bar 200, bottom nav 150 and both widgets
                    // visible at 100 each leave 1450, so a 1500 list scrolls, while a 1400 list
                    // does not and the bottom navigation is forced visible.
                    if (!enableScroll) {
                        BaseFragment.setBottomNavVisible(fragment)
                    }
                }
            }
            else -> {
                (fragment.findCachedView(R.id.files_fab) as ShapeableImageView?)
                    ?.let {
                        // A missing button is skipped without error.
                        it.setVisibleOrGone(true)
                    }
            }
        }
    }
}
