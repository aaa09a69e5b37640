/*
 * Holds a single shared instance, exposed to Java as a static field.
 */
package app.paging

import androidx.paging.PagingSource

object PagingPlaceholders {

    @JvmField
    val placeholder = PagingSource.b_2.b_3<Any, Any>()

}
