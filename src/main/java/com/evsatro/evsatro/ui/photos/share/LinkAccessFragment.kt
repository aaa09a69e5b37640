/*
 * Lets the user choose a link's sharing permission, holding the choice locally until it is
 * confirmed. The permission field starts from ShareLinkHelper.configState's current permission.
 * Tapping the view-only or allow-editing row overwrites that field and calls
 * updatePermissionIcons, which redraws both radio icons and turns the toolbar confirm button on or
 * off. Confirm writes the choice through ShareLinkHelper.setPermission and then navigates back,
 * while back discards it.
 */
package com.evsatro.evsatro.ui.photos.share

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.navArgs
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem.Permission
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.android.synthetic.main.fragment_link_access.*
import app.navargs.LinkAccessFragmentArgs

class LinkAccessFragment : PhotosBaseFragment() {

    override val stubLayoutRes: Int = R.layout.fragment_link_access
    override val toolbarLayoutRes: Int = R.layout.toolbar_two_lines_back_confirm

    private val navArgs: LinkAccessFragmentArgs by navArgs()
    /**
     * Working choice, read from the shared config when the fragment object is created; it reaches
     * ShareLinkHelper only through the confirm button.
     */
    var permission = ShareLinkHelper.configState.value.permission
    private var confirmButton: View? = null

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.l_common_access)
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener {
            navigateBackSafely()
        }
        toolbar.findViewById<TextView>(R.id.toolbar_subtitle)?.text = navArgs.toolbarSubtitle
        // Confirm starts disabled until updatePermissionIcons sees a choice that differs from the
        // stored one; the reference is kept so that method can toggle it.
        confirmButton = toolbar.findViewById<View>(R.id.toolbar_confirm)?.apply {
            isEnabled = false
        }
        confirmButton?.setOnClickListener {
            // Skips the write when the choice equals the stored permission, so confirming an
            // unchanged value only navigates back.
            if (permission != ShareLinkHelper.configState.value.permission) {
                ShareLinkHelper.setPermission(permission)
            }
            navigateBackSafely()
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        updatePermissionIcons()
        view_only.setOnClickListener {
            permission = Permission.VIEW_ONLY
            updatePermissionIcons()
        }
        allow_editing.setOnClickListener {
            permission = Permission.ALLOW_EDITING
            updatePermissionIcons()
        }
    }

    /**
     * Exactly one icon shows as selected because permission holds a single value; this runs once
     * at view setup and again after every row tap.
     */
    fun updatePermissionIcons() {
        val viewOnlyIcon = if (permission == Permission.VIEW_ONLY)
            R.drawable.ic_radio_button_selected
        else
            R.drawable.ic_radio_button_default

        val allowEditingIcon = if (permission == Permission.ALLOW_EDITING)
            R.drawable.ic_radio_button_selected
        else
            R.drawable.ic_radio_button_default

        view_only_ic.setImageResource(viewOnlyIcon)
        allow_editing_ic.setImageResource(allowEditingIcon)
        // Confirming is only possible once the choice differs from the current configuration
        confirmButton?.isEnabled = permission != ShareLinkHelper.configState.value.permission
    }
}
