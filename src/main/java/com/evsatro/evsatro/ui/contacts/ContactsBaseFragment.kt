/*
 * Base for the contacts screens. It ties each screen to its ContactsRootFragment host, runs a
 * callback once the network is reported connected, and requests contacts permissions. When the
 * permission is denied, onResumeAction shows an error toast with a message the caller can set.
 */
package com.evsatro.evsatro.ui.contacts

import android.Manifest
import android.util.Log
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.Toasts
import com.telkomsigma.mobilecloudbisnis.R
import app.ui.shared.NetworkLiveData

abstract class ContactsBaseFragment : BaseFragment() {

    override val navStateFlag: Boolean? get() {
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The cast throws if the parent navigation fragment is not a ContactsRootFragment. The result
     * is cached after the first access.
     */
    private val rootFragment: ContactsRootFragment by lazy {
        (super.getFindNavFragment() as ContactsRootFragment)
    }

    final override fun getFindNavFragment(): ContactsRootFragment {
        return rootFragment
    }

    private val connectivityLiveData by lazy {
        NetworkLiveData()
    }

    // Custom text for the permission-denied toast; falls back to the default text when null
    private var permissionRationale: String? = null

    /**
     * Shows the denied-permission toast for 5000 ms, with an action that requests the permission
     * again using the default text. It then clears the custom text, so a later denial falls back
     * to the default.
     */
    final override val onResumeAction: (() -> Unit)? = {
        Toasts.showError(
            activity,
            getString(R.string.l_notification_contactsPermNotGranted),
            permissionRationale ?: getString(R.string.l_notification_allowContactsPerm),
            5000L,
            {
                requestContactsPermission(null) {}
            }
        )
        permissionRationale = null
    }

    /**
     * Must be called once viewLifecycleOwner is available. After the first connected value, r runs
     * and every observer this view owner has on the live data is removed.
     */
    fun onNetworkAvailable(r: () -> Unit) {
        Log.d(TAG, "onNetworkAvailable {}")
        connectivityLiveData.observe(viewLifecycleOwner, {
            Log.d(TAG, if (!it) "disconnected" else "connected")
            if (it) {
                r()
                connectivityLiveData.removeObservers(viewLifecycleOwner)
            }
        })
    }

    fun requestContactsPermission(
        notGrantedMessage: String?,
        todo: () -> Unit
    ) {
        // Stored before the request so onResumeAction can read it.
        permissionRationale = notGrantedMessage
        requestPermissions(
            arrayOf(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
            ),
            todo
        )
    }
}
