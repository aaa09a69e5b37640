/*
 * Reads the cleaner type for the selection screen out of a navigation Bundle. A missing key falls
 * back to UNKNOWN, while a key that is present but holds null throws IllegalArgumentException.
 */
package cleaner.select

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import java.io.Serializable

data class CleanerSelectFragmentArgs(
    val cleanerType: CleanerType = CleanerType.UNKNOWN
) : NavArgs {

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CleanerSelectFragmentArgs {
            var cleanerType: CleanerType? = null
            // The class loader is set before reading so that a Parcelable value could be unpacked.
            bundle.setClassLoader(CleanerSelectFragmentArgs::class.java.classLoader)
            if (bundle.containsKey("cleanerType")) {
                cleanerType = when {
                    // This depends only on the CleanerType class, not on the value. An enum is
                    // Serializable, so the cast branch is taken.
                    Parcelable::class.java.isAssignableFrom(CleanerType::class.java) || Serializable::class.java.isAssignableFrom(
                        CleanerType::class.java
                    ) -> bundle["cleanerType"] as CleanerType?
                    else -> throw UnsupportedOperationException("${CleanerType::class.java.name} must implement Parcelable or Serializable or must be an Enum.")
                } ?: throw IllegalArgumentException("Argument \"cleanerType\" is marked as non-null but was passed a null value.")
            }

            return CleanerSelectFragmentArgs(
                cleanerType ?: CleanerType.UNKNOWN
            )
        }
    }
}
