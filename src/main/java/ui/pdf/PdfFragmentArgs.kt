/*
 * Rebuilds the required fileItem navigation argument from a Bundle, reading it only when FileItem
 * is Parcelable or Serializable and rejecting a missing key or a null value with
 * IllegalArgumentException.
 */
package ui.pdf

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.evsatro.cloudikefiles.core.dto.FileItem
import java.io.Serializable

data class PdfFragmentArgs(
    val fileItem: FileItem,
) : NavArgs {
    companion object {
        @JvmStatic
        public fun fromBundle(bundle: Bundle): PdfFragmentArgs {
            // Setting the class loader lets the Bundle unparcel FileItem, a custom class, when it
            // is read below.
            bundle.setClassLoader(PdfFragmentArgs::class.java.getClassLoader())
            val __fileItem : FileItem?
            if (bundle.containsKey("fileItem")) {
                // The check runs on the FileItem class, not on the stored value; if it fails,
                // UnsupportedOperationException is thrown even though the key is present.
                if (Parcelable::class.java.isAssignableFrom(FileItem::class.java) ||
                    Serializable::class.java.isAssignableFrom(FileItem::class.java)) {
                    __fileItem = bundle.get("fileItem") as FileItem?
                } else {
                    throw UnsupportedOperationException(FileItem::class.java.getName() +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__fileItem == null) {
                    throw IllegalArgumentException("Argument \"fileItem\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"fileItem\" is missing and does not have an android:defaultValue")
            }
            return PdfFragmentArgs(__fileItem)
        }
    }
}
