/*
 * Lets the user pick a share link type from up to three radio-style rows, each shown only when
 * Prefs.shareTypes allows it. The choice lives in selectedType, which is seeded from
 * ShareLinkHelper's current configuration. Every row click updates it and redraws the icons
 * through updateRadioButtons. The toolbar's confirm button is enabled only while the choice
 * differs from the stored type, and pressing it writes the type back through
 * ShareLinkHelper.setType and navigates back.
 */
package com.evsatro.evsatro.ui.photos.share

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.navigation.NavArgsLazy
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.evsatro.work.Prefs
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.android.synthetic.main.fragment_link_type.*
import app.navargs.LinkTypeFragmentArgs

class LinkTypeFragment : PhotosBaseFragment() {

    override val stubLayoutRes = R.layout.fragment_link_type
    override val toolbarLayoutRes = R.layout.toolbar_two_lines_back_confirm
    /**
     * Reads the navigation arguments lazily, and accessing value when the fragment has no
     * arguments throws IllegalStateException.
     */
    private val navArgsLazy: NavArgsLazy<LinkTypeFragmentArgs> = NavArgsLazy(LinkTypeFragmentArgs::class) {
        arguments ?: throw IllegalStateException("Fragment $this has null arguments")
    }

    private var confirmButton: View? = null

    /**
     * Read once when the fragment object is created, so it reflects the configuration at that
     * moment and not later changes.
     */
    var selectedType = ShareLinkHelper.configState.value.type

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        val titleView = toolbar.findViewById<TextView>(R.id.toolbar_title)
        titleView?.text = getString(R.string.l_common_linkType)
        val backButton = toolbar.findViewById<View>(R.id.toolbar_back)
        backButton?.setOnClickListener { navigateBackSafely() }
        val subtitleView = toolbar.findViewById<TextView>(R.id.toolbar_subtitle)
        subtitleView?.text = navArgsLazy.value.toolbarSubtitle
        confirmButton = toolbar.findViewById<View>(R.id.toolbar_confirm)
        // Starts disabled, and updateRadioButtons re-enables it once a type different from the
        // stored one is picked.
        confirmButton?.isEnabled = false
        confirmButton?.setOnClickListener {
            // setType also resets the link and collaborators to null, so confirming a new type
            // discards them.
            ShareLinkHelper.setType(selectedType)
            navigateBackSafely()
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        updateRadioButtons()

        // Each key controls one row and its divider: "all" the public row, "password" the password
        // row, "collaborators" the user list row.
        anyone.setVisibleOrGone(Prefs.shareTypes.contains("all"))
        anyone_div.setVisibleOrGone(Prefs.shareTypes.contains("all"))
        anyone.setOnClickListener {
            selectedType = SharedLinkItem.Type.PUBLIC
            updateRadioButtons()
        }

        password_protected.setVisibleOrGone(Prefs.shareTypes.contains("password"))
        password_div.setVisibleOrGone(Prefs.shareTypes.contains("password"))
        password_protected.setOnClickListener {
            selectedType = SharedLinkItem.Type.PASSWORD_PROTECTED
            updateRadioButtons()
        }

        list_of_users.setVisibleOrGone(Prefs.shareTypes.contains("collaborators"))
        users_div.setVisibleOrGone(Prefs.shareTypes.contains("collaborators"))
        list_of_users.setOnClickListener {
            selectedType = SharedLinkItem.Type.LIST_OF_USERS
            updateRadioButtons()
        }
    }


    /**
     * The row matching selectedType gets the selected drawable and the other two get the default
     * one, and confirm is then re-evaluated against the stored type.
     */
    fun updateRadioButtons() {
        anyone_ic.setImageResource(if (selectedType == SharedLinkItem.Type.PUBLIC)
            R.drawable.ic_radio_button_selected
        else
            R.drawable.ic_radio_button_default
        )

        password_protected_ic.setImageResource(if (selectedType == SharedLinkItem.Type.PASSWORD_PROTECTED)
                R.drawable.ic_radio_button_selected
            else
                R.drawable.ic_radio_button_default
        )

          list_of_users_ic.setImageResource(if (selectedType != SharedLinkItem.Type.LIST_OF_USERS)
                R.drawable.ic_radio_button_default
            else
                R.drawable.ic_radio_button_selected
        )
        // Confirm is only enabled when the selection differs from the current configuration
        confirmButton?.isEnabled = selectedType != ShareLinkHelper.configState.value.type

    }

}
