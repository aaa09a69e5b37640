/*
 * Carries the flashback ids passed to the flashbacks screen through Navigation and rebuilds them
 * from a Bundle.
 */
package app.photos.flashbacks

import android.os.Bundle

data class FlashbacksFragmentArgs(
    val flashbackIds: Array<String>
) : androidx.navigation.NavArgs {

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): FlashbacksFragmentArgs {
            bundle.classLoader = FlashbacksFragmentArgs::class.java.classLoader
            val __flashbackIds : Array<String>?
            if (bundle.containsKey("flashbackIds")) {
                __flashbackIds = bundle.getStringArray("flashbackIds")
                if (__flashbackIds == null) {
                    throw IllegalArgumentException("Argument \"flashbackIds\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"flashbackIds\" is missing and does not have an android:defaultValue")
            }
            return FlashbacksFragmentArgs(__flashbackIds)
        }
    }


    /**
     * A data class compares arrays by reference, so equals and hashCode use content instead: two
     * args with the same ids in the same order are equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other !is FlashbacksFragmentArgs) {
            false
        } else {
            flashbackIds.contentEquals(other.flashbackIds)
        }
    }

    override fun hashCode(): Int {
        return flashbackIds.contentHashCode()
    }
}
