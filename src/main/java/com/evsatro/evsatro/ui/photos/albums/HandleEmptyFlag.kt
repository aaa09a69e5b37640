/*
 * Finishes refreshing only when the flag is true and the fragment is empty.
 */
package com.evsatro.evsatro.ui.photos.albums

fun handleEmptyFlag(value: Boolean, fragment: AlbumsFragment) {
    if (value) {
        if (fragment.isEmptyState) {
            fragment.onRefreshFinished()
        }
    }
}
