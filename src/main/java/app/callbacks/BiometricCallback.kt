package app.callbacks

import androidx.biometric.BiometricPrompt

/**
 * What a biometric prompt reports back: an error that ended it, or a recognised user. A single
 * failed attempt ends nothing, as the prompt lets the user try again, so it is ignored by default.
 */
abstract class BiometricCallback {
    abstract fun onError(errorCode: Int, errString: String)
    abstract fun onSuccess(result: BiometricPrompt.AuthenticationResult)
    open fun onFailed() {}
}
