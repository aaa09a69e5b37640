package com.evsatro.evsatro.ui.files

import android.view.View
import com.evsatro.evsatro.ui.BaseNavFragment
import com.telkomsigma.mobilecloudbisnis.R

open class FilesRootFragment : BaseNavFragment() {

    override val stubLayoutRes: Int get() = R.layout.fragment_files_root

    /**
     * Cache is cleared after super.onDestroyView(), so no earlier view is reused.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    private val viewCache = mutableMapOf<Int, View?>()

    override fun clearCache() {
        viewCache.clear()
    }
}
