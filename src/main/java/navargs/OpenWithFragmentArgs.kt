/*
 * Navigation arguments of the open-with screen, holding one required FileItem. toBundle writes it
 * under the key "fileItem" and fromBundle reads it back, so both must keep the same key and the
 * same Parcelable-or-Serializable choice.
 */
package navargs

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.evsatro.cloudikefiles.core.dto.FileItem
import java.io.Serializable

data class OpenWithFragmentArgs(
    val fileItem: FileItem,
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // The check runs on FileItem's class at run time. Parcelable is tried first, so a type
        // that implements both is stored as a Parcelable.
        if (Parcelable::class.java.isAssignableFrom(FileItem::class.java)) {
            result.putParcelable("fileItem", this.fileItem as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(FileItem::class.java)) {
            result.putSerializable("fileItem", this.fileItem as Serializable)
        } else {
            throw UnsupportedOperationException(FileItem::class.java.getName() +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): OpenWithFragmentArgs {
            // The bundle is given this class's loader so it can resolve FileItem's class when it
            // unparcels the value.
            bundle.setClassLoader(OpenWithFragmentArgs::class.java.getClassLoader())
            val __fileItem : FileItem?
            if (bundle.containsKey("fileItem")) {
                if (Parcelable::class.java.isAssignableFrom(FileItem::class.java) ||
                    Serializable::class.java.isAssignableFrom(FileItem::class.java)) {
                    __fileItem = bundle.get("fileItem") as FileItem?
                } else {
                    throw UnsupportedOperationException(FileItem::class.java.getName() +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but holds null fails here, and a missing key fails below,
                // each with its own message. Either way, no args object is made with a null item.
                if (__fileItem == null) {
                    throw IllegalArgumentException("Argument \"fileItem\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"fileItem\" is missing and does not have an android:defaultValue")
            }
            return OpenWithFragmentArgs(__fileItem)
        }
    }
}
