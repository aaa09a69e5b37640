/*
 * Forwards a clicked position to the adapter's permission callback with that collaborator,
 * skipping when the list or callback is null.
 */
package com.evsatro.evsatro.ui.photos.share

internal class CollaboratorsAddedPermissionClick(val adapter: CollaboratorsAddedAdapter) :
    (Int) -> Unit {
    override fun invoke(position: Int) {
        adapter.collaborators?.get(position)?.let { item ->
            adapter.onPermissionClick?.invoke(item, position)
        }
    }
}
