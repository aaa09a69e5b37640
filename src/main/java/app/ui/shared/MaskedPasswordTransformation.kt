package app.ui.shared

import android.text.method.PasswordTransformationMethod

/**
 * Shows a password field's text as dots; the show/hide toggles swap it with null.
 */
class MaskedPasswordTransformation : PasswordTransformationMethod()
