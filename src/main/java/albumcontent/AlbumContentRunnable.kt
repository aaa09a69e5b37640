/*
 * When run, this calls invalidateRecyclerView on the fragment it was built with.
 */
package albumcontent

import com.evsatro.evsatro.ui.photos.albums.content.AlbumContentFragment

class AlbumContentRunnable(private val fragment: AlbumContentFragment) : Runnable {
    override fun run() {
        with(this.fragment) {
            invalidateRecyclerView()
        }
    }
}
