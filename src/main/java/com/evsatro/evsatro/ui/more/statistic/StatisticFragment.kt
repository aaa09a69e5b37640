/*
 * Lists storage usage per file type. When the view is ready, a RecyclerView with a vertical
 * LinearLayoutManager is bound to a lazily created StorageTypeAdapter. On every resume, the
 * adapter's items are rebuilt from the storage stats of ConnectionManager.profile. Each stats key
 * is turned into a localized label through typeMap, and each entry supplies a size and a file
 * count. Because the rebuild happens in onResume, the list refreshes whenever the fragment returns
 * to the foreground.
 */
package com.evsatro.evsatro.ui.more.statistic

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.ClickHandler
import app.connection.ConnectionManager
import storage.StorageTypeAdapter
import storage.StorageTypeItem
import com.evsatro.evsatro.ui.BaseFragment
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R

class StatisticFragment : BaseFragment() {

    override val toolbarLayoutRes = R.layout.toolbar_title_back
    override val stubLayoutRes = R.layout.fragment_more_statistic

    //<editor-fold desc="Vars">
    private val adapter by lazy { StorageTypeAdapter() }
    /**
     * Maps stats keys to localized labels. It is lazy because getString needs the fragment
     * attached to a context, and first access happens in onResume. A key not listed here gives a
     * null label, so an unlisted key such as "other" yields an item with size, count and a null
     * name.
     */
    private val typeMap by lazy {
        mapOf(
            "all" to getString(R.string.l_storageUsageType_all),
            "unknown" to getString(R.string.l_storageUsageType_unknown),
            "archive" to getString(R.string.l_storageUsageType_archive),
            "binary" to getString(R.string.l_storageUsageType_binary),
            "video" to getString(R.string.l_storageUsageType_video),
            "audio" to getString(R.string.l_storageUsageType_audio),
            "vector" to getString(R.string.l_storageUsageType_vector),
            "application" to getString(R.string.l_storageUsageType_app),
            "code" to getString(R.string.l_storageUsageType_code),
            "font" to getString(R.string.l_storageUsageType_font),
            "database" to getString(R.string.l_storageUsageType_db),
            "image" to getString(R.string.l_storageUsageType_image),
            "system" to getString(R.string.l_storageUsageType_system),
            "internet" to getString(R.string.l_storageUsageType_internet),
            "settings" to getString(R.string.l_storageUsageType_settings),
            "ebook" to getString(R.string.l_storageUsageType_ebook),
            "spreadsheet" to getString(R.string.l_storageUsageType_spreadsheet),
            "document_office" to getString(R.string.l_storageUsageType_officeDoc),
            "emaildata" to getString(R.string.l_storageUsageType_emailData),
            "document" to getString(R.string.l_storageUsageType_document),
            "presentation_office" to getString(R.string.l_storageUsageType_officePresentation),
            "spreadsheet_office" to getString(R.string.l_storageUsageType_officeSpreadsheet),
            "presentation" to getString(R.string.l_storageUsageType_presentation),
            "ebook_adobe" to getString(R.string.l_storageUsageType_adobe),
            "document_text" to getString(R.string.l_storageUsageType_textDocument)
        )
    }
    //</editor-fold>

    override val navStateFlag: Boolean? get() = false

    //<editor-fold desc="Lifecycle">
    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        // The layout manager is set before the adapter. Both lines target the same statistic_rv
        // view; the second line only looks it up again.
        val recycler = requireView().findViewById<RecyclerView>(R.id.statistic_rv)
        recycler.layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.statistic_rv).adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        val context = ConnectionManager.appContext
        // If profile or its storageStats is null, nothing changes and the adapter keeps whatever
        // items it already had.
        ConnectionManager.profile?.storageStats?.let { stats ->
            val list = mutableListOf<StorageTypeItem>()
            // Each entry holds the size at index 0 and the file count at index 1
            for(key in stats.stats.keys) {
                // Worked example: an entry "video" mapped to [2048, 5] becomes size 2048L, count 5
                // and the video label. A missing value or a null element makes !! throw
                // NullPointerException, and an entry with fewer than two elements throws on
                // get(1). Items follow the iteration order of stats.stats.
                list.add(
                    StorageTypeItem(stats.stats[key]?.get(0)!!.toLong(), stats.stats[key]?.get(1)!!.toInt(),typeMap[key])
                )
            }
            // The whole list is replaced and notifyDataSetChanged redraws every row, since no
            // per-item change is computed.
            adapter.items = list
            adapter.notifyDataSetChanged()
        }
    }
    //</editor-fold>

    //<editor-fold desc="Toolbar">
    override fun onToolbarReady(toolbar: MaterialToolbar) {
        // As in the theme screen, both lookups use ?., so a missing title or back view is skipped
        // without error.
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.apply {
            text = getString(R.string.l_settings_statisticsTitle)
        }
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener(ClickHandler(this, 17))
    }
    //</editor-fold>

}
