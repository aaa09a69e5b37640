/*
 * Carries the link-creation screen's arguments: a required subtitle, two flags and an optional
 * album. fromBundle enforces the subtitle, fills absent optional keys with the constructor
 * defaults, and checks that AlbumItem is a type a Bundle can hold before casting it. Equality,
 * hashing and the string form cover all four fields.
 */
package app.navargs

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.evsatro.cloudikephotos.features.albums.data.AlbumItem
import java.io.Serializable

class CreateLinkFragmentArgs(
  val toolbarSubtitle: String,
  val sharePhotos: Boolean = false,
  val editMode: Boolean = false,
  val albumItem: AlbumItem? = null
) : NavArgs {

  @Suppress("UNCHECKED_CAST", "DEPRECATION")
  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): CreateLinkFragmentArgs {
      bundle.setClassLoader(CreateLinkFragmentArgs::class.java.classLoader)
      // A missing or null subtitle throws IllegalArgumentException, just as on the other argument
      // screens.
      val __toolbarSubtitle : String?
      if (bundle.containsKey("toolbarSubtitle")) {
        __toolbarSubtitle = bundle.getString("toolbarSubtitle")
        if (__toolbarSubtitle == null) {
          throw IllegalArgumentException("Argument \"toolbarSubtitle\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"toolbarSubtitle\" is missing and does not have an android:defaultValue")
      }
      // The optional keys fall back to false, false and null, the same defaults the constructor
      // uses, so leaving a key out of the bundle has the same effect as omitting that constructor
      // parameter.
      val __sharePhotos : Boolean
      if (bundle.containsKey("sharePhotos")) {
        __sharePhotos = bundle.getBoolean("sharePhotos")
      } else {
        __sharePhotos = false
      }
      val __editMode : Boolean
      if (bundle.containsKey("editMode")) {
        __editMode = bundle.getBoolean("editMode")
      } else {
        __editMode = false
      }
      val __albumItem : AlbumItem?
      if (bundle.containsKey("albumItem")) {
        // A runtime check that AlbumItem is Parcelable or Serializable. If it passes, the stored
        // value is cast, so a key that is present with a null value yields a null album.
        if (Parcelable::class.java.isAssignableFrom(AlbumItem::class.java) ||
            Serializable::class.java.isAssignableFrom(AlbumItem::class.java)) {
          __albumItem = bundle.get("albumItem") as AlbumItem?
        } else {
          throw UnsupportedOperationException(AlbumItem::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        __albumItem = null
      }
      return CreateLinkFragmentArgs(__toolbarSubtitle, __sharePhotos, __editMode, __albumItem)
    }
  }
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Exact class match only; a subclass with equal fields is not equal.
    if (other == null || this::class != other::class) return false

    other as CreateLinkFragmentArgs

    if (toolbarSubtitle != other.toolbarSubtitle) return false
    if (sharePhotos != other.sharePhotos) return false
    if (editMode != other.editMode) return false
    if (albumItem != other.albumItem) return false

    return true
  }
  override fun hashCode(): Int {
    // Folds in each field with factor 31. Worked example: a subtitle hash h with sharePhotos true,
    // editMode false and no album gives 29791h + 961, wrapping on Int overflow.
    var result = toolbarSubtitle.hashCode()
    result = 31 * result + (if (sharePhotos) 1 else 0)
    result = 31 * result + (if (editMode) 1 else 0)
    result = 31 * result + (albumItem?.hashCode() ?: 0)
    return result
  }
  override fun toString(): String {
    return "CreateLinkFragmentArgs(" +
        "toolbarSubtitle=" + toolbarSubtitle +
        ", sharePhotos=" + sharePhotos +
        ", editMode=" + editMode +
        ", albumItem=" + albumItem +
        ")"
  }
}
