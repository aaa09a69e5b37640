package com.evsatro.evsatro.ui.photos.share

import android.view.View
import android.widget.TextView
import com.evsatro.evsatro.ui.photos.PhotosOpBaseFragment
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R

/**
 * fragment_photos_link_created: where CreateLinkFragment goes once it has asked for the link. The
 * share operation's result reaches this screen (PhotosOpBaseFragment), which hands the link to the
 * share sheet; the subtitle names the album or the item count.
 */
class LinkCreatedFragment : PhotosOpBaseFragment() {

    override val toolbarLayoutRes: Int = R.layout.toolbar_two_lines_close

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.a_common_createPublicLink)
        toolbar.findViewById<TextView>(R.id.toolbar_subtitle)?.text = arguments?.getString("toolbarSubtitle")
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener { navigateBackSafely() }
    }
}
