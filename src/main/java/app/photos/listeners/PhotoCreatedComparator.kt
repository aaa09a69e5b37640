/*
 * Orders PhotoItem objects by their createdAt value, earliest first.
 */
package app.photos.listeners

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem

class PhotoCreatedComparator<T> : Comparator<Any> {
    /**
     * A null createdAt sorts first. Any argument that is not a PhotoItem throws
     * ClassCastException.
     */
    override fun compare(a: Any, b: Any): Int = compareValues((a as PhotoItem).createdAt, (b as PhotoItem).createdAt)
}
