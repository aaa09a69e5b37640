/*
 * Shared base for the cleaner screens: it sends navigation lookups to the enclosing
 * CleanerRootFragment, gives access to the view model scoped to it, sets the toolbar title and
 * runs actions that need storage permission. withStoragePermission runs the action at once if
 * CleanerHelper reports permission. Otherwise it stores the action in pendingPermissionAction and
 * launches the all-files-access contract on Android R and newer, or the WRITE_EXTERNAL_STORAGE
 * request on older versions. Each result callback either runs and clears the stored action, or
 * clears it and shows a denial toast whose action asks again. Both launchers are registered as
 * fields, so registration happens before the fragment is created.
 */
package com.evsatro.evsatro.ui.cleaner

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.BaseNavFragment
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.Toasts
import com.google.android.material.appbar.MaterialToolbar
import com.telkomsigma.mobilecloudbisnis.R
import app.ui.shared.ManageAllFilesContract

open class CleanerBaseFragment : BaseFragment() {

    // region Variables
    private val rootFragment by lazy { super.getFindNavFragment() as CleanerRootFragment }
    override fun getFindNavFragment(): BaseNavFragment = rootFragment

    /**
     * Scoping the view model to rootFragment makes every cleaner screen under the same root share
     * one CleanerRootVM instance.
     */
    val rootVM: CleanerRootVM by lazy { ViewModelProvider(rootFragment)[CleanerRootVM::class.java] }
    // endregion

    // region Permission helpers

    private val manageStorageLauncher = registerForActivityResult(
        ManageAllFilesContract()
    ) {
        // The contract's result value is ignored; the permission is checked again directly,
        // because the user may or may not have granted it in system settings.
        if (CleanerHelper.hasManageStoragePermission()) {
            pendingPermissionAction?.invoke()
            pendingPermissionAction = null
        } else {
            pendingPermissionAction = null
            showPermDeniedToast()
        }
    }

    private val permissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) {
                pendingPermissionAction?.invoke()
                pendingPermissionAction = null
            } else {
                // On denial the pending action is dropped, so a later grant cannot run an action
                // from an earlier request.
                pendingPermissionAction = null
                showPermDeniedToast()
            }
        }
    // endregion

    // region Overridden functions

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onToolbarReady(toolbar: MaterialToolbar) {
        toolbar.findViewById<TextView>(R.id.toolbar_title)
            ?.text = requireContext().getString(R.string.a_nav_cleaning)
    }


    /**
     * The toast's action retries with an empty action, so granting after that retry only grants
     * access and runs none of the earlier work.
     */
    fun showPermDeniedToast() {
        Toasts.showError(
            requireActivity(),
            requireContext().getString(R.string.l_notification_storagePermNotGranted),
            requireContext().getString(R.string.l_notification_allowStoragePerm),
            5000,
            { withStoragePermission {} }
        )
    }

    // endregion

    // region public functions

    fun withStoragePermission(todo: () -> Unit) {
        // The launch waits until the lifecycle is at least CREATED before checking the permission
        // or using a launcher.
        lifecycleScope.launchWhenCreated {
            if (CleanerHelper.hasManageStoragePermission()) {
                todo()
            } else {
                // The action is stored before launching; a second call made before a result
                // arrives replaces the earlier action.
                pendingPermissionAction = todo
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        manageStorageLauncher.launch(null)
                    } catch (e: ActivityNotFoundException) {
                        logError(
                            tag.orEmpty(),
                            "No activity found to manage storage permission",
                            e
                        )

                        Dialogs.showMessageDialog(
                            requireContext(),
                            getString(R.string.l_cleaning_filesAccessMessage),
                            getString(R.string.l_cleaning_filesAccess),
                            R.string.a_common_settings,
                            R.string.a_common_cancel,
                            object : Dialogs.DialogCallback {
                                override fun onPositiveClick() {
                                    val i =
                                        Intent(Settings.ACTION_SETTINGS)
                                    startActivity(i)
                                }

                                override fun onDismissed() {
                                }
                            },
                            true
                        )
                    }
                } else {
                    // Below Android R the legacy runtime write permission is requested, and its
                    // grant result decides the outcome directly.
                    val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
                    permissionLauncher.launch(permission)
                }
            }
        }
    }

    // endregion

    // region Nested Classes

    companion object {
        const val INITIAL_FLAGS = 0
    }

    // endregion

}
