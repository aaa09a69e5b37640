/*
 * Models each photo operation the UI can request as a subtype of one sealed class, so a `when`
 * over PhotoAction can be checked for exhaustiveness. Most subtypes carry the service object the
 * operation goes through (SharedLinks, Albums, Timeline or TimelineTrash) together with its
 * inputs, such as photo items, album ids, a name or a link configuration. DismissAction and
 * ClearAction carry no data and exist as single shared objects.
 */
package photos.action

import android.net.Uri
import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.timeline.Timeline
import com.evsatro.cloudikephotos.core.timeline.TimelineTrash
import com.evsatro.cloudikephotos.features.albums.Albums
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import com.evsatro.cloudikephotos.features.share.SharedLinks
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem

sealed class PhotoAction {
    /**
     * Album and configuration may both be null, so a consumer must handle an action with nothing
     * to share yet.
     */
    class ShareAlbumAction(
        val share: SharedLinks,
        val album: AlbumItem?,
        val configuration: SharedLinkItem.Configuration?,
    ) : PhotoAction()

    class AlbumItemAction(
        val albums: Albums,
        val album: AlbumItem?,
        val name: String?,
    ) : PhotoAction()

    /**
     * As a data class, two instances with equal albums and albumIds compare equal, while the plain
     * classes here compare by identity.
     */
    data class RemoveFromAlbumAction(
        val albums: Albums,
        val albumIds: List<String>?,
    ) : PhotoAction()

    class PhotosAction(
        val items: List<PhotoItem>,
    ) : PhotoAction()

    class TimelineItemsAction(
        val timeline: Timeline,
        val items: List<PhotoItem>,
    ) : PhotoAction()

    /**
     * Unlike RemoveFromAlbumAction, albumId is non-null here, so the target album is always known.
     */
    data class AlbumItemsAction(
        val albums: Albums,
        val albumId: String,
        val items: List<PhotoItem>,
    ) : PhotoAction()

    class RestoreItemsAction(
        val timelineTrash: TimelineTrash,
        val items: List<PhotoItem>,
    ) : PhotoAction()

    class TrashItemsAction(
        val timelineTrash: TimelineTrash,
        val items: List<PhotoItem>,
    ) : PhotoAction()

    /**
     * Carries only the trash service and no items, unlike TrashItemsAction.
     */
    class TrashItemAction(
        val timelineTrash: TimelineTrash,
    ) : PhotoAction()

    class TrashAllAction(
        val timelineTrash: TimelineTrash,
    ) : PhotoAction()

    data class UploadPhotosAction(
        val timeline: Timeline,
        val folder: Uri,
        val items: List<PhotoItem>,
    ) : PhotoAction()

    class DeletePhotosAction(
        val items: List<PhotoItem>,
    ) : PhotoAction()

    class ShareItemsAction(
        val share: SharedLinks,
        val items: List<PhotoItem>,
        val configuration: SharedLinkItem.Configuration?,
    ) : PhotoAction()

    /**
     * Holds both an optional album id and an optional AlbumItem, so either may be absent.
     */
    class ShareAlbumLinkAction(
        val share: SharedLinks,
        val albumId: String?,
        val album: AlbumItem?,
        val configuration: SharedLinkItem.Configuration?,
    ) : PhotoAction()

    /**
     * The constructor takes an ArrayList but exposes it only through the read-only List property
     * below.
     */
    class AddPhotosToAlbumAction(
        val albums: Albums,
        val albumId: String?,
        items: ArrayList<PhotoItem>?,
    ) : PhotoAction() {
        // The same list object is kept rather than copied, so changes made through the caller's
        // ArrayList show through items.
        val items: List<PhotoItem>? = items
    }

    class ShareLinkAction(
        val share: SharedLinks,
        val albumId: String?,
    ) : PhotoAction()


    data class AddItemsToAlbumAction(val albums: Albums, val albumId: String, val items: List<PhotoItem>) : PhotoAction()
    class FamilyMemberAction(val member: FamilyMemberItem) : PhotoAction()

    /**
     * Singletons: every reference is the same instance, so a match with `is` or `==` works and
     * they hold no state.
     */
    object DismissAction : PhotoAction()
    object ClearAction : PhotoAction()
}
