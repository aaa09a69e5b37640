package com.evsatro.evsatro.ui.more

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evsatro.evsatro.App
import com.telkomsigma.mobilecloudbisnis.R

/**
 * The More toolbar's logout confirmation (fragment_more_logout). The text warns about offline files
 * when the More screen counted some; confirming logs the user out.
 */
class LogoutDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val offlineFiles = (parentFragmentManager.primaryNavigationFragment as? MoreHomeFragment)?.storageFileCount ?: 0
        return AlertDialog.Builder(requireContext(), R.style.RoundedAlertDialogStyle)
            .setTitle(R.string.a_common_logout)
            .setMessage(
                if (offlineFiles > 0) R.string.l_common_logoutWithOfflineFilesConfirmation
                else R.string.l_common_logoutConfirmation
            )
            .setPositiveButton(R.string.a_common_yes) { _, _ -> App.instance.logOut() }
            .setNegativeButton(R.string.a_common_cancel, null)
            .create()
    }
}
