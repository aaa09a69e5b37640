/*
 * Holds the uris navigation argument for an upload screen and rebuilds it from a Bundle. Equality,
 * hash and text all use the array's contents rather than its identity, so two instances with equal
 * Uris in the same order are equal.
 */
package app.photos.ui

import android.net.Uri
import android.os.Bundle
import java.util.Arrays

class UploadToFragmentArgs(val uris: Array<Uri>) : androidx.navigation.NavArgs {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other != null && other is UploadToFragmentArgs) {
            if (!Arrays.equals(this.uris, other.uris)) return false
        } else {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = Arrays.hashCode(this.uris)
        return result
    }

    override fun toString(): String {
        var returnValue = ""
        returnValue += "UploadToFragmentArgs("
        returnValue += "uris=" + Arrays.toString(this.uris)
        returnValue += ")"
        return returnValue
    }

    companion object {

        @JvmStatic
        fun fromBundle(bundle: Bundle): UploadToFragmentArgs {
            // Sets the class loader so the Parcelable Uri entries can be unmarshalled.
            bundle.classLoader = UploadToFragmentArgs::class.java.classLoader
            // A missing key and a null array are both rejected with IllegalArgumentException.
            return if (bundle.containsKey("uris")) {
                // Each element is cast to Uri, so any other Parcelable in the array throws
                // ClassCastException.
                val uris = bundle.getParcelableArray("uris")?.map { it as Uri }?.toTypedArray()
                if (uris == null) {
                    throw IllegalArgumentException("Argument \"uris\" is marked as non-null but was passed a null value.")
                }
                UploadToFragmentArgs(uris)
            } else {
                throw IllegalArgumentException("Required argument \"uris\" is missing and does not have an android:defaultValue")
            }
        }
    }
}
