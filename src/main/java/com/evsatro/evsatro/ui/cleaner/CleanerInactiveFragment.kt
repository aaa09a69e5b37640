/*
 * Screen shown while the cleaner is inactive. It sets the toolbar title and attaches a click
 * listener to the start-scan button. On every resume it switches the button, title and description
 * texts between a start-scan prompt and an allow-access prompt, depending on
 * CleanerHelper.hasManageStoragePermission.
 */
package com.evsatro.evsatro.ui.cleaner

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R

class CleanerInactiveFragment : CleanerBaseFragment() {
    companion object {
        private const val initialValue = 0
    }

    override val stubLayoutRes: Int get() = R.layout.fragment_cleaner_inactive

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.let {
            it.text = getString(R.string.a_nav_cleaning)
        }
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        view.findViewById<AppCompatButton>(R.id.start_scan_btn)
            .setOnClickListener(FragmentClickListener(1, this))
    }

    /**
     * The permission is re-checked on each resume, so the texts change when the user returns after
     * granting or revoking access elsewhere.
     */
    override fun onResume() {
        super.onResume()
        val hasPermissions = CleanerHelper.hasManageStoragePermission()
        val btnResId = if (hasPermissions) R.string.a_common_startScan else R.string.a_preloader_allowAccess
        val titleResId = if (hasPermissions) R.string.l_cleaner_launchScanTitle else R.string.l_cleaning_allowAccessTitle
        val descResId = if (hasPermissions) R.string.l_cleaner_descriptionMessage else R.string.l_cleaning_allowAccessMessage
        // The fragment's view exists from onCreateView until onDestroyView, and onResume falls
        // inside that span.
        view!!.findViewById<AppCompatButton>(R.id.start_scan_btn).setText(btnResId)
        view!!.findViewById<AppCompatTextView>(R.id.title_txt).setText(titleResId)
        view!!.findViewById<AppCompatTextView>(R.id.description_txt).setText(descResId)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
