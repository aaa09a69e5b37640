package com.evsatro.evsatro.ui.photos.share

import android.Manifest
import android.view.View

class CollaboratorsClickListener(
    private val fragment: CollaboratorsFragment,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Action 0 saves the fragment's collaborators and goes back. Any other value requests
        // READ_CONTACTS; once granted, the input switches to the contacts mode.
        when (action) {
            0 -> {
                ShareLinkHelper.setCollaborators(fragment.collaborators)
                fragment.navigateBackSafely()
            }
            else -> fragment.requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS)) {
                fragment.updateInputMode()
            }
        }
    }
}
