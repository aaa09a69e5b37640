/*
 * Gives photo navigation fragments a fragment-scoped PhotosRootVM, a launcher for OpenTreeContract
 * that reports to UriPermissionResultCallback, and a view lookup cache that is emptied in
 * onDestroyView.
 */
package com.evsatro.evsatro.ui.photos

import android.view.View
import androidx.fragment.app.viewModels
import app.photos.listeners.UriPermissionResultCallback
import app.ui.shared.OpenTreeContract
import com.evsatro.evsatro.ui.BaseNavFragment

abstract class PhotosNavFragment : BaseNavFragment() {

    val rootVM by viewModels<PhotosRootVM>()

    /**
     * Registration happens in a property initializer, during construction, which meets the result
     * API's rule that it runs before the fragment is created.
     */
    val activityLauncher = registerForActivityResult(
        OpenTreeContract(), UriPermissionResultCallback(this)
    )

    override fun onDestroyView() {
        super.onDestroyView()
        // Keeps findCachedView from returning views of a destroyed hierarchy after the view is
        // recreated.
        clearCache()
    }

    private val viewCache = mutableMapOf<Int, View?>()

    // Only views that were actually found are cached.
    open fun findCachedView(id: Int): View? {
        var cached = viewCache[id]
        if (cached == null) {
            // If there is no view yet or the id is not found, this returns null and caches
            // nothing.
            cached = view?.findViewById(id) ?: return null
            viewCache[id] = cached
        }
        return cached
    }

    override fun clearCache() {
        viewCache.clear()
    }

    companion object {
        private const val DEFAULT_INDEX = 0
    }
}
