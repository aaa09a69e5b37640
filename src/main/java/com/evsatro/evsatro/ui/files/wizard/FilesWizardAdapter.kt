/*
 * Runs a two-page wizard pager where position 0 is the home page and every other position is the
 * documents page. Each page is created lazily once, and the same instance is returned whenever the
 * pager asks for it.
 */
package com.evsatro.evsatro.ui.files.wizard

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import kotlinx.android.synthetic.main.fragment_files_wizard_home.pressed_bg

class FilesWizardAdapter(fragment: FilesWizardActionSheet) : FragmentStateAdapter(fragment) {

    private val homePage by lazy { HomePage() }

    val documentsPage by lazy { DocumentsPage() }

    /**
     * Reading homePage here creates it if needed. pressed_bg is found through the fragment's view,
     * so the call does nothing until that view exists.
     */
    fun setPressedBackgroundVisible(visible: Boolean) {
        homePage.pressed_bg?.let { it.setVisibleOrGone(visible) }
    }

    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> homePage
        else -> documentsPage
    }
}
