/*
 * Routes an intent that reaches NavActivity according to its action. Share intents, for one item
 * or many, are reduced to a list of URIs, pass the ensureSessionOrRedirect check and go to the
 * upload screen of the files tab. A content pick opens file selection in that tab. An https link
 * whose path holds a links segment resets navigation and asks the view model to open the shared
 * album. Any other action, or none, only runs the session check.
 */
package com.evsatro.evsatro.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.callbacks.AlbumState
import com.evsatro.evsatro.ui.utils.ensureSessionOrRedirect
import com.evsatro.evsatro.work.Prefs
import com.telkomsigma.mobilecloudbisnis.R
import java.io.File
import app.photos.ui.UploadToFragmentArgs
import app.ui.shared.ConsumableEvent

internal fun NavActivity.parseIntentBody(intent: Intent) {
    val action: String? = intent.action
    if (action != null) {
        // Set only by the two share branches; every other branch returns, so it always has a value
        // after the when.
        val intentUris: List<Uri>?
        val bundle: Bundle? = intent.extras
        when (action) {
            Intent.ACTION_SEND -> {
                var data: Uri? = intent.data
                if (data == null) {
                    data = intent.getParcelableExtra(Intent.EXTRA_STREAM)
                }
                if (data == null && bundle != null) {
                    when (val stream: Any? = bundle.get(Intent.EXTRA_STREAM)) {
                        is Uri -> data = stream
                        is String -> data = Uri.fromFile(File(stream))
                    }
                }
                intentUris = if (data != null) listOf(data) else emptyList()
            }

            Intent.ACTION_SEND_MULTIPLE -> {
                val parceledUris: List<Uri>? =
                    intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.filterIsInstance<Uri>()
                intentUris = if (!parceledUris.isNullOrEmpty()) {
                    parceledUris
                } else {
                    // Fall back to plain file paths passed as strings
                    mutableListOf<Uri>().apply {
                        // The string list is read only when the string array gave nothing, so the
                        // same paths are never added twice.
                        bundle?.getStringArray(Intent.EXTRA_STREAM)?.forEach { add(Uri.fromFile(File(it))) }
                        if (isEmpty()) {
                            bundle?.getStringArrayList(Intent.EXTRA_STREAM)
                                ?.forEach { add(Uri.fromFile(File(it))) }
                        }
                    }
                }
            }

            Intent.ACTION_GET_CONTENT -> {
                if (!ensureSessionOrRedirect()) return

                // The files tab is already shown when the last opened tab from Prefs is its index,
                // so navigation stays inside it; otherwise selectTab switches to it with the
                // nested destination.
                if (Prefs.getLastOpenedFragment() == NavActivity.tabIndexForFragment(R.id.fragment_files)) {
                    navigateToNestedDest(R.id.action_to_select_files)
                } else {
                    selectTab(R.id.fragment_files, R.id.fragment_select_files, null)
                }
                return
            }

            Intent.ACTION_VIEW -> {
                if (!ensureSessionOrRedirect()) return

                intent.getData()?.let { uri ->
                    val scheme: String? = uri.getScheme()
                    val pathSegments: MutableList<String?>? = uri.getPathSegments()
                    // For the path /links/abc the segments are links and abc, and abc becomes the
                    // share id.
                    if (scheme == "https" && pathSegments!!.isNotEmpty() && pathSegments!!.contains("links")) {
                        uri.getLastPathSegment()?.let { shareId ->
                            viewModel.showLoading = false
                            viewModel.linkResultState.value = ConsumableEvent(AlbumState.None)
                            viewModel.currentTab.value = 0
                            if (viewModel.isControllerReady) {
                                controller.popBackStack()
                            }
                            resetNavigation()
                            // Passing isFirstExpectLink as true makes the view model show its
                            // progress dialog and close any leftover password dialog.
                            viewModel.fetchAndOpenSharedAlbum(this, shareId, null, true)
                        }
                    }
                }
                return
            }

            else -> {
                ensureSessionOrRedirect()
                return
            }
        }

        // For shares, the session check runs only after the URIs are read, and an empty list leads
        // to no navigation.
        if (!ensureSessionOrRedirect()) return

        if (!intentUris.isNullOrEmpty()) {
            val currentTab: Int = Prefs.getLastOpenedFragment()
            val args: UploadToFragmentArgs = UploadToFragmentArgs(intentUris.toTypedArray())
            val bundle: Bundle = Bundle()
            // The destination receives the URIs under the "uris" key.
            bundle.putParcelableArray("uris", args.uris)

            if (currentTab == NavActivity.tabIndexForFragment(R.id.fragment_files)) {
                navigateToNestedDest(R.id.action_to_upload_files, bundle = bundle)
            } else {
                selectTab(R.id.fragment_files, R.id.fragment_upload_to, bundle)
            }
        }
    } else {
        ensureSessionOrRedirect()
    }
}
