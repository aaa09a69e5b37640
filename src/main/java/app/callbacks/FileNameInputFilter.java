package app.callbacks;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * {@link InputFilter} for file/folder name inputs, checked against the
 * illegal filesystem characters {@code \ : ? * < > " | /}.
 */
public final class FileNameInputFilter implements InputFilter {
  public FileNameInputFilter() {}

  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    // Returning null accepts the edit unchanged.
    if (source == null) {
      return null;
    }

    String excludeStr = "\\:?*<>\"|/";

    // An empty result drops the input when it matches the excluded characters
    if (kotlin.text.StringsKt.indexOfAny(source, excludeStr.toCharArray(), 0, false) >= 0) {
      // An empty string rejects the whole inserted span, not only the excluded characters in it.
      return "";
    }
    return null;
  }

}
