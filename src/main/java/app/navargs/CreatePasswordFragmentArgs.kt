/*
 * Wraps the required subtitle argument of the password-creation screen. fromBundle throws
 * IllegalArgumentException if the key is absent or holds null. equals, hashCode and toString rely
 * only on that subtitle.
 */
package app.navargs

import android.os.Bundle
import androidx.navigation.NavArgs

class CreatePasswordFragmentArgs(
  val toolbarSubtitle: String
) : NavArgs {

  @Suppress("UNCHECKED_CAST", "DEPRECATION")
  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): CreatePasswordFragmentArgs {
      // The class loader is set first so the bundle can unmarshal its contents.
      bundle.setClassLoader(CreatePasswordFragmentArgs::class.java.classLoader)
      // There is no default value, so both a missing key and an explicit null are errors.
      val __toolbarSubtitle : String?
      if (bundle.containsKey("toolbarSubtitle")) {
        __toolbarSubtitle = bundle.getString("toolbarSubtitle")
        if (__toolbarSubtitle == null) {
          throw IllegalArgumentException("Argument \"toolbarSubtitle\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"toolbarSubtitle\" is missing and does not have an android:defaultValue")
      }
      return CreatePasswordFragmentArgs(__toolbarSubtitle)
    }
  }
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Requires the same runtime class, not just a compatible type.
    if (other == null || this::class != other::class) return false

    other as CreatePasswordFragmentArgs

    return toolbarSubtitle == other.toolbarSubtitle
  }
  override fun hashCode(): Int {
    return toolbarSubtitle.hashCode()
  }
  override fun toString(): String {
    return "CreatePasswordFragmentArgs(" +
        "toolbarSubtitle=" + toolbarSubtitle +
        ")"
  }
}
