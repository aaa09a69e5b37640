/*
 * Holds one storage type's size, count and name; isWholeFloat checks one-decimal rounding.
 */
package storage

class StorageTypeItem(
    val sizeBytes: Long,
    val itemCount: Int,
    val typeName: String?
) {

    companion object {
        /**
         * 2.04 formats as "2.0" and counts as whole; 1.5 formats as "1.5" and does not.
         */
        fun isWholeFloat(number: Float): Boolean {
            return String.format("%.1f", number).endsWith("0")
        }
    }
}
