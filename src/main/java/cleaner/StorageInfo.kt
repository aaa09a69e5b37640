/*
 * Holds total and used storage sizes, both defaulting to zero.
 */
package cleaner

data class StorageInfo(
    val total: Long = 0,
    val used: Long = 0
)
